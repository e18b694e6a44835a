/*
 * Front page header that prints no section locator and supplies HOME_NAME, the first locator label
 * printed by the other news headers.
 */
package com.bralatix.template.news;

import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;

@Deprecated
public class NewsHomeHeader extends NewsHeader {
  public static final String HOME_NAME = "Front Page";
  public NewsHomeHeader (ViewAssembly assembly){
    super(assembly);
  }
  @Override
  public void printSectionLocator() throws IOException {
  }
}
