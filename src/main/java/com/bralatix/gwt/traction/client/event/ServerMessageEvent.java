/*
 * GWT event carrying one Message. Every instance reports the same static type, so handlers
 * registered under getType() receive each fired event through onServerMessage.
 */
package com.bralatix.gwt.traction.client.event;

import com.google.gwt.event.shared.GwtEvent;
import com.bralatix.gwt.traction.client.Message;

public class ServerMessageEvent extends GwtEvent<ServerMessageHandler> {

  private Message message;

  public ServerMessageEvent(Message message) {
    this.message = message;
  }

  public Message getMessage() {
    return message;
  }

  /**
   * This is a single shared instance, so getType() and getAssociatedType() return the same object
   * and the bus can match handlers to events.
   */
  private static Type<ServerMessageHandler> TYPE = new Type<ServerMessageHandler>();

  public static final Type<ServerMessageHandler> getType() {
    return TYPE;
  }

  @Override
  public Type<ServerMessageHandler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(ServerMessageHandler handler) {
    handler.onServerMessage(this);
  }

}
