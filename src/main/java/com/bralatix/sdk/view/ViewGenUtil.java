package com.bralatix.sdk.view;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;

import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.SequencedSet;

/**
 * Provides utility methods for use in view generation.
 *
 * <p>
 * This class is geared for use cases common across more than one view.
 */
public abstract class ViewGenUtil {

  public abstract DateFormat getDateFormat();

  public abstract DateFormat getTimeFormat();

  /**
   * Writes a set of &lt;link&gt; tags to load the stylesheets used by a view.
   */
  public abstract void writeStylesheets(PrintWriter out);

  /**
   * Writes a set of &lt;link&gt; tags to load the stylesheets used by a view that uses the modal dialog styling.
   */
  public abstract void writeDialogStylesheets(PrintWriter out);

  /**
   * Writes a set of &lt;link&gt; tags to load legacy stylesheets used by a view, with no
   * <code>mode</code> given.
   *
   * @deprecated Switch views to use {@link #writeStylesheets(PrintWriter)}.
   */
  @Deprecated public void writeOldStylesheetLinks(PrintWriter out) {
    writeOldStylesheetLinks(out, null);
  }

  /**
   * @deprecated Switch views to use {@link #writeStylesheets(PrintWriter)}.
   */
  @Deprecated public abstract void writeOldStylesheetLinks(PrintWriter out,
      IncludeManager.Mode mode);

  // ==== sidebar handling ====
  public TractionId getSidebarEntryId(Context context, CJournalRequest jreq) {
    TractionId sidebarEntryId;
    SequencedSet<? extends Project> projects = jreq.getProjects();
    // The sidebar source depends on how many projects the request spans. With no projects there is
    // no sidebar. With one project, that project's own settings are used.
    switch (projects.size()) {
      case 0:
        sidebarEntryId = null;
        break;
      case 1:
        sidebarEntryId = projects.getFirst().getSettings().getSidebarEntryId(context);
        break;
      default:
        // several projects use the journal's default project settings
        sidebarEntryId = context.getJournal().getJournalProperties().getDefaultProjectSettings()
            .getSidebarEntryId(context);
        break;
    }

    return sidebarEntryId;
  }

  public abstract void checkLicensePermitsWrite();

  public abstract boolean isValidReturnToUrl(String returnTo);
}
