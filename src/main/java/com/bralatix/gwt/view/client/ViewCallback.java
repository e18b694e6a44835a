package com.bralatix.gwt.view.client;

import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

/**
 * Hooks around the render of a view request. The boolean returns decide whether default handling
 * continues.
 */
public interface ViewCallback {

  /**
   * Called with the ViewData before rendered into the DOM.
   * Use this as an opportunity to pull out data from the renderer.
   * Return false if your rendering hijacked the pipeline and continue
   * rendering will cause problems, e.g. windows popped up. In general,
   * returning 'true' is what you want.
   */
  public boolean beforeRender(ViewRequest req, ViewData data);
  
  /**
   * Called with the ViewData after rendered into the DOM.
   * Use this as an opportunity to do stuff in the document, like register
   * for events, show dialogs, that type of stuff.
   */
  public void afterRender(ViewRequest req, ViewData data);
  
  /**
   * On failure.
   * Return 'false' if the failure means you can't proceed.
   * If you return TRUE, make sure to do something to still give the user
   * a meaningful response.  This is especially true on POST requests,
   * where you don't do anything on 'beforeRender' and end up doing everything
   * yourself on failure (from the viewdata).
   */
  public boolean onFailure(ViewRequest req, Throwable caught);

}
