/*
 * Header for the advanced search page. Its section locator leads from the front page name to
 * Advanced Search.
 */
package com.bralatix.template.news;

import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.template.modern.SectionLocator;

import java.io.IOException;

@Deprecated
public class NewsSearchHeader extends NewsHeader {

  public NewsSearchHeader (ViewAssembly assembly){
    super(assembly);
  }


  @Override
  public void printSectionLocator() throws IOException {
    SectionLocator.print(out, NewsHomeHeader.HOME_NAME, false, null, "Advanced Search", urlgen);
  }

}
