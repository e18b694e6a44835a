/*
 * Backs a server-admin button for cleaning up private drafts by filling the scope with draft
 * statistics and the result of an earlier cleanup. Statistics are wrapped so they load only when
 * the template first reads them. A load failure is logged, written to the scope's "error"
 * variable, and shown as zero counts. Deleted-draft statistics and a deletion error are read from
 * the "__deleted_drafts_stats" and "__deleted_drafts_error" scope variables when present and
 * republished under template-facing names.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.file.FileCollectionStats;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.DynamicForwardingGetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.settings.Button;

import core.traction.Engine;
import core.traction.journal.draft.PrivateDraftCollectionStats;

import java.io.IOException;

public final class PrivateDraftsCleanupButton extends Button {

    /**
     * This wrapper loads the statistics only on first use and caches them after one successful
     * load. The scope is kept so a load failure can be reported there.
     */
    private static final class OnDemandPrivateDraftCollectionStats implements PrivateDraftCollectionStats {

        private final Scope scope;
        /**
         * This stays null until a load succeeds.
         */
        private PrivateDraftCollectionStats stats;

        private OnDemandPrivateDraftCollectionStats(Scope scope) {
            this.scope = scope;
        }

        @Override
        public final int getCount() {
            PrivateDraftCollectionStats loaded = delegate();
            // A failed load reads as zero drafts, so the summary falls into its "none" case.
            return loaded == null ? 0 : loaded.getCount();
        }

        @Override
        public final int getUniqueUserCount() {
            PrivateDraftCollectionStats loaded = delegate();
            return loaded == null ? 0 : loaded.getUniqueUserCount();
        }

        @Override
        public final FileCollectionStats getTemporaryAttachments() {
            PrivateDraftCollectionStats loaded = delegate();
            return loaded == null ? null : loaded.getTemporaryAttachments();
        }

        private final PrivateDraftCollectionStats delegate() {
            // A failed load returns null and is retried on the next call; until one succeeds,
            // the accessors fall back to empty values.
            if (stats == null) {
                stats = tryToLoadStats();
            }
            return stats;
        }

        private final PrivateDraftCollectionStats tryToLoadStats() {
            try {
                // This call can throw IOException or a runtime exception; both are caught below.
                return Engine.journal.privateDraftManager().getStats(false);
            } catch (IOException | RuntimeException e) {
                Debug.logError(e, "Failed to load private draft statistics");
                // Each failed attempt overwrites the scope's "error" variable with the latest
                // message.
                scope.setVariable("error", "Failed to load private draft statistics: " + e.getMessage());
                return null;
            }
        }
    }

    private static final String getDeletedDraftsSummary(PrivateDraftCollectionStats deletedDrafts) {
        // Zero deleted drafts gives the "none" text; otherwise the prefix, a colon and the
        // statistics' own summary are joined.
        return deletedDrafts.getCount() == 0
                ? i18n.core("server_control_private_draft_cleanup_delete_summary_none")
                : i18n.core("server_control_private_draft_cleanup_delete_summary_prefix")
                + ": "
                + deletedDrafts.getSummary();
    }

    private static final String getSummary(PrivateDraftCollectionStats stats) {
        // For example, count 5 with one owner uses the single-owner text with the bold count.
        // Count 5 with 3 owners uses the multiple-owner text with both the count and the owner
        // count in bold.
        return switch (stats.getCount()) {
            case 0 -> i18n.core("server_control_private_draft_cleanup_count_summary_none");
            case 1 -> i18n.core("server_control_private_draft_cleanup_count_summary_one");
            default -> stats.getUniqueUserCount() == 1
                    ? i18n.core("server_control_private_draft_cleanup_count_summary_multiple_single_owner", new String[] { "<strong>" + stats.getFormattedCount() + "</strong>" })
                    : i18n.core("server_control_private_draft_cleanup_count_summary_multiple_multiple_owner", "<strong>" + stats.getFormattedCount() + "</strong>", "<strong>" + stats.getFormattedUniqueUserCount() + "</strong>");
        };
    }

    /**
     * The summary is built in toString, so the statistics load only when the template renders this
     * value. Each rendering rebuilds the text from the wrapper's cached statistics.
     */
    private static final Object getSummaryDeferred(PrivateDraftCollectionStats stats) {
        return new Object() {
            @Override
            public final String toString() {
                return getSummary(stats);
            }
        };
    }

    private static final void setDraftStats(Scope scope, PrivateDraftCollectionStats basicDraftStats) {
        // asGetProperty is passed as a method reference rather than called here, so publishing the
        // variable does not trigger a load.
        scope.setVariable("draftStats", DynamicForwardingGetProperty.wrap(basicDraftStats::asGetProperty));
        scope.setVariable("draftStatsSummary", getSummaryDeferred(basicDraftStats));
    }

    public PrivateDraftsCleanupButton(Configuration config) {
        super(config);
    }

    @Override
    public final boolean modifyScope(Scope scope) {
        // The admin check comes before the base scope setup, so non-admins get false without any
        // base work.
        if (!scope.getContext().getSecurityManager().checkServerAdminQ()) {
            return false;
        }

        if (!super.modifyScope(scope)) {
            return false;
        }

        {
            // Stats are loaded on first use; they provide the current count and the summary.

            setDraftStats(scope, getStatsOnDemand(scope));
        }

        {
            // When deleted draft stats are present in the scope, expose them along with the deletion summary.

            PrivateDraftCollectionStats deletedDraftStats = scope.getVariable("__deleted_drafts_stats",
                    PrivateDraftCollectionStats.class);

            // These variables are set only when an earlier cleanup left its statistics in the
            // scope.
            if (deletedDraftStats != null) {
                scope.setVariable("deletedDrafts", deletedDraftStats.asGetProperty());
                scope.setVariable("confirmationHtml", getDeletedDraftsSummary(deletedDraftStats));
            }
        }

        {
            // When a deletion error is present in the scope, expose it as the error message.

            String deletedDraftsError = scope.getVariable("__deleted_drafts_error", String.class);

            // A deletion error replaces any "error" value already in the scope at this point.
            if (deletedDraftsError != null) {
                scope.setVariable("error", deletedDraftsError);
            }
        }

        return true;
    }

    /**
     * A new wrapper is made for each modifyScope call, so cached statistics are shared only within
     * one scope.
     */
    private final PrivateDraftCollectionStats getStatsOnDemand(Scope scope) {
        return new OnDemandPrivateDraftCollectionStats(scope);
    }
}
