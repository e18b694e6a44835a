package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * Generates a list of links to help the user navigate back to higher levels of the hierarchy (typically the Front Page) of a model.
 * There are three parts to the Locator, a <i>Start Page</i> link, a <i>Front Page</i> link and a list of <i>Project</i> links. The
 * <i>Start Page</i> link is a link to the traction entry point. The <i>Front Page</i> link links to the first page of the journal (or
 * that portion of the journal visible to the current user). The <i>Project</i> link lists all the projects selected, or the word "All
 * Projects."
 *
 * <blockquote><b>Attributes</b>
 * <table border="3" width="100%">
 * <thead>
 * <tr>
 * <td>Name</td>
 * <td>Description</td>
 * <td>Optional</td>
 * </tr>
 * </thead>
 * <tbody>
 * <tr>
 * <td>"spacer"</td>
 * <td>the value is a string, defaults to " &gt; ".</td>
 * <td>yes</td>
 * </tr>
 * <tr>
 * <td>"locator.startpage.name"</td>
 * <td>The name of the <i>Start Page</i> link, defaults to "Start Page".</td>
 * <td>yes</td>
 * </tr>
 * <tr>
 * <td>"locator.frontpage.name"</td>
 * <td>The name of the <i>Front Page</i> link. Defaults to the journal's front page name.</td>
 * <td>yes</td>
 * </tr>
 * <tr>
 * <td>"linkclass"</td>
 * <td>If set, all links will get this as their class attribute useful if CSS styles are employed.</td>
 * <td>yes</td>
 * </tr>
 * </tbody>
 * </table>
 * </blockquote>
 */
public class Locator extends Tag {
    public Locator(Configuration config) {
        super(config);
    }

  private static final String SPACER = "spacer";
  private static final String FRONTPAGENAME = "locator.frontpage.name";
  private static final String STARTPAGENAME = "locator.startpage.name";
  private static final String LINKCLASS = "linkclass";
  private static final String HOMEALONE = "locator.frontpage";
  /**
   * If the locator.useentryprojects property is true, the Locator uses the project(s) of the requested entries instead of the
   * project(s) of the current journal request. If no entries were requested, the current journal request is used.
   */
  private static final String USE_ENTRY_PROJECTS = "locator.useentryprojects";

  /**
   * Used to select which part of the Locator get generated.
   */
  private static final String ATTR_PARTS = "parts";

  private static final int MAX_PROJECT_LIST_LEN = 60;
  private static final int LEEWAY = 5;

  @Override
  public void eval(Scope scope, PrintWriter out) throws IOException {
    TractionUrlGenerator urlgen = scope.getCurrentUrlGenerator();
    Context context = scope.getContext();
    CJournalRequest jreq = context.getTractionView().getMainJournalRequest();

    // Each letter selects a part: A start links, B projects, C section title; any other letters
    // are ignored.
    String parts = getAttributeValue(ATTR_PARTS, scope, "ABC");
    boolean showStartLinks = parts.indexOf('A') >= 0;
    boolean showProjects = parts.indexOf('B') >= 0;
    boolean showTitle = parts.indexOf('C') >= 0;

    String spacer = getAttributeValue(SPACER, scope);
    if (spacer == null) {
      spacer = " > ";
    }

    Configuration config = context.getViewAssembly().getConfiguration();
    boolean homeAlone = SimpleProperties.loadBoolean(config, HOMEALONE, /* default= */false);

    String linkClass = getAttributeValue(LINKCLASS, scope);
    if (linkClass == null) {
      linkClass = "";
    } else {
      // Surrounding spaces keep the attribute separate whether or not "<a" already has a trailing
      // space.
      linkClass = " class=\"" + linkClass + "\" ";
    }

    if (showStartLinks) {
      String startName = getAttributeValue(STARTPAGENAME, scope);
      if (startName == null) {
        startName = "Start Page";
      }

      String startpage = scope.getCurrentUser().getUserPreferences().getStartPage();
      // The Start Page link appears only when the user's start page is set and is not the front
      // page.
      if (startpage != null && startpage.trim().length() > 0 && !startpage.equals("frontpage")) {
        out.print("<a " + linkClass + " href=\"/traction\">" + startName + "</a> | ");
      }

      String homeName = getAttributeValue(FRONTPAGENAME, scope);
      if (homeName == null) {
        homeName = context.getJournal().getJournalProperties().getFrontpageName();
      }

      out.print("<a");
      out.print(linkClass);
      out.print(" href=\"" + urlgen.home() + "\">" + homeName + "</a>");
    }

    // With locator.frontpage true, output stops after the start links, even when no start links
    // were shown.
    if (homeAlone) {
      return;
    }

    if (showStartLinks && showProjects) {
      out.print(spacer);
    }

    if (showProjects) {
      boolean printAllProjects = false;
      Project[] projects = null;
      // Projects come from the requested entries, deduplicated in first-seen order, only when this
      // property is true and entries exist.
      if (NativeTypeConversion.string2boolean(config.getProperty(USE_ENTRY_PROJECTS), /* assume= */false)) {
        TractionId[] entries = context.getUrl().getEntries();
        if (entries != null && entries.length != 0) {
          ArrayList<Project> projlist = new ArrayList<Project>();
          for (int i = 0; i < entries.length; i++) {
            Project p = entries[i].getProject();
            if (!projlist.contains(p)) {
              projlist.add(p);
            }
          }
          int sz = projlist.size();
          if (sz != 0) {
            printAllProjects = false;
            projects = projlist.toArray(new Project[sz]);
          }
        }
      }
      // Fallback to the journal request when entry projects are disabled or no entries were
      // requested.
      if (projects == null) {
        printAllProjects = jreq.includesAllProjects();
        if (!printAllProjects) {
          projects = jreq.getProjects();
        }
      }
      if (printAllProjects) {
        out.print("<a " + linkClass + " href=\"" + urlgen.home() + "\">" + i18n.core("All_Projects") + "</a>");
      } else if (projects != null && projects.length > 0) {
        String cur = projects[0].getDisplayName();
        int len = cur.length();
        // Projects the user cannot read are shown as plain text instead of a link.
        if (context.getSecurityManager().checkPermissionQ(projects[0], Permission.READ)) {
          out.print("<a " + linkClass + " href=\"" + urlgen.view("np", projects[0]) + "\">" + cur + "</a>");
        } else {
          out.print(cur);
        }
        for (int i = 1; i < projects.length; i++) {
          cur = projects[i].getDisplayName();
          // fit returns -1 once the list would grow too long; the remaining projects collapse to
          // "...".
          len = fit(len, cur.length());
          if (len == -1) {
            out.print("...");
            break;
          }
          if (context.getSecurityManager().checkPermissionQ(projects[i], Permission.READ)) {
            out.print(", <a " + linkClass + " href=\"" + urlgen.view("np", projects[i]) + "\">" + cur + "</a>");
          } else {
            out.print(", " + cur);
          }
        }
      }
    }

    if (showTitle) {
      String title = context.getViewAssembly().getTitles().getSectionTitle();
      if (title != null) {
        // The spacer only separates the title from a part that was printed before it.
        if (showStartLinks || showProjects) {
          out.print(spacer);
        }
        out.print(title);
      }
    }

  }

  /**
   * Returns the new total length, or -1 if adding cur overflows the budget of 60 characters; -1 is
   * sticky. A small overrun is allowed when len is under 55 and the total stays under 65: 50+12=62
   * passes, 56+5=61 fails, and 50+15=65 fails.
   */
  public final static int fit(final int len, final int cur) {
    if (len == -1) {
      return -1;
    }
    final int after = len + cur;
    if (after > MAX_PROJECT_LIST_LEN) {
      return (len < MAX_PROJECT_LIST_LEN - LEEWAY && after < MAX_PROJECT_LIST_LEN + LEEWAY) ? after : -1;
    }
    return after;
  }
}
