package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

/**
 * Defers rendering of a view until the deferred phase.
 */
public class DeferredRenderer extends ViewRenderer {

  @Override
  public Widget render(ViewRequest request,
                       ViewData view,
                       Panel container)
  {
    // Defer handling until the end of rendering.

    ViewEngine.addDeferredView(request, view);

    return null;
  }

}
