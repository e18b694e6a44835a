package com.bralatix.gwt.traction.client.util;

import java.util.HashMap;

/**
 * This provides a simple generic interface to allow any class that needs
 * to store a string-based map to associate key/value pairs to the class.
 * This facility is intended to be used by widgets and other composite classes.
 *
 *
 */
public interface HasDataMap
{
  /**
   * Keys and values are both strings; callers work on the map returned here.
   */
  public HashMap<String, String> getData();
}
