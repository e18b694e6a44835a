/*
 * Callback interface invoked with each dispatched KeyActionEvent through onKeyAction.
 */
package com.bralatix.gwt.traction.client.event;

import com.google.gwt.event.shared.EventHandler;

public interface KeyActionHandler extends EventHandler {

  public void onKeyAction(KeyActionEvent event);

}
