/*
 * Example ViewModule that registers a TestRenderer under "test" on the first request and returns
 * it through the usual lookup. It is marked neither permanent nor persistent.
 */
package com.bralatix.gwt.view.client;

import com.bralatix.gwt.view.client.render.RenderReadyCallback;
import com.bralatix.gwt.view.client.render.TestRenderer;

/**
 * Test module to illustrate.
 * 
 */
public class TestModule extends ViewModule {

  public void getNew(String name, ViewRegistry views,
      RenderReadyCallback callback) {
    
    // register the renderers, then return the requested one
    initialize(views);
    // For any other name the callback is never called, because getExisting calls it only when the
    // registry returns a renderer.
    getExisting(name, views, callback);
  }

  public void initialize(ViewRegistry views) {
    views.register("test", new TestRenderer());
  }

  public boolean isPermanent(String name) {
    return false;
  }

  public boolean isPersistent(String name) {
    return false;
  }

}
