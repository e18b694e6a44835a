package com.bralatix.template.news;

import com.bralatix.sdk.view.ViewAssembly;

@Deprecated
public class NewsHomeFooter extends NewsFooter {

  public NewsHomeFooter (ViewAssembly assembly){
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
  public int recentEntriesProjectsMode () {
    // Mode 3 is passed unchanged to the recent entries portlet; its meaning is set by the caller.
    return(3);
  }

  @Override
  public String minMaxPageType() {
    // Makes min/max entry counts come from the front page ("fp") settings.
    return("fp");
  }

  @Override
  public boolean isNewsage() {
    return(true);
  }
}
