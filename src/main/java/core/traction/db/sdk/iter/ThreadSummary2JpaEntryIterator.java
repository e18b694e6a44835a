/*
 * Walks thread summaries, loads each summary's target entry and remembers which summary produced
 * it. The same object acts as the converter that turns those entries into thread-root DbEntry
 * objects. Used with JpaEntry2DbEntryIterator: fetching records the entry-to-summary pairing, and
 * conversion consumes it exactly once. The request's sort order is narrowed by
 * getEffectiveSortOrder.
 */
package core.traction.db.sdk.iter;

import com.bralatix.sdk.CJournalRequest;

import core.traction.db.DbEngine;
import core.traction.db.jpa.JpaEntry;
import core.traction.db.manager.EntryManager;
import core.traction.db.manager.EntryManager.ThreadSummary;
import core.traction.db.sdk.DbEntry;
import core.traction.db.sdk.JpaEntry2DbEntry;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import tsi.sdk.JournalRequest_;

public final class ThreadSummary2JpaEntryIterator extends GenericJpaEntryIterator implements JpaEntry2DbEntry {

    public static final ThreadSummary2JpaEntryIterator getInitializedIterator(final Collection<ThreadSummary> summaries, final JournalRequest_ jreq) {
        return getInitializedIterator(summaries,getEffectiveSortOrder(jreq));
    }

    /**
     * For example, a request order of 8 passes through unchanged, while 1 or 10 becomes 2.
     */
    public static final int getEffectiveSortOrder(final CJournalRequest jrequest) { //keeps sort orders 6-9, anything else falls back to 2
        final int fromJreq = jrequest.getSortOrder();
        final int fromThreadSql;
        switch (fromJreq) {
            case 6:
            case 7:
            case 8:
            case 9:
                fromThreadSql = fromJreq;
                break;
            default:
                fromThreadSql = 2;
        }

        return fromThreadSql;
    }

    public static final ThreadSummary2JpaEntryIterator getInitializedIterator(final Collection<ThreadSummary> summaries, final int sortOrder) {
        final ThreadSummary2JpaEntryIterator ret = new ThreadSummary2JpaEntryIterator(summaries,sortOrder);
        ret.reset();
        return ret;
    }

    private final Collection<ThreadSummary>summaries;
    private final EntryManager entryman = DbEngine.getRepositoryQueryManager().getEntryManager();
    /**
     * Holds only entries that have been fetched but not yet converted, since conversion removes
     * them. Lookups depend on JpaEntry's equals and hashCode.
     */
    private final HashMap<JpaEntry,ThreadSummary> entry2summary;
    private Iterator<ThreadSummary> iter;

    private ThreadSummary2JpaEntryIterator(final Collection<ThreadSummary>summaries, final int sortOrder) {
        super(sortOrder);
        this.summaries = summaries;
        entry2summary = new HashMap<>(4);
    }

    @Override
    protected final JpaEntry findNext() {
        if (iter.hasNext()) {
            final ThreadSummary summary = iter.next();
            final JpaEntry jpaEntry = entryman.getEntry(summary.targetId);
            // Because of the one-ahead buffer, the summary for the next entry is stored before the
            // current one is converted. If two summaries target the same entry, the later one
            // replaces the earlier.
            entry2summary.put(jpaEntry,summary);
            return jpaEntry;
        }
        return null;
    }

    @Override
    public void reset() {
        iter = summaries.iterator();
        super.reset();
    }

    @Override
    public final int size() {
        return summaries.size();
    }

    @Override
    public final boolean isEmpty() {
        return summaries.isEmpty();
    }

    @Override
    public DbEntry getDbEntry(final JpaEntry jpaEntry, final JournalRequest_ jreq) {
        // Removing the pairing makes each fetched entry convertible only once. A second
        // conversion, or an entry this iterator never fetched, throws IllegalArgumentException.
        final ThreadSummary forEntry = entry2summary.remove(jpaEntry);
        if (forEntry == null) { throw new IllegalArgumentException("Cannot make an Entry with a JpaEntry object more than once."); }
        return DbEntry.newThreadRoot(DbEngine.getCurrentDbJournalInfo(), jpaEntry, jreq, forEntry);
    }

    @Override
    public final JpaEntryIterator copy() {
        // The copy starts with its own empty pairing map, so only the copy can convert entries it
        // fetches.
        return getInitializedIterator(summaries,sortOrder);
    }
}
