/*
 * Writes the JSON data of each tab of the current view, in array order, by handing the same scope
 * and writer to every tab in turn.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.view.Tab;
import com.bralatix.sdk.view.TractionView;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Prints the JSON data of each of the current view's tabs.
 */
public final class ViewTabsJSON extends Tag {
    public ViewTabsJSON(Configuration config) {
        super(config);
    }


  public final void eval(Scope scope, PrintWriter out) throws IOException {
    TractionView view = scope.getContext().getTractionView();
    // A missing view or a null tab array ends evaluation with nothing written.
    if (view == null) return;
    Tab[] tabsForView = view.getTabs();
    if (tabsForView == null) return;

    for (Tab tab : tabsForView) {
      tab.evalJSONData(scope, out);
    }
  }

}
