/*
 * Fills the scope for a button, shown only to server admins, that reports and deletes private
 * drafts. It sets the current draft statistics, a summary message, and any deletion results or
 * deletion error already stored in the scope. The statistics come from a wrapper that asks the
 * journal's private draft manager for them on first read. The summary is a deferred object, so
 * setting these variables does not itself load anything.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.file.FileCollectionStats;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.DynamicForwardingGetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.settings.Button;

import core.traction.Engine;
import core.traction.journal.draft.PrivateDraftCollectionStats;

import java.io.IOException;

/**
 * Allows a server admin to delete private drafts.
 *
 */
public final class PrivateDraftsCleanupButton
  extends Button
{
  /**
   * Stands in for the real statistics and loads them only when a count or the attachment figures
   * are read; it keeps the scope so a failed load can be reported there.
   */
  private static final class OnDemandPrivateDraftCollectionStats
  implements PrivateDraftCollectionStats
  {
    private final Scope scope;
    private PrivateDraftCollectionStats stats;

    private OnDemandPrivateDraftCollectionStats(final Scope scope)
    {
      this.scope = scope;
    }

    @Override
    public final int getCount()
    {
      final PrivateDraftCollectionStats loaded = delegate();
      // With no loaded statistics the count reads as zero, which makes getSummary pick the "none"
      // message.
      return loaded == null ? 0 : loaded.getCount();
    }

    @Override
    public final int getUniqueUserCount()
    {
      final PrivateDraftCollectionStats loaded = delegate();
      return loaded == null ? 0 : loaded.getUniqueUserCount();
    }

    @Override
    public final FileCollectionStats getTemporaryAttachments()
    {
      final PrivateDraftCollectionStats loaded = delegate();
      return loaded == null ? null : loaded.getTemporaryAttachments();
    }

    private final PrivateDraftCollectionStats delegate()
    {
      // A failed load stays null and is retried on the next call; the callers then fall back
      // to empty values.
      if (stats == null)
        stats = tryToLoadStats();
      return stats;
    }

    private final PrivateDraftCollectionStats tryToLoadStats()
    {
      try
      {
        // A successful result is cached in stats by delegate, so later reads reuse it.
        return Engine.journal.privateDraftManager().getStats(false);
      }
      catch (final IOException | RuntimeException e)
      {
        Debug.logError(e, "Failed to load private draft statistics");
        // This writes the same "error" variable that modifyScope sets from a deletion error.
        scope.setVariable("error", "Failed to load private draft statistics: " + e.getMessage());
        return null;
      }
    }
  }

  /**
   * A count of zero gives the fixed "none" text; otherwise the result is the localized prefix, a
   * colon and a space, then the stats' own summary.
   */
  private static final String getDeletedDraftsSummary(final PrivateDraftCollectionStats deletedDrafts) 
  {
    if (deletedDrafts.getCount() == 0)
      return i18n.core("server_control_private_draft_cleanup_delete_summary_none");
    else
      return
       i18n.core("server_control_private_draft_cleanup_delete_summary_prefix") + ": " +
       deletedDrafts.getSummary();
  }

  /**
   * Example: 3 drafts from 1 owner give the single-owner message with the bold formatted count; 5
   * drafts from 2 owners give the multiple-owner message with both figures in bold.
   */
  private static final String getSummary(final PrivateDraftCollectionStats stats) 
  {
    switch (stats.getCount())
    {
      case 0:
        return i18n.core("server_control_private_draft_cleanup_count_summary_none");

      case 1:
        return i18n.core("server_control_private_draft_cleanup_count_summary_one");

      default:
        if (stats.getUniqueUserCount() == 1)
          return i18n.core(
           "server_control_private_draft_cleanup_count_summary_multiple_single_owner",
            new String[] {"<strong>" + stats.getFormattedCount() + "</strong>"});
        else
          return i18n.core(
          "server_control_private_draft_cleanup_count_summary_multiple_multiple_owner",
          new String[] {"<strong>" + stats.getFormattedCount() + "</strong>",
          "<strong>" + stats.getFormattedUniqueUserCount() + "</strong>"});
    }
  }

  /**
   * The statistics are read, and so loaded, only when the returned object is turned into text.
   */
  private static final Object getSummaryDeferred(final PrivateDraftCollectionStats stats)
  {
    return new Object()
    {
      @Override
      public final String toString()
      {
        return getSummary(stats);
      }
    };
  }

  private static final void setDraftStats(
   final Scope scope, final PrivateDraftCollectionStats basicDraftStats)
  {
    // Passes a method reference to asGetProperty rather than calling it here, so no load is forced
    // at this point.
    scope.setVariable(
     "draftStats",
     DynamicForwardingGetProperty.wrap(basicDraftStats::asGetProperty));
    scope.setVariable("draftStatsSummary", getSummaryDeferred(basicDraftStats));
  }

  public final boolean modifyScope(final Scope scope)
  {
    // Non-admins get false before the base button adds anything to the scope.
    if (!scope.getContext().getSecurityManager().checkServerAdminQ())
      return false;
    if (!super.modifyScope(scope))
      return false;
    setDraftStats(scope, getStatsOnDemand(scope));

    // results from successful deletion
    final PrivateDraftCollectionStats deletedDraftStats =
     scope.getVariable("__deleted_drafts_stats", PrivateDraftCollectionStats.class);
    // These are the stats of the drafts that were deleted, not the current ones, and they drive
    // the confirmation text.
    if (deletedDraftStats != null)
    {
      scope.setVariable("deletedDrafts", deletedDraftStats.asGetProperty());
      scope.setVariable("confirmationHtml", getDeletedDraftsSummary(deletedDraftStats));
    }

    // error message from deletion
    final String deletedDraftsError =
      scope.getVariable("__deleted_drafts_error", String.class);
    if (deletedDraftsError != null)
      scope.setVariable("error", deletedDraftsError);

    return true;
  }

  private final PrivateDraftCollectionStats getStatsOnDemand(final Scope scope)
  {
    // A new wrapper is built each time, so every modifyScope starts with statistics that are not
    // yet loaded.
    return new OnDemandPrivateDraftCollectionStats(scope);
  }
}
