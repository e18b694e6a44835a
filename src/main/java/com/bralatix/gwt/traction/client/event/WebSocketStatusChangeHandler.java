/*
 * Callback interface that receives each WebSocketStatusChangeEvent, which carries the new
 * connection status, through onStatusChange.
 */
package com.bralatix.gwt.traction.client.event;

import com.google.gwt.event.shared.EventHandler;

public interface WebSocketStatusChangeHandler extends EventHandler {

  public void onStatusChange(WebSocketStatusChangeEvent event);

}
