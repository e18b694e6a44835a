package com.bralatix.gwt.traction.client.event;

import com.google.gwt.event.shared.GwtEvent;

/**
 * Reports a change in WebSocket connection state; one shared TYPE covers every Status value, so
 * handlers must check getStatus themselves.
 */
public class WebSocketStatusChangeEvent extends GwtEvent<WebSocketStatusChangeHandler> {

  public static enum Status {
    /** The connection has been established. */
    STARTUP,
    /** The connection has been restored after a disconnection. */
    RECONNECT,
    /** The connection has been closed. */
    DISCONNECT,
    /** The connection has not been restored yet; reconnecting automatically. */
    RECONNECTING_AUTO,
    /** The connection has not been restored yet; reconnecting with a delay. */
    RECONNECTING_DELAYED;

    /**
     * @return new event based on this Status
     */
    public final WebSocketStatusChangeEvent createEvent(){
      return new WebSocketStatusChangeEvent(this);
    }
    
  }

  private static final Type<WebSocketStatusChangeHandler> TYPE = new Type<WebSocketStatusChangeHandler>();

  public static final Type<WebSocketStatusChangeHandler> getType() {
    return TYPE;
  }

  private final Status status;
  
  public WebSocketStatusChangeEvent(Status status) {
    this.status = status;
  }

  /**
   * @return the status
   */
  public Status getStatus() {
    return status;
  }

  @Override
  public Type<WebSocketStatusChangeHandler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(WebSocketStatusChangeHandler handler) {
    handler.onStatusChange(this);
  }
}
