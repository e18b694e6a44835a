/*
 * Creates a fresh FormEditor on each render and fills it from the view's property map.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.view.client.controls.FormEditor;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public class FormRenderer extends ViewRenderer<FormEditor> {
  public FormRenderer() {
  }

  public FormEditor render(ViewRequest request,
                         ViewData view,
                         Panel container)
  {
    FormEditor fm = new FormEditor();
    // The second argument is null, so only the view's properties feed the editor.
    fm.render(view.getProperties(), null);
    return fm;
  }
}
