package com.bralatix.gwt.view.client;

import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

/**
 * Disables the loading indicator when created and enables it again
 * once the view is about to render or the request fails.
 */
public class DisableLoadingCallback implements ViewCallback {

  /**
   * Turning loading off in the constructor means the callback must be created just before its
   * request. A callback that is never used leaves loading turned off.
   */
  public DisableLoadingCallback() {
    ViewEngine.components.setLoadingEnabled(false);
  }    

  public boolean beforeRender(ViewRequest req, ViewData data) {
    // Turns loading back on before rendering so that later requests show the indicator again.
    ViewEngine.components.setLoadingEnabled(true);
    return true;
  }
  
  public void afterRender(ViewRequest req, ViewData data) {
    // no-op
  }

  public boolean onFailure(ViewRequest req, Throwable caught) {
    ViewEngine.components.setLoadingEnabled(true);
    return true;
  }

}
