/*
 * Wraps an iterable of JPA entries as a JpaEntryIterator that also carries a sort order. Instances
 * come only from the factories, which reset them before handing them out. The sort order is either
 * taken from a journal request or given directly, and copy builds a fresh reset iterator over the
 * same results.
 */
package core.traction.db.sdk.iter;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.iter.TractionCollectionIterator;

import core.traction.db.jpa.JpaEntry;

public final class CollectionJpaEntryIterator extends TractionCollectionIterator<JpaEntry> implements JpaEntryIterator {

    public static final CollectionJpaEntryIterator getInitializedIterator(final Iterable<? extends JpaEntry> entries, final CJournalRequest jreq) {
        return getInitializedIterator(entries,jreq.getSortOrder());
    }

    public static final CollectionJpaEntryIterator getInitializedIterator(final Iterable<? extends JpaEntry> entries, final int sortOrder) {
        final CollectionJpaEntryIterator ret = new CollectionJpaEntryIterator(entries,sortOrder);
        ret.reset();
        return ret;
    }

    private final int sortOrder;

    private CollectionJpaEntryIterator(final Iterable<? extends JpaEntry> entries, final int sortOrder) {
        // The raw cast lets an Iterable of any JpaEntry subtype pass to a superclass constructor
        // that expects exactly Iterable of JpaEntry.
        super((Iterable)entries);
        this.sortOrder = sortOrder;
    }

    @Override
    public final JpaEntry nextJpaEntry() {
        return next();
    }

    @Override
    public final int getSortOrder() {
        return sortOrder;
    }

    @Override
    public final JpaEntryIterator copy() {
        // The copy reuses the superclass's results object rather than duplicating it, and starts
        // from the beginning.
        return getInitializedIterator(results,sortOrder);
    }
}
