/*
 * Walks query result rows whose first column holds an entry id string, and loads each entry
 * through the entry manager only when it is reached. Size and emptiness reflect the row count.
 * copy and reset both restart from the first row of the same collection.
 */
package core.traction.db.sdk.iter;

import com.bralatix.sdk.CJournalRequest;

import core.traction.db.DbEngine;
import core.traction.db.jpa.JpaEntry;
import core.traction.db.manager.EntryManager;

import java.util.Collection;
import java.util.Iterator;

public final class ObjectId2JpaEntryIterator extends GenericJpaEntryIterator {

    public static final ObjectId2JpaEntryIterator getInitializedIterator(final Collection<Object[]>entries, final CJournalRequest jreq) {
        return getInitializedIterator(entries,jreq.getSortOrder());
    }

    public static final ObjectId2JpaEntryIterator getInitializedIterator(final Collection<Object[]>entries, final int sortOrder) {
        final ObjectId2JpaEntryIterator ret = new ObjectId2JpaEntryIterator(entries,sortOrder);
        ret.reset();
        return ret;
    }

    private final Collection<Object[]>entries;
    /**
     * The entry manager is looked up once, when the iterator is constructed.
     */
    private final EntryManager entryman = DbEngine.getRepositoryQueryManager().getEntryManager();
    private Iterator<Object[]> iter;

    private ObjectId2JpaEntryIterator(final Collection<Object[]>entries, final int sortOrder) {
        super(sortOrder);
        this.entries = entries;
    }

    @Override
    protected final JpaEntry findNext() {
        if (iter.hasNext()) {
            final Object obj = iter.next();
            // A first column that is not a String throws ClassCastException. If getEntry returns
            // null, the base class treats that as the end of iteration.
            final String entryId = (String)((Object[])obj)[0];
            return entryman.getEntry(entryId);
        }
        return null;
    }

    @Override
    public void reset() {
        // The row iterator must be replaced before the base reset runs, because that reset calls
        // findNext, which reads it.
        iter = entries.iterator();
        super.reset();
    }

    @Override
    public final int size() {
        return entries.size();
    }

    @Override
    public final boolean isEmpty() {
        return entries.isEmpty();
    }

    @Override
    public final JpaEntryIterator copy() {
        return getInitializedIterator(entries,sortOrder);
    }

}
