/*
 * Wraps another TitleProvider and lets a "title" URL parameter replace its section and page
 * titles; without that parameter, every call delegates to the wrapped provider. For the HTML
 * title, the parameter is prefixed with a label built from the view's main journal request. That
 * label is the localized all-projects text, the single project's display name, or a comma list of
 * project names cut short near MAX_PAGE_TITLE. The page description always comes from the wrapped
 * provider.
 */
package com.bralatix.sdk.view;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.i18n;

import java.util.Iterator;

/**
 * A lightweight decorator that can incrementally improve titles based on url parameters.
 */
public class UrlTitleProvider extends TitleProvider {

  /**
   * This is a character threshold checked after each name is added, so the list can pass it by one
   * name plus ", ...".
   */
  public static final int MAX_PAGE_TITLE = 25;

  // ==========================================================================
  // Fields
  // ==========================================================================

  private final TitleProvider titles;

  // ==========================================================================
  // Constructor
  // ==========================================================================

  public UrlTitleProvider(ViewAssembly assembly, TitleProvider titles) {
    super(assembly);
    this.titles = titles;
  }

  // ==========================================================================
  // Public methods
  // ==========================================================================

  @Override
  public String getHtmlTitle() {
    String ret;

    String title = context.getUrl().getParameter("title");
    if (title != null) {
      CJournalRequest jreq = getMainJournalRequest();

      if (jreq.includesAllProjects()) {
        ret = new StringBuilder(i18n.core("All_Projects")).toString();
      } else if (jreq.isSingleProject()) {
        ret = new StringBuilder(jreq.getOnlyProject().getDisplayName()).toString();
      } else {

        Iterator<? extends Project> it = jreq.getProjects().iterator();
        // This branch relies on the request having at least one project, because it.next() throws
        // on an empty iterator.
        StringBuilder bld = new StringBuilder(it.next().getDisplayName());

        // list project names until the title gets too long, then elide the rest
        while (it.hasNext()) {
          bld.append(", ").append(it.next().getDisplayName());
          // For example, "Marketing, Engineering" (22 characters) continues, then adding ", Sales"
          // makes 29 characters; if "Legal" remains, the result is "Marketing, Engineering, Sales,
          // ...".
          if (bld.length() <= MAX_PAGE_TITLE) {
            continue;
          }
          if (it.hasNext()) {
            bld.append(", ...");
          }
          break;
        }

        ret = bld.toString();
      }

      // With title=Budget and a single project Alpha, the result is "Alpha > Budget".
      ret += " > " + title;
    } else {
      ret = titles.getHtmlTitle();
    }

    return ret;
  }

  @Override
  public String getSectionTitle() {
    String title = context.getUrl().getParameter("title");
    if (title != null) {
      return title;
    } else {
      return titles.getSectionTitle();
    }
  }

  @Override
  public String getPageTitle() {
    // Passing null keeps the override check in one place, and a null entity name goes on to the
    // wrapped provider when no parameter is present.
    return getPageTitle(null);
  }

  @Override
  public String getPageTitle(String entityName) {
    String title = context.getUrl().getParameter("title");
    if (title != null) {
      return title;
    } else {
      return titles.getPageTitle(entityName);
    }
  }

  @Override
  public String getPageDescription(String entityName) {
    return titles.getPageDescription(entityName);
  }
}
