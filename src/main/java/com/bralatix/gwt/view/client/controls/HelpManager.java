/*
 * Constructing an instance registers a handler on the global event bus for help-region clicks, and
 * each click opens a message box built from the clicked region's title, style class and message.
 */
package com.bralatix.gwt.view.client.controls;

import com.bralatix.gwt.dialogs.client.ui.TractionMessageBox;
import com.bralatix.gwt.regions.client.HelpRegion;
import com.bralatix.gwt.regions.client.event.ClickRegionEvent;
import com.bralatix.gwt.regions.client.event.ClickRegionHandler;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.i18n;

public class HelpManager {
  public HelpManager() {
    HelpHandler handler = new HelpHandler();
    Global.events.addHandler(HelpRegion.events.CLICK,handler);
  }

  private class HelpHandler implements ClickRegionHandler<HelpRegion> {
    @Override
    public void onClick(ClickRegionEvent<HelpRegion> event) {
      HelpRegion region = event.getRegion();
      String title = region.getTitle();      
      if (title == null)
    	  title = i18n.core.Help();
      String className = region.getClassName();
      if (className == null)
    	  className = "help-box";
      String message = region.getMessage();
      // A region without a message opens nothing, while a missing title or class falls back to the
      // localized Help text or to help-box.
      if (message != null) {
        TractionMessageBox.create(true)
          .title(title)
          .msg(message)
          .okButton()
          .styleName(className)
          .esc(0)
          .enter(0)
          .show();
      }
    }
  };  
}
