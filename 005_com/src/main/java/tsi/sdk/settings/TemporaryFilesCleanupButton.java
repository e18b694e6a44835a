/*
 * Prepares the scope of a settings page that cleans up temporary files, and does so only for
 * server admins. It publishes the referenced and unreferenced file statistics and their translated
 * summaries as deferred values, so the engine loads the statistics only when the page reads one of
 * them. A private wrapper caches the first successful load, and a failed load writes to the
 * scope's "error" variable. If a deletion result is present in the scope, it becomes a property
 * plus an HTML confirmation.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.file.FileCollectionStats;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.DynamicForwardingGetProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.settings.Button;

import core.traction.Engine;
import core.traction.journal.file.TemporaryFilesStats;

import java.io.IOException;
import java.util.function.Supplier;

/**
 * Button page runner that cleans up unreferenced temporary files.
 */
public final class TemporaryFilesCleanupButton extends Button {

  /**
   * Keeps the scope so that a failed load can report its message into the page's "error" variable;
   * the first getter call starts the load.
   */
  private static final class OnDemandTemporaryFilesStats implements TemporaryFilesStats {

    private final Scope scope;
    /**
     * Stays null until a load succeeds; after that the same value serves every later getter call.
     */
    private TemporaryFilesStats stats;

    private OnDemandTemporaryFilesStats(Scope scope) {
      this.scope = scope;
    }

    public final FileCollectionStats getReferenced() {
      TemporaryFilesStats loaded = delegate();
      return loaded == null ? null : loaded.getReferenced();
    }

    public final FileCollectionStats getUnreferenced() {
      TemporaryFilesStats loaded = delegate();
      return loaded == null ? null : loaded.getUnreferenced();
    }

    /**
     * A failed load leaves stats null, so the next call retries. Meanwhile the getters return
     * null.
     */
    private final TemporaryFilesStats delegate() {
      if (stats == null) {
        stats = tryToLoadStats();
      }

      return stats;
    }

    private final TemporaryFilesStats tryToLoadStats() {
      try {
        return Engine.files.getTemporaryFilesStats(scope.getContext());
      } catch (IOException e) {
        Debug.logError(e, "Failed to load temporary file statistics");
        // The message reaches the page through the same "error" variable that modifyScope may also
        // set from a deletion error.
        scope.setVariable("error", "Failed to load temporary file statistics: " + e.getMessage());
        return null;
      }
    }
  }

  /**
   * @param referencedStats Statistics of the referenced temporary files.
   * @return Translated summary string for referenced temporary files.
   */
  public static final String getReferencedSummary(FileCollectionStats referencedStats) {
    return getSummary(referencedStats,
      "server_control_tempfile_cleanup_referenced_summary_none",
      "server_control_tempfile_cleanup_referenced_summary_one",
      "server_control_tempfile_cleanup_referenced_summary_multiple");

  }

  /**
   * @param referencedStats Supplies the statistics when the summary is rendered.
   */
  public static final Object getReferencedSummaryDeferred(
    Supplier<? extends FileCollectionStats> referencedStats) {

    // The work is deferred to toString, so the supplier, and with it the statistics load, runs
    // only when the value is rendered as text, and again on each rendering.
    return new Object() {
      @Override
      public final String toString() {
        return getReferencedSummary(referencedStats.get());
      }
    };
  }

  /**
   * @param unreferencedStats Statistics of the unreferenced temporary files.
   * @return Translated summary string for unreferenced temporary files.
   */
  public static final String getUnreferencedSummary(FileCollectionStats unreferencedStats) {
    return getSummary(unreferencedStats,
      "server_control_tempfile_cleanup_unreferenced_summary_none",
      "server_control_tempfile_cleanup_unreferenced_summary_one",
      "server_control_tempfile_cleanup_unreferenced_summary_multiple");
  }

  /**
   * @param unreferencedStats Supplies the statistics when the summary is rendered.
   */
  public static final Object getUnreferencedSummaryDeferred(
    Supplier<? extends FileCollectionStats> unreferencedStats) {

    return new Object() {
      @Override
      public final String toString() {
        return getUnreferencedSummary(unreferencedStats.get());
      }
    };
  }

  private static final String getSummary(FileCollectionStats stats,
    String coreResourceNameNone, String coreResourceNameOne, String coreResourceNameMulti) {

    // Null statistics, such as from a failed load, render as an empty summary instead of a
    // message.
    if (stats == null) {
      return "";
    }
    // The count picks the resource: 0 files uses the none key with no arguments, 1 file passes
    // only the size, and 5 files passes the count and the size, each wrapped in strong tags.
    switch (stats.getFileCount()) {
      case 0: {
        return i18n.core(coreResourceNameNone);
      }

      case 1: {
        return i18n.core(coreResourceNameOne, new String[]{stats.getSizeSummary()});
      }

      default: {
        return i18n.core(coreResourceNameMulti, new String[]{
          "<strong>" + stats.getFormattedFileCount() + "</strong>",
          "<strong>" + stats.getSizeSummary() + "</strong>",
        });
      }
    }
  }

  /**
   * @param stats Supplies the statistics when a property is read; null (a failed load) reads as
   * no properties.
   */
  private static final GetProperty getStatsDeferred(Supplier<? extends FileCollectionStats> stats) {
    return DynamicForwardingGetProperty.wrap(() -> {
      FileCollectionStats loaded = stats.get();
      // A null result from a failed load is passed on as null, which the method's own comment
      // describes as reading as no properties.
      return loaded == null ? null : loaded.asGetProperty();
    });
  }

  private static final void setTempFileStats(Scope scope, TemporaryFilesStats tempFileStats) {
    // All four variables read from the same stats object, so a single load serves both lists and
    // both summaries.
    scope.setVariable("referencedTempFiles", getStatsDeferred(tempFileStats::getReferenced));
    scope.setVariable("unreferencedTempFiles", getStatsDeferred(tempFileStats::getUnreferenced));
    scope.setVariable("referencedTempFilesSummary", getReferencedSummaryDeferred(tempFileStats::getReferenced));
    scope.setVariable("unreferencedTempFilesSummary", getUnreferencedSummaryDeferred(tempFileStats::getUnreferenced));
  }

  private static final String getDeletedTemporaryFilesSummary(
    FileCollectionStats deletedTempFiles) {

    // There is no zero or null case here; a count of 0 takes the multiple branch, and the caller
    // only passes non-null stats.
    if (deletedTempFiles.getFileCount() == 1) {
      return i18n.core("server_control_tempfile_cleanup_unreferenced_delete_summary_one", new String[]{
        "<strong>" + deletedTempFiles.getSizeSummary() + "</strong>",
      });
    } else {
      return i18n.core("server_control_tempfile_cleanup_unreferenced_delete_summary_multiple", new String[]{
        "<strong>" + deletedTempFiles.getFormattedFileCount() + "</strong>",
        "<strong>" + deletedTempFiles.getSizeSummary() + "</strong>",
      });
    }
  }

  public final boolean modifyScope(Scope scope) {
    // Non-admins get false before super runs, so nothing is added to the scope.
    if (!scope.getContext().getSecurityManager().checkServerAdminQ()) {
			return false;
		}

    if (!super.modifyScope(scope)) {
      return false;
    }

    // Nothing is loaded at this point; the wrapper loads only when one of the published values is
    // read.
    setTempFileStats(scope, getStatsOnDemand(scope));

    FileCollectionStats deletedTempFiles = scope.getVariable("__deleted_temp_files_stats", FileCollectionStats.class);
    if (deletedTempFiles != null) {
      scope.setVariable("deletedTempFiles", deletedTempFiles.asGetProperty());
      scope.setVariable("confirmationHtml", getDeletedTemporaryFilesSummary(deletedTempFiles));
    }

    // Reads the same key as a String, and any string found there is shown as the page error.
    String deletedTempFilesError = scope.getVariable("__deleted_temp_files_stats", String.class);
    if (deletedTempFilesError != null) {
      scope.setVariable("error", deletedTempFilesError);
    }

    return true;
  }

  private final TemporaryFilesStats getStatsOnDemand(Scope scope) {
    // A new wrapper is made per call, so its cached statistics belong only to this scope's
    // published values.
    return new OnDemandTemporaryFilesStats(scope);
  }
}
