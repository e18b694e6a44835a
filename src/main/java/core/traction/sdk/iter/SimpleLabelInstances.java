package core.traction.sdk.iter;

import com.bralatix.sdk.Label;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.journal.atom.LabelName_;
import core.traction.sdk.AbstractItem;
import core.traction.sdk.SimpleLabelInstance;

import java.util.Iterator;

/**
 * Instances wrapper for non-instance labels (items).
 */
public final class SimpleLabelInstances implements Iterable<SimpleLabelInstance> {

    /**
     * Create a wrapper for the specified iterable of ids with a single item instance.
     */
    public static final SimpleLabelInstances createSingleItemInstance(AbstractItem<?> item, Iterable<Long> labelNameIds, Iterable<Label.Status> statuses) {
        // The item repeats without end, so iteration length is set by the shorter of the ids and
        // the statuses.
        return new SimpleLabelInstances(CollectionsUtil.infiniteSingleValueIterable(item), labelNameIds, statuses);
    }

    /**
     * General case instance generator that takes items, ids, and statuses as possibly infinite
     * repeats. Statuses default to {@link Label.Status#CURRENT} when null.
     */
    public static final SimpleLabelInstances createInstance(Iterable<? extends AbstractItem<?>> items, Iterable<Long> labelNameIds, Iterable<Label.Status> statuses) {
        if (statuses == null) {
            // The default status is CURRENT for every id, again by endless repetition.
            statuses = CollectionsUtil.infiniteSingleValueIterable(Label.Status.CURRENT);
        }
        return new SimpleLabelInstances(items, labelNameIds, statuses);
    }

    /**
     * Simple Iterator for {@link SimpleLabelInstances}.
     */
    protected static final class SimpleLabelInstanceIterator implements Iterator<SimpleLabelInstance> {

        /**
         * {@link Iterator} of {@link AbstractItem}s.
         */
        private final Iterator<? extends AbstractItem<?>> itemIter;

        /**
         * {@link Iterator} of label name ids.
         */
        private final Iterator<Long> idIter;

        /**
         * {@link Iterator} of {@link Label.Status}s.
         */
        private final Iterator<Label.Status> statusIter;

        /**
         * Internal constructor that just wraps the specified iterators
         * on the specified item and id iteratables.
         */
        private SimpleLabelInstanceIterator(Iterator<? extends AbstractItem<?>> itemIter, Iterator<Long> idIter, Iterator<Label.Status> statusIter) {
            this.itemIter = itemIter;
            this.idIter = idIter;
            this.statusIter = statusIter;
        }

        /**
         * @see java.util.Iterator#hasNext()
         */
        @Override
        public final boolean hasNext() {
            // Iteration stops as soon as any one of the three sources runs out. If all three are
            // infinite, iteration never ends.
            if (itemIter.hasNext() && idIter.hasNext() && statusIter.hasNext()) {
                return true;
            }
            return false;
        }

        /**
         * @see java.util.Iterator#next()
         */
        @Override
        public final SimpleLabelInstance next() {
            AbstractItem<?> item = itemIter.next();
            // The label name is resolved through each item's own atoms, so every id is read in the
            // context of the item it is paired with.
            LabelName_ labelName = item.atoms().getLabelName(idIter.next().longValue());
            return new SimpleLabelInstance(item, labelName, statusIter.next());
        }

        /**
         * @see java.util.Iterator#remove()
         */
        @Override
        public final void remove() {
            // All three iterators must support removal. Infinite single-value iterables may not
            // support it.
            itemIter.remove();
            idIter.remove();
            statusIter.remove();
        }

    }

    /**
     * The SimpleLabelInstances class relies on iterating over the specified items and ids
     * in order, which means that we will get pairs with LabelName mapped to each item.
     */
    public SimpleLabelInstances(Iterable<? extends AbstractItem<?>> items, Iterable<Long> ids, Iterable<Label.Status> statuses) {
        this.items = items;
        this.ids = ids;
        this.statuses = statuses;
    }

    private final Iterable<? extends AbstractItem<?>> items;

    private final Iterable<Long> ids;

    private final Iterable<Label.Status> statuses;

    /**
     * @see Iterable#iterator()
     */
    @Override
    public final Iterator<SimpleLabelInstance> iterator() {
        return new SimpleLabelInstanceIterator(items.iterator(), ids.iterator(), statuses.iterator());
    }

}
