package com.bralatix.gwt.view.client;

import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

/**
 * Use this callback if you need to just be notified when a view is loaded
 * either successfully or unsuccessfully.
 * 
 */
public class SimpleViewCallback implements ViewCallback {
  
  public void onSuccessOrFailure(ViewRequest req) {
    // override me
  }
  
  /**
   * Runs on success before rendering, then lets rendering continue.
   */
  public boolean beforeRender(ViewRequest req, ViewData data) {
    onSuccessOrFailure(req);
    return true;
  }

  public void afterRender(ViewRequest req, ViewData data) {
    // no-op
  }

  /**
   * The hook runs on both paths, so it cannot tell success from failure.
   */
  public boolean onFailure(ViewRequest req, Throwable caught) {
    onSuccessOrFailure(req);
    // continue with failure to give user a chance to read the message
    // even though success should just take page content and swap it in
    return true;
  }

}
