/*
 * Event with no payload. The single static TYPE identifies it when handlers are registered, and
 * dispatch calls onDOMChange on each handler.
 */
package com.bralatix.gwt.view.client.event;

import com.google.gwt.event.shared.GwtEvent;

/**
 *  This event is fired when the DOM is changed.
 */
public class DOMChangeEvent extends GwtEvent<DOMChangeHandler>
{
  private static final GwtEvent.Type<DOMChangeHandler> TYPE = new GwtEvent.Type<DOMChangeHandler>();

  public static final GwtEvent.Type<DOMChangeHandler> getType() { return TYPE; }

  @Override
  public final GwtEvent.Type<DOMChangeHandler> getAssociatedType() { return TYPE; }

  @Override
  protected void dispatch(DOMChangeHandler handler) { handler.onDOMChange(this); }
}
