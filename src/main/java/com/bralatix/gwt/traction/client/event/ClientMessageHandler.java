/*
 * Callback interface that receives each fired ClientMessageEvent through onClientMessage.
 */
package com.bralatix.gwt.traction.client.event;

import com.google.gwt.event.shared.EventHandler;

public interface ClientMessageHandler extends EventHandler {

  public void onClientMessage(ClientMessageEvent event);

}
