/*
 * GWT event carrying one Message. Every instance reports the same static type, so handlers
 * registered under getType() receive each fired event through onClientMessage.
 */
package com.bralatix.gwt.traction.client.event;

import com.google.gwt.event.shared.GwtEvent;
import com.bralatix.gwt.traction.client.Message;

public class ClientMessageEvent extends GwtEvent<ClientMessageHandler> {

  private Message message;

  public ClientMessageEvent(Message message) {
    this.message = message;
  }

  public Message getMessage() {
    return message;
  }

  /**
   * This is a single shared instance, so getType() and getAssociatedType() return the same object
   * and the bus can match handlers to events.
   */
  private static Type<ClientMessageHandler> TYPE = new Type<ClientMessageHandler>();

  public static final Type<ClientMessageHandler> getType() {
    return TYPE;
  }

  @Override
  public Type<ClientMessageHandler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(ClientMessageHandler handler) {
    handler.onClientMessage(this);
  }

}
