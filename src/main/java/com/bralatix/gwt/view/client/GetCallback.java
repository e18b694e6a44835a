package com.bralatix.gwt.view.client;

import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

/**
 * Puts rendering in the subclass's hands. Returning false from beforeRender stops the default
 * render pipeline.
 */
public abstract class GetCallback implements ViewCallback {

  public abstract void render(ViewRequest req, ViewData data);
  
  public boolean beforeRender(ViewRequest req, ViewData data) {
    render(req, data);
    return false;
  }

  public void afterRender(ViewRequest req, ViewData data) {
    // no-op
  }

  /**
   * Returns true so that failure handling carries on.
   */
  public boolean onFailure(ViewRequest req, Throwable caught) {
    // nothing to do on failure, just let the page be dumb
    return true;
  }

}
