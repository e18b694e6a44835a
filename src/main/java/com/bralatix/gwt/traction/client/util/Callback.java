package com.bralatix.gwt.traction.client.util;

/**
 * Generic one-method listener; the argument is the object the event concerns.
 */
public interface Callback<T>
{
  /**
   * Notification from something happening generically.
   *
   * @param eventOwner
   */
  public void notify(T eventOwner);
}
