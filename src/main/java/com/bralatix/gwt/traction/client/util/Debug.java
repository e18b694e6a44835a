package com.bralatix.gwt.traction.client.util;

/**
 * Debugging dependency manager.
 *
 */
public class Debug
{
  /**
   * Utility method that just prints to debugging output on the
   * Java side, where Java itself cannot be seen, like in JavaScript
   * code.
   *
   * @param message
   */
  public static native void println(String message)
  /*-{
    if ($debug)
      $println(message);
    else
      console.info(message);
  }-*/;
}
