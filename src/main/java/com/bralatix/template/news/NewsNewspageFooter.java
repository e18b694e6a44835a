package com.bralatix.template.news;

import com.bralatix.sdk.view.ViewAssembly;

@Deprecated
public class NewsNewspageFooter extends NewsFooter {
  public NewsNewspageFooter (ViewAssembly assembly){
    super(assembly);
  }

  /**
   * Print the portlet of commands in the right column.
   */
  @Override
  public boolean printRightColumnOptions() {
    return(false);
  }
  /**
   * Show the "Collect This News Page" Command?
   */
  @Override
  public boolean showCollectNewspageOption() {
    return(false);
  }

  @Override
  public String minMaxPageType() {
    // Makes min/max entry counts come from the newspage ("np") settings.
    return("np");
  }

  @Override
  public boolean isNewsage() {
    return(true);
  }
}
