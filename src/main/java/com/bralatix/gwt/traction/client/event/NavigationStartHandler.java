/*
 * Callback interface that receives a NavigationStartEvent through onNavigationStart.
 */
package com.bralatix.gwt.traction.client.event;

import com.google.gwt.event.shared.EventHandler;

public interface NavigationStartHandler extends EventHandler {

  public void onNavigationStart(NavigationStartEvent event);

}
