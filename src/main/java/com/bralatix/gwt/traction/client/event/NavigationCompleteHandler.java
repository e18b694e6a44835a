/*
 * Callback interface that receives a NavigationCompleteEvent through onNavigationComplete.
 */
package com.bralatix.gwt.traction.client.event;

import com.google.gwt.event.shared.EventHandler;

public interface NavigationCompleteHandler extends EventHandler {

  public void onNavigationComplete(NavigationCompleteEvent event);

}
