/*
 * Walks an ordered set of TractionIds, loads each entry and yields only those the request context
 * reports as visible to the user under the permission-mode check. Hidden entries are skipped
 * inside findNext, so callers never see them. Reset and copy reuse the same id set and request,
 * and rerun the visibility check on every pass.
 */
package core.traction.db.sdk.iter;

import com.bralatix.sdk.TractionId;

import core.traction.db.DbEngine;
import core.traction.db.DbEntryInfo;
import core.traction.db.jpa.JpaEntry;
import core.traction.db.manager.EntryManager;
import core.traction.sdk.security.PermissionsTestModerationMode;

import java.util.Iterator;
import java.util.SequencedSet;

import tsi.sdk.JournalRequest_;

public class TractionId2JpaEntryIterator extends GenericJpaEntryIterator {

    public static final TractionId2JpaEntryIterator getInitializedIterator(final SequencedSet<TractionId> entryIds, final JournalRequest_ jreq) {
        return getInitializedIterator(entryIds,jreq,jreq.getSortOrder());
    }

    public static final TractionId2JpaEntryIterator getInitializedIterator(final SequencedSet<TractionId> entryIds, final JournalRequest_ jreq, final int sortOrder) {
        final TractionId2JpaEntryIterator ret = new TractionId2JpaEntryIterator(entryIds,jreq,sortOrder);
        ret.reset();
        return ret;
    }

    private final SequencedSet<TractionId>entryIds;
    private final JournalRequest_ jreq;
    private final EntryManager entryman = DbEngine.getRepositoryQueryManager().getEntryManager();
    private Iterator<TractionId> iter;

    private TractionId2JpaEntryIterator(final SequencedSet<TractionId>entryIds, final JournalRequest_ jreq, final int sortOrder) {
        super(sortOrder);
        this.entryIds = entryIds;
        this.jreq = jreq;
    }

    @Override
    protected final JpaEntry findNext() {
        while (iter.hasNext()) {
            final TractionId id = iter.next();
            final JpaEntry candidate = entryman.getEntry(id);
            // The check is made fresh for each entry as it is reached, so a later reset can give a
            // different result if permissions have changed.
            if (jreq.ctx.checkEntryVisibleToUser(new DbEntryInfo(candidate,true),jreq, PermissionsTestModerationMode.PERMISSION).isAllowed()) { return candidate; }
        }
        return null;
    }

    @Override
    public void reset() {
        // The id iterator is renewed before the base reset, because that reset prefetches through
        // findNext, and the set's own order decides the yield order.
        iter = entryIds.iterator();
        super.reset();
    }

    @Override
    public JpaEntryIterator copy() {
        return getInitializedIterator(entryIds,jreq,sortOrder);
    }
}
