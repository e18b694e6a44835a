/*
 * Exposes a sequence of label instances as a LabelSet, answering requests for all, normal, system
 * or bucket-matching labels with label iterators. Each request builds a filter chain: raw
 * instances must pass a base type filter, the canSee and canRead checks and any extra name filter.
 * Passing instances are converted to Label_ objects bound to the requested bucket, then either
 * kept in source order or copied and sorted by the order's comparator. Finally the labels are
 * passed through, taken from the entry's grouper bucket, or filtered by the bucket's predicate.
 * For items, ItemLabelInstances loads instances on first iteration, merging every entry that
 * shares the item's proxy when proxy mode is on.
 */
package core.traction.sdk;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelSet;
import com.bralatix.sdk.data.LabelGrouper;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.iter.CollectionLabelIterator;
import com.bralatix.sdk.iter.FilteringLabelIterator;
import com.bralatix.sdk.iter.HasLabelNameFilter;
import com.bralatix.sdk.iter.LabelIterator;
import com.tractionsoftware.commons.util.CollectionsUtil;
import com.tractionsoftware.commons.util.function.PredicatesUtil;

import core.traction.sdk.util.ProxyEntryUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * LabelSet implementation for using LabelInstances.
 */
public final class LabelInstancesLabelSet implements LabelSet {

    // the owning entry
    private final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry;

    // the raw label data
    private final Iterable<? extends LabelInstance> labelInstances;

    /**
     * Defers loading until iterator() is first called, then keeps the loaded iterable in data so
     * later iterations reuse it instead of loading again.
     */
    private final static class ItemLabelInstances implements Iterable<SimpleLabelInstance> {

        private final AbstractItem<?> item;
        private final boolean proxyMode;

        private Iterable<SimpleLabelInstance> data;

        private ItemLabelInstances(AbstractItem<?> item, boolean proxyMode) {
            // note: keep these lazy, the data is loaded on first iteration
            this.item = item;
            this.proxyMode = proxyMode;
        }

        @Override
        public final Iterator<SimpleLabelInstance> iterator() {
            // A null data field means nothing has been loaded yet; after the first call every
            // iterator comes from the same cached iterable.
            if (data == null) {
                data = getInitData();
            }
            return data.iterator();
        }

        private final Iterable<SimpleLabelInstance> getInitData() {
            // In proxy mode, collects the title-item label instances of each entry sharing the
            // item's proxy and concatenates them into one sequence, so the set shows the labels of
            // all those entries together.
            if (proxyMode) {
                ImmutableList.Builder<Iterable<SimpleLabelInstance>> results = ImmutableList.builder();
                for (Entry e : ProxyEntryUtil.getEntriesWithSameProxy(item.ctx(), item.getEntry().getProxy())) {
                    results.add(((AbstractItem<?>) e.getTitleItem()).getLabelInstances());
                }
                return Iterables.concat(results.build());
            } else {
                return item.getLabelInstances();
            }
        }

    }

    /**
     * Every Label_ built by this function carries the same bucket, which is null for requests made
     * without one.
     */
    private final static Function<LabelInstance, Label_> getLabelProvider(final LabelNameBucket bucket) {
        return new Function<LabelInstance, Label_>() {

            @Override
            public final Label_ apply(LabelInstance data) {
                return Label_.createInstance(data, bucket);
            }
        };
    }

    /**
     * Keeps only instances whose label name passes the system-type filter built from the given
     * sub-type names.
     */
    private final static Predicate<LabelInstance> getIncludeSystemSubTypeLabelNameFilter(Collection<String> subTypes) {
        return HasLabelNameFilter.createInstance(LabelInstance::getLabelName,
                LabelName.getLabelNameSystemTypeFilter(subTypes));
    }

    /**
     * Only wraps the item; no label data is read until the returned set is first iterated.
     */
    public final static LabelInstancesLabelSet createInstanceForItem(AbstractItem<?> item, boolean proxyMode) {
        return createInstance(item.sdkEntryImpl(), new ItemLabelInstances(item, proxyMode));
    }

    public final static LabelInstancesLabelSet createInstance(AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry,
            Iterable<? extends LabelInstance> labelInstances) {
        return new LabelInstancesLabelSet(entry, labelInstances);
    }

    private final static LabelIterator getLabelIterator(Iterable<Label_> labels,
            AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry, LabelNameBucket bucket) {
        // With no bucket, the labels come back in exactly the order getSortedIterable produced.
        if (bucket == null) {
            // just pass through the actual data
            return new CollectionLabelIterator(labels);
        }

        LabelGrouper grouper = entry.getLabelGrouper();
        // When the grouper knows the bucket, separateLabels partitions the labels and only that
        // bucket's group is returned; otherwise the bucket's own predicate, built with the entry's
        // context, filters them.
        if (grouper.hasBucket(bucket)) {
            return new CollectionLabelIterator(grouper.separateLabels(labels).get(bucket));
        } else {
            return new FilteringLabelIterator(new CollectionLabelIterator(labels),
                    bucket.asLabelPredicate(entry.ctx()));
        }
    }

    private final static Predicate<? super LabelInstance> getLabelInstanceFilter(
            LabelInstance.BaseLabelTypeFilter basicFilter, Predicate<LabelInstance> otherFilter) {
        // An instance is kept only if it passes the base type filter, both canSee and canRead
        // return true for it, and it passes otherFilter when one is given.
        final List<Predicate<? super LabelInstance>> components = new ArrayList<>();
        components.add(basicFilter);

        // basic security
        components.add(LabelInstance::canSee);
        components.add(LabelInstance::canRead);

        if (otherFilter != null) {
            components.add(otherFilter);
        }
        return PredicatesUtil.and(components);
    }

    /**
     * Create an instance.
     * 
     * @param entry          the entry, used to lookup the grouper
     * @param labelInstances the stored and loaded label names
     */
    private LabelInstancesLabelSet(AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry,
            Iterable<? extends LabelInstance> labelInstances) {
        this.entry = entry;
        this.labelInstances = labelInstances;
    }

    @Override
    public final boolean isEmpty() {
        // Only one element is pulled, so emptiness reflects the filtered view: a set whose
        // instances all fail canSee or canRead counts as empty.
        if (getAll().hasNext()) {
            return false;
        }
        return true;
    }

    @Override
    public final LabelIterator getAll(SortOrder sortOrder) {
        return labelIterator(sortOrder, LabelInstance.BaseLabelTypeFilter.EITHER);
    }

    @Override
    public final LabelIterator getNormal(SortOrder sortOrder) {
        return labelIterator(sortOrder, LabelInstance.BaseLabelTypeFilter.NORMAL);
    }

    @Override
    public final LabelIterator getNormal(SortOrder sortOrder, Pattern pattern) {
        // No bucket is passed, so no grouping or bucket predicate applies; the pattern is matched
        // against each label's local name.
        return labelIterator(sortOrder, LabelInstance.BaseLabelTypeFilter.NORMAL,
                HasLabelNameFilter.createInstance(LabelInstance::getLabelName,
                        LabelName.createLocalNamePatternFilter(pattern)),
                null);
    }

    @Override
    public final LabelIterator getSystem(SortOrder sortOrder) {
        return labelIterator(sortOrder, LabelInstance.BaseLabelTypeFilter.SYSTEM);
    }

    @Override
    public LabelIterator getSystem(SortOrder sortOrder, Collection<String> subTypes) {
        // The sub-type filter narrows system labels further by name type; no bucket is involved.
        return labelIterator(sortOrder, LabelInstance.BaseLabelTypeFilter.SYSTEM,
                getIncludeSystemSubTypeLabelNameFilter(subTypes),
                null);
    }

    @Override
    public final LabelIterator getMatching(LabelNameBucket bucket, SortOrder sortOrder) {
        // The bucket chooses the base type filter, is stored in each created Label_, and later
        // selects or filters the sorted labels.
        return labelIterator(sortOrder, LabelInstance.BaseLabelTypeFilter.forBucket(bucket), bucket);
    }

    private final LabelIterator labelIterator(SortOrder sortOrder, LabelInstance.BaseLabelTypeFilter basicFilter) {
        return labelIterator(sortOrder, basicFilter, null);
    }

    private final LabelIterator labelIterator(SortOrder sortOrder, LabelInstance.BaseLabelTypeFilter basicFilter,
            LabelNameBucket bucket) {
        return labelIterator(sortOrder, basicFilter, null, bucket);
    }

    private final LabelIterator labelIterator(SortOrder sortOrder, LabelInstance.BaseLabelTypeFilter basicFilter,
            Predicate<LabelInstance> otherFilter, LabelNameBucket bucket) {
        return getLabelIterator(getSortedIterable(sortOrder, basicFilter, otherFilter, bucket), entry, bucket);
    }

    private final Iterable<Label_> getSortedIterable(SortOrder sortOrder, LabelInstance.BaseLabelTypeFilter basicFilter,
            Predicate<LabelInstance> otherFilter, LabelNameBucket bucket) {
        Iterable<Label_> labels = getBaseLabelIterable(basicFilter, otherFilter, bucket);
        // A null comparator returns the converted iterable unchanged in source order; otherwise
        // all matching labels are collected into a new list and sorted, so the result is a copy.
        Comparator<? super Label> comp = sortOrder.getComparator();
        if (comp == null) {
            return labels; // unmodified
        } else {
            // sort a copy
            List<Label_> useLabels = new ArrayList<>();
            Iterables.addAll(useLabels, labels);
            useLabels.sort(comp);
            return useLabels;
        }
    }

    private final Iterable<Label_> getBaseLabelIterable(LabelInstance.BaseLabelTypeFilter basicFilter,
            Predicate<LabelInstance> otherFilter,
            LabelNameBucket bucket) {
        // Converts each instance that passes the filter chain into a Label_ bound to the bucket.
        return CollectionsUtil.convertingIterable(getBaseLabelInstanceIterable(basicFilter, otherFilter),
                getLabelProvider(bucket));
    }

    private final Iterable<? extends LabelInstance> getBaseLabelInstanceIterable(LabelInstance.BaseLabelTypeFilter basicFilter,
            Predicate<LabelInstance> otherFilter) {
        // Filters the instances given at construction, so for ItemLabelInstances iterating the
        // result is what triggers the first load.
        return CollectionsUtil.filteringIterable(labelInstances, getLabelInstanceFilter(basicFilter, otherFilter));
    }

}
