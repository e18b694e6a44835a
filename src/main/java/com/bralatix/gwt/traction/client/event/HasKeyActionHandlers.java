package com.bralatix.gwt.traction.client.event;

import com.google.gwt.event.shared.HandlerRegistration;

/**
 * Implemented by sources that fire KeyActionEvent to registered handlers.
 */
public interface HasKeyActionHandlers {

  /**
   * Adds a key action handler.
   *
   * @param handler the handler to be invoked when a KeyActionEvent occurs
   *
   * @return the registration for the event
   */
  public HandlerRegistration addKeyActionHandler(KeyActionHandler handler);
}
