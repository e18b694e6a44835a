package com.bralatix.gwt.view.client;

import com.bralatix.gwt.view.client.render.RenderReadyCallback;
import com.bralatix.gwt.view.client.render.ViewRenderer;

/**
 * Class representing a piece of the javascript application, with all
 * the renderers it needs and everything else it needs to take care of the
 * API.  We'll register these with the ViewRegistry so it can take care of
 * standard views.
 * 
 */
public abstract class ViewModule {

  /**
   * Check to see if this 'name' exists in the module, and if to call
   * the callback immediately.  Won't call getNew (below), so just returns
   * false if doesn't exist.
   */
  public boolean getExisting(String name, ViewRegistry views, RenderReadyCallback callback) {

    // Looks only in the registry; this never triggers a download.
    ViewRenderer exist = views.get(name);
    
    // A null callback is allowed and is simply skipped.
    if (exist != null && callback != null) {
      callback.onRenderReady(exist);
    }
    
    return (exist != null);
  }
  
  /**
   * Gets a renderer for a particular view.  The ViewModule implementation
   * can gather it from anywhere (e.g. a local cache, a persistence store,
   * or from the server.  The implementing method will call 'callback' to
   * provide the ViewRenderer to the system once it's downloaded.
   * 
   * If the new renderer can't be found/downloaded, the callback will NOT be called!
   */
  public void getRenderer(String name, ViewRegistry views, RenderReadyCallback callback) {
    // Registry hits are answered immediately. Misses go to getNew, which may never call the
    // callback.
    if (!getExisting(name, views, callback)) {
      // get new one && call callback!
      getNew(name, views, callback);
    }
  }

  /**
   * Supply a new renderer with this name.
   */
  public abstract void getNew(String name, ViewRegistry views, RenderReadyCallback callback);
  
  /**
   * If the renderer is PERMANENT for the session, then we'll keep in memory
   * after first download.  If it's not, we'll eventually drop it.  For instance, 
   * MOST of the 'docs' and 'communities' should be in memory.  If they're
   * way out of the focus region, though, they should be dropped to raw html
   * with some metadata.
   */
  public abstract boolean isPermanent(String name);
  
  /**
   * Permanent means once downloaded, keep around, but for persistent
   * modules, we'll download once a session, versus downloading once at page
   * load and keeping until we reload.
   */
  public abstract boolean isPersistent(String name);
  
}
