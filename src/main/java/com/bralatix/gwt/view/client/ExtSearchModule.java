/*
 * ViewModule that supplies the "Facets" renderer. On a request for a name it does not yet hold, it
 * registers the renderer in the ViewRegistry and then looks the name up again.
 */
package com.bralatix.gwt.view.client;

import com.bralatix.gwt.view.client.extsearch.FacetsRenderer;
import com.bralatix.gwt.view.client.render.RenderReadyCallback;

public class ExtSearchModule extends ViewModule {

  public void getNew(String name, ViewRegistry views,
      RenderReadyCallback callback) {
    
    // register the renderers, then return the requested one
    initialize(views);
    // The callback runs only if the registry now holds name, and the boolean result is dropped.
    getExisting(name, views, callback);
  }

  public void initialize(ViewRegistry views) {
    views.register("Facets", new FacetsRenderer());
  }

  public boolean isPermanent(String name) {
    return false;
  }

  public boolean isPersistent(String name) {
    return true;
  }

}
