/*
 * Answers version and metadata questions about TsiDb journal entries, each named by a long fqid,
 * mostly by delegating to static methods on tsiDb.Meta and entry. The lookup methods map an fqid
 * to a related version: the newest draft or published one, the latest correction, or the original.
 * Several of these catch EntryOutOfRangeException themselves and return either the fqid they were
 * given or -1, so callers must know which sentinel applies. getAuthorId, the getEntryInfo
 * variants, getHistory and getHistoryIds let that exception reach the caller. Instances come from
 * createInstance with the journal info, whose atoms() supply entry ids.
 */
package tsi.journal;

import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.cache.CacheStats;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.AbstractMeta;
import core.traction.journal.Meta;
import core.traction.journal.RequestModerationParameters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tsi.TsiDbBasicEntryMetadata;
import tsi.admin.TsiDbJournalInfo;
import tsi.atom.TsiDbAtomFactory;
import tsi.atom.TsiDbPageName;
import tsi.atom.TsiDbTractionId;
import tsi.daterange;
import tsi.entry;
import tsi.meta;
import tsi.sdk.Entry_;
import tsi.tsiDb;

/**
 * Meta data access for the entries of a TsiDb journal, see
 * {@link TsiDbEntryInfo}.
 *
 */
public class TsiDbMeta
        extends AbstractMeta<TsiDbJournalInfo, Entry_, entry, TsiDbTractionId, TsiDbPageName, TsiDbAtomFactory>
        implements Meta<TsiDbJournalInfo, Entry_, entry, TsiDbTractionId, TsiDbPageName, TsiDbAtomFactory> {

    /*
     * static instance factory
     */

    public final static TsiDbMeta createInstance(final TsiDbJournalInfo journalInfo) {
        return new TsiDbMeta(journalInfo);
    }

    /*
     * instance
     */

    private TsiDbMeta(final TsiDbJournalInfo journalInfo) {
        super(journalInfo);
    }

    /*
     * inherited
     */

    /**
     * Returns the latest draft if the user may read drafts and one exists,
     * otherwise the latest published version.
     */
    @Override
    public final long getLatestVisible(final long fqid, final TractionSecurityManager security) {
        try {
            // ret stays -1 when the user may not read drafts, so lacking permission and having no
            // draft both fall through to the published lookup.
            long ret = -1;
            // An EntryOutOfRangeException from any step in this block returns the given fqid
            // unchanged.
            final TsiDbTractionId refid = journalInfo.atoms().getEntryId(fqid);

            //always check for userdraft first
            if (security.checkReadDraftQ(refid)) {
                ret = tsiDb.Meta.getCurrentDraftId(fqid);
            }

            // no draft found, fall back to the published version
            if (ret == -1) {
                ret = tsiDb.Meta.getCurrentPublishedId(fqid);
            }

            return ret;

        } catch (final EntryOutOfRangeException e) {
            return fqid;
        }
    }

    @Override
    public final long getLatestInMode(final long fqid, final RequestModerationParameters rctx) {
        try {
            long ret = -1;
            final TsiDbTractionId refid = journalInfo.atoms().getEntryId(fqid);

            // Same draft-then-published order as getLatestVisible, but the draft is chosen by the
            // request's draft preview mode rather than the user's read-draft permission.
            if (rctx.isDraftPreviewMode(null, refid)) {
                ret = tsiDb.Meta.getCurrentDraftId(fqid);
            }

            if (ret == -1) {
                ret = tsiDb.Meta.getCurrentPublishedId(fqid);
            }

            return ret;

        } catch (final EntryOutOfRangeException e) {
            return fqid;
        }
    }

    @Override
    public final long getLatest(final long fqid) {

        try {
            // Example: a correction index of 5 gives the fqid built from this fqid's project id
            // and 5; an index of -1 means no correction, and the input fqid is returned.
            final int latest = tsiDb.Meta.getCorrectionIndex(fqid, null);
            final long latestfqid = entry.fqid(entry.projid(fqid), latest);

            return latest == -1
                   ? fqid
                   : latestfqid;
        } catch (final EntryOutOfRangeException e) {
            // log exception but continue
            Debug.logWarning(Debug.entry, e, "Failed to find original version of FQID " + fqid);
            return fqid;
        }
    }

    @Override
    public final long getOriginal(final long fqid) {
        try {
            return tsiDb.Meta.findOriginal(fqid);
        } catch (final EntryOutOfRangeException e) {
            // log exception but continue
            Debug.logWarning(Debug.entry, e, "Failed to find original version of FQID " + fqid);
            return fqid;
        }
    }

    @Override
    public final long getLatestPublished(final long fqid) {
        // Unlike getLatest and getOriginal, a failure here returns -1 rather than the input fqid,
        // so callers must check for -1 before using the result.
        try {
            return tsiDb.Meta.getCurrentPublishedId(fqid);
        } catch (final EntryOutOfRangeException e) {
            // log exception but continue
            Debug.logWarning(Debug.entry, e, "Failed to find current published version of FQID " + fqid);
            return -1;
        }
    }

    @Override
    public final long getLatestDraft(final long fqid) {
        // Returns -1 on failure, as getLatestPublished does.
        try {
            return tsiDb.Meta.getCurrentDraftId(fqid);
        } catch (final EntryOutOfRangeException e) {
            // log exception but continue
            Debug.logWarning(Debug.entry, e, "Failed to find latest draft version of FQID " + fqid);
            return -1;
        }
    }

    @Override
    public final int getAuthorId(final long fqid) throws EntryOutOfRangeException {
        return tsiDb.Meta.getAuthor(fqid);
    }

    @Override
    public final Date getPostDate(final long fqid) {
        return tsiDb.Meta.getEntryDate(fqid);
    }

    @Override
    public final int getStatusFlags(final long fqid) {
        return tsiDb.Meta.getStatus(fqid);
    }

    @Override
    public final boolean hasPublishedVersion(final long fqid) {
        return entry.hasPublishedVersion(fqid);
    }

    @Override
    public final boolean isLocked(final long fqid) {
        return entry.isLocked(fqid);
    }

    /** @return "true" if the FQID references a valid entry that exists */
    @Override
    public final boolean isValid(final long fqid) {
        // Existence is tested by building a full TsiDbEntryInfo, with warpToLatest true, and
        // discarding it; only EntryOutOfRangeException counts as invalid, and other exceptions
        // propagate.
        try {
            // attempt to get the entry info
            getEntryInfo(fqid);
            return true;
        } catch (final EntryOutOfRangeException e) {
            return false;
        }
    }

    @Override
    public final TsiDbEntryInfo getEntryInfo(final long fqid) throws EntryOutOfRangeException {
        // Defaults warpToLatest to true; getHistory instead passes false.
        return getEntryInfo(fqid, true);
    }

    @Override
    public final TsiDbEntryInfo getEntryInfo(final long fqid, final boolean warpToLatest) throws EntryOutOfRangeException {
        return new TsiDbEntryInfo(fqid, warpToLatest);
    }

    @Override
    public final TsiDbBasicEntryMetadata getBasicEntryMetadata(final
                                                                            long
                                                                                      fqid,
                                                                                      final
                                                                                      boolean
                                                                                              warpToLatest,
                                                                                      final
                                                                                      RequestModerationParameters
                                                                                              moderationParams)
    throws
    EntryOutOfRangeException
    {
        return tsiDb.Meta.getBasicEntryMetadata(fqid, warpToLatest, moderationParams);
    }

    @Override
    public final TsiDbEntryInfo getEntryInfoForEdit(final long fqid, final boolean warpToLatest) throws EntryOutOfRangeException {
        // Same as getEntryInfo, but calls the three-argument TsiDbEntryInfo constructor with false
        // as the extra flag.
        return new TsiDbEntryInfo(fqid, warpToLatest, false);
    }

    /** @return the history of EntryInfos for this fqid */
    @Override
    public final List<TsiDbEntryInfo> getHistory(final long fqid) throws EntryOutOfRangeException {
        // The history comes from an info built with warpToLatest false, that is, for the fqid as
        // given.
        return getEntryInfo(fqid, false).getHistory();
    }

    @Override
    public final List<Long> getHistoryIds(final long fqid) throws EntryOutOfRangeException {
        // Splits fqid into its project id and a reference id chosen by TsiDbEntryInfo for history
        // lookups, then delegates to the public overload below.
        return getHistoryIds(entry.projid(fqid), TsiDbEntryInfo.getRefIdForHistoryLookup(fqid));
    }

    @Override
    public final void initializeRapidSelector() {
        try {
            // A load failure here is fatal: the IOException becomes a CannotInitializeException,
            // while updateRapidSelector passes the same load to IOUtil.runIOOperation.
            tsiDb.Meta.loadrs();
        } catch (final IOException e) {
            throw new CannotInitializeException(e);
        }
    }

    @Override
    public final void updateRapidSelector() {
        IOUtil.runIOOperation(() -> tsiDb.Meta.loadrs());
    }

    @Override
    public final void clearCaches() {
        // Clears the cache held statically by the meta class, so the effect reaches every
        // TsiDbMeta instance.
        meta.clearJournalEntryCache();
    }

    @Override
    public final String getMessageId(final long fqid, final int userId) throws EntryOutOfRangeException {

        try {
            return tsiDb.Meta.getMID(fqid, userId);

        } catch (final IOException e) {
            // log exception and return null
            Debug.logError(e, "Message ID get-or-create failed for " + fqid);
            // FIXME: not return null; either throw or return empty string
            return null;
        }
    }

    @Override
    public final TsiDbTractionId getMessageEntry(final String messageId) {
        // Resolves the message id to an fqid, then maps that fqid to an entry id through the
        // journal's atoms.
        return journalInfo.atoms().getEntryId(tsiDb.Meta.getFqidWithMessageId(messageId));
    }

    @Override
    public final boolean requiresExplicitEmailRepliesReference() {
        return false;
    }

    // TODO: implement if/when necessary
    @Override
    public void rebuildNameHistory(TractionId entryId) { }

    @Override
    public CacheStats getEntryDataCacheStats() {
        // The cache is a static field of tsiDb.Meta, so every instance reports the same
        // statistics.
        return tsiDb.Meta.entryDataCache.getCacheStats();
    }

    public final List<Long> getHistoryIds(final int projId, final int refId) {
        try {
            // The range has start index refId and stop index 0; these are the bounds
            // findMetaReferences searches.
            final daterange range = new daterange();
            range.startind = refId;
            range.stopind = 0;

            final ArrayList<Long> historyFqids = new ArrayList<>();
            // Matching fqids are appended to historyFqids, so the result lists those found entries
            // and then the entry itself; for projId 3 and refId 10 the last element is
            // entry.fqid(3, 10).
            tsiDb.Meta.findMetaReferences(1 | 2, projId, range, 0, historyFqids);

            // include the entry itself
            historyFqids.add(entry.fqid(projId, refId));

            return historyFqids;

        } catch (final IOException e) {
            // log exception but continue / don't throw
            Debug.logWarning(Debug.entry, e, "Failed to load history for " + entry.fqid(projId, refId));
            // On IOException the result is empty, without even the entry itself, so an empty list
            // means either no history or a load failure.
            return new ArrayList<>(0);
        }
    }

}
