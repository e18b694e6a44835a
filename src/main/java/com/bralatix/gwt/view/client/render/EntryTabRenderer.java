/*
 * Makes a new EntryTab from each view it receives and returns it as the rendered widget, with no
 * other setup.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.view.client.controls.EntryTab;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public final class EntryTabRenderer extends ViewRenderer<EntryTab> {

  public EntryTab render(ViewRequest request,
                         ViewData view,
                         Panel container)
  {
    return new EntryTab(view);
  }

}
