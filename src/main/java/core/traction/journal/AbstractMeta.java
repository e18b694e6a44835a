package core.traction.journal;

import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.util.cache.CacheStats;

import core.traction.journal.admin.JournalInfo;
import core.traction.journal.atom.AtomFactory;
import core.traction.journal.atom.PageName_;
import core.traction.journal.atom.TractionId_;
import core.traction.sdk.AbstractEntry;

/**
 * An abstract base class that implements some common Meta methods.
 */
public abstract class AbstractMeta<J extends JournalInfo<J>,
        E extends AbstractEntry<J, R, ?, ?, ?, T, N, A>,
        R, T extends TractionId_, N extends PageName_,
        A extends AtomFactory<?, ?, T, ?, ?, N>>
        implements Meta<J, E, R, T, N, A> {


    protected final J journalInfo;

    protected AbstractMeta(J journalInfo) {
        this.journalInfo = journalInfo;
    }

    /**
     * Moderation parameters are ignored here; the result is the full entry info as returned by
     * getEntryInfo.
     */
    @Override
    public BasicEntryMetadata getBasicEntryMetadata(long fqid, boolean warpToLatest, RequestModerationParameters moderationParams)
            throws EntryOutOfRangeException {
        return getEntryInfo(fqid, warpToLatest);
    }

    /**
     * Relies on getHistoryFqids listing the versions newest first. For history 20, 14, 10 and
     * fqid 14 the result is 10, the version before it. It returns -1 when fqid is the first
     * version or not in the history at all.
     */
    @Override
    public long getPreviousVersion(long fqid) throws EntryOutOfRangeException {
        // Scan the history forward until we find our target
        boolean found = false;

        for (long historyFqid : getHistoryFqids(fqid)) {
            if (found) {
                return historyFqid;
            }
            if (historyFqid == fqid) {
                found = true;
            }
        }

        return -1;
    }

    @Override
    public CacheStats getEntryDataCacheStats() {
        // No cache statistics are kept at this level; callers must accept null.
        return null;
    }
}
