package core.traction.sdk.iter;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelUsage;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.GenericTractionIterator;
import com.bralatix.sdk.iter.LabelUsageIterator;

import core.traction.sdk.RelativeEntryCount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Wrapper {@link LabelUsageIterator} that enables the labels' entry count to be scaled and returned as a numeric rank
 * value from 0-10.
 */
public final class RelativeLabelUsageIterator extends GenericTractionIterator<LabelUsage> implements LabelUsageIterator {

    /**
     * Wrapper class that associates the relative count with the entry count.
     */
    private static final class WrappedLabelUsage implements LabelUsage, RelativeEntryCount {

        /**
         * Wrapped LabelUsage.
         */
        private final LabelUsage wrapped;

        /**
         * Relative count. Default to 0.
         */
        private int relativeCount;

        /**
         * Internal constructor.
         */
        private WrappedLabelUsage(LabelUsage wrapped) {
            this.wrapped = wrapped;
            this.relativeCount = 0;
        }

        /**
         * Set the relative entry count for this label.
         */
        @Override
        public final void setRelativeEntryCount(int relativeCount) {
            this.relativeCount = relativeCount;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final LabelName getLabelName() {
            return wrapped.getLabelName();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final int getEntryCount() {
            return wrapped.getEntryCount();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final EntryIterator getEntries() {
            return wrapped.getEntries();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final int getRelativeEntryCount() {
            return relativeCount;
        }

    }

    /**
     * Set a 0-10 ranking of the number of entries for all items.
     */
    public static final void scaleEntryCounts(List<? extends RelativeEntryCount> counts, int maximumCount) {
        // if no maximum count given, then set to middle value (5)
        if (maximumCount <= 0) {
            // A non-positive maximum means there is nothing to scale against, so every item,
            // including ones with zero entries, gets the middle rank 5.
            for (RelativeEntryCount count : counts) {
                count.setRelativeEntryCount(5);
            }
            return;
        }

        // cache calculation for exact same count value
        HashMap<Integer, Integer> cachedCount2bucket = new HashMap<Integer, Integer>();

        // we don't want first item with count 1 to be anything
        // but 1, so start counting buckets at 1 and cap
        // at 10 for the maximum count.
        final double tenthRoot = Math.pow(maximumCount, 0.1);

        // Each bucket spans a factor of the tenth root of the maximum, so ranks grow
        // logarithmically. With a maximum of 1024 the root is 2, so a count of 3 or 4 lands in
        // bucket 2 and a count of 500 lands in bucket 9.
        for (RelativeEntryCount count : counts) {

            int entryCount = count.getEntryCount();

            // Zero entries always rank 0, even though the bucket search below never produces
            // anything lower than 1.
            if (entryCount == 0) {
                count.setRelativeEntryCount(0);
                continue;
            }

            // The cache is keyed by the raw entry count, so repeated counts skip the
            // multiplication loop. It lives only for this call.
            Integer cachedBucket = cachedCount2bucket.get(entryCount);

            int bucket;

            if (cachedBucket != null) {
                bucket = cachedBucket.intValue();
            }
            else if (entryCount == maximumCount) {
                // The maximum is pinned to 10 directly, because repeated floating point
                // multiplication may not land exactly on the maximum and could leave it one bucket
                // short.
                bucket = 10;
            }
            else {
                // keep multiplying by the root until we
                // find the bucket
                bucket = 1;
                double limit = tenthRoot;
                // The loop compares against the current limit, so a count up to the root stays
                // in bucket 1. Counts above the maximum keep growing past 10, since
                // nothing caps them here.
                while (limit < entryCount) {
                    bucket++;
                    limit *= tenthRoot;
                }

                cachedCount2bucket.put(entryCount, bucket);
            }

            count.setRelativeEntryCount(bucket);
        }
    }

    /**
     * Wrap the specified iterator so that we can add the relative entry counts. The highest
     * entry count of the wrapped label usages is used to calculate the range.
     */
    public static final RelativeLabelUsageIterator wrap(LabelUsageIterator iter) {

        // we're getting a LabelUsageIterator, so we need to go ahead
        // and done it all at once so we can catch the counts.
        //
        // collect wrapped label usages into a list so that we can add the relative
        // frequency counts and place the highest label size at 10 rank.

        ArrayList<WrappedLabelUsage> usageList = new ArrayList<WrappedLabelUsage>();

        // Every usage has to be pulled from the source iterator first, because the ranks depend on
        // the largest count. If the source is empty, the maximum stays 0 and the result is an
        // empty iterator.
        int maximumCount = 0;
        while (iter.hasNext()) {
            WrappedLabelUsage wrapped = new WrappedLabelUsage(iter.next());
            usageList.add(wrapped);
            int count = wrapped.getEntryCount();
            if (count > maximumCount) {
                maximumCount = count;
            }
        }

        // now that we've fetched them all, update
        // the counts
        scaleEntryCounts(usageList, maximumCount);

        // The wrapped source iterator has been fully consumed at this point. Only the collected
        // list is iterated from here on.
        return new RelativeLabelUsageIterator(usageList);
    }

    /**
     * Wrapped iteration list.
     */
    private final ArrayList<WrappedLabelUsage> usageList;

    /**
     * Internal for performance.
     */
    private final int count;

    /**
     * Pointer to the current location in the iteration.
     */
    private int index;

    /**
     * Instantiate a new iterator over the usageList list. Made private
     * to enforce that this is only obtained from the wrap method or by copying.
     */
    private RelativeLabelUsageIterator(ArrayList<WrappedLabelUsage> usageList) {
        // The list is shared with copies and is never changed after wrap, so the cached size stays
        // valid.
        this.usageList = usageList;
        this.count = usageList.size();
        this.index = 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean hasNext() {
        return index < count;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final LabelUsage next() {
        // There is no bounds check of its own, so calling this past the end throws
        // IndexOutOfBoundsException from the list.
        return usageList.get(index++);
    }

    @Override
    public LabelUsageIterator copy() {
        // The copy shares the same list and already computed ranks but starts its own index at 0.
        return new RelativeLabelUsageIterator(usageList);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void reset() {
        this.index = 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int size() {
        return count;
    }

}
