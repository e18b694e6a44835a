/*
 * Header for the Headlines section. Its locator shows the front page name followed by Headlines,
 * and its section menu highlights the same Headlines entry.
 */
package com.bralatix.template.news;

import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.template.modern.SectionLocator;

import java.io.IOException;

@Deprecated
public class NewsHeadlinesHeader extends NewsHeader {
  public NewsHeadlinesHeader (ViewAssembly assembly){
    super(assembly);
  }
  @Override
  public void printSectionLocator() throws IOException {
    SectionLocator.print(out, NewsHomeHeader.HOME_NAME, false, null, "Headlines", urlgen);
  }

  /**
   * for highlighting selected section in section menu like:
   *   <p>SecName | SecName | SecName</p>
   */
  @Override
  public String getSelectedSection () {
    return ("Headlines");
  }

}
