package tsi.sdk;

import com.bralatix.sdk.TractionRuntimeException;

import core.traction.sdk.security.PermissionsTestModerationMode;

import tsi.admin.TsiDbAdminFactory;
import tsi.admin.TsiDbJournalInfo;
import tsi.atom.TsiDbTractionId;
import tsi.daterange;
import tsi.entry;
import tsi.meta_request;

// It uses the slow, costly Entry_ and is not expected to be used typically.
@Deprecated
public final class CostlyClassicFilteringMetaRequest extends meta_request {

    /**
     * Read flags used by this request; the same value 7 is used by the normal entry creators.
     */
    public static final int READ_FLAGS = 7;

    private final JournalRequest_ jreq;
    private final TsiDbJournalInfo journalInfo;

    // Need to pass jreq to call Entry_.getEntry to enforce permissions.
    public CostlyClassicFilteringMetaRequest(final daterange idt, final int iflags,
                                             final int imin, final int imax,
                                             final JournalRequest_ jreq) {
        super(idt, iflags, imin, imax, jreq.getRequestModerationParameters());
        this.jreq = jreq;
        journalInfo = TsiDbAdminFactory.getCurrentTsiDbJournalInfo();
    }

    @Override
    public final boolean isWanted(final long fqid) {
        // The id is resolved before the entry is loaded, so it is available when building the
        // candidate.
        final TsiDbTractionId tractionId = journalInfo.atoms().getEntryId(fqid);
        try {
            // Loading through jreq applies the request's permission checks.
            final entry msg = Entry_.getEntry(fqid, READ_FLAGS, jreq);
            final Entry_ candidate = Entry_.createInstance(journalInfo, tractionId, msg, jreq);
            return isWanted(msg, candidate, fqid);
        }
        catch (Exception e) {
            // Any failure while loading the entry, such as EntryOutOfRangeException, is wrapped.
            throw new TractionRuntimeException(e);
        }
    }

    /**
     * Checks run in order: hidden, erased, visibility, then filters. An entry that passes the
     * first three is always wanted when no evaluator and no custom filter are set.
     */
    private final boolean isWanted(final entry msg,
                                   final Entry_ candidate,
                                   final long fqid) {

        // Skip hidden entries unless the request includes them.
        if (candidate.isHidden() && !jreq.includeHiddenArticles()) {
            return false;
        }
        // Won't match deleted
        if (candidate.wasErased()) {
            return false;
        }
        // Skip entries not visible to the requesting user.
        if (!jreq.ctx.checkEntryVisibleToUser(
        		candidate.getEntryInfo(), jreq, PermissionsTestModerationMode.REQUESTED_MODE).isAllowed()) {
            return false;
        }
        // No filters specified.
        if (jreq.evaluator() == null && jreq.getCustomFilter() == null) {
            return true;
        }

        // Only search hits pass the filters.
        if (!candidate.isSearchHit()) {
            return false;
        }

        // Filter by custom filter, if needed.
        if (!jreq.matchesCustomFilter(candidate)) {
            return false;
        }
        return true;
    }

}
