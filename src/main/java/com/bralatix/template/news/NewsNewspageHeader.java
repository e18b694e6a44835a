/*
 * Header for a project's news page. Its locator runs from the front page name to the request's
 * project name, and its section menu highlights that project.
 */
package com.bralatix.template.news;

import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.template.modern.SectionLocator;

import java.io.IOException;

@Deprecated
public class NewsNewspageHeader extends NewsHeader {
  public NewsNewspageHeader (ViewAssembly assembly){
    super(assembly);
  }

  @Override
  public void printSectionLocator() throws IOException {
    SectionLocator.print(out, NewsHomeHeader.HOME_NAME, false, null, jreq.getProject().getName(), urlgen);
  }

  /**
   * for highlighting selected section in section menu like:
   *   <p>SecName | SecName | SecName</p>
   */
  @Override
  public String getSelectedSection () {
    // Only a single-project request names a section to highlight. Any other request returns null.
    if (jreq.isSingleProject())
      return jreq.getOnlyProject().getName();
    return null;
  }

}
