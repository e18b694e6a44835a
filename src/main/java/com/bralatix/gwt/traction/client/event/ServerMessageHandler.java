/*
 * Callback interface that receives each fired ServerMessageEvent through onServerMessage.
 */
package com.bralatix.gwt.traction.client.event;

import com.google.gwt.event.shared.EventHandler;

public interface ServerMessageHandler extends EventHandler {

  public void onServerMessage(ServerMessageEvent event);

}
