/*
 * Picks how a view refreshes from two flags or from a string.
 */
package com.bralatix.sdk.live;

import com.tractionsoftware.commons.util.ObjectsUtil;

public enum AutoRefreshMode {

  NONE, UPDATE_IMMEDIATELY, PREVIEW_ONLY;

  public static final AutoRefreshMode fromString(String value,
      AutoRefreshMode defaultValue) {
    return ObjectsUtil.enumFromString(AutoRefreshMode.class,
        value, defaultValue);
  }

  /**
   * Preview mode matters only when auto refresh is on; with autoRefresh false the result is always
   * NONE.
   */
  public static final AutoRefreshMode get(boolean autoRefresh,
      boolean previewMode) {
    if (!autoRefresh) {
      return NONE;
    }
    if (previewMode) {
      return PREVIEW_ONLY;
    }
    // default
    return UPDATE_IMMEDIATELY;
  }
}
