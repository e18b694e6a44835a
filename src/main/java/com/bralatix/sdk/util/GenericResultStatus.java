package com.bralatix.sdk.util;

/**
 * This enum is simply a utility used to report whether some result was a success or failure.
 *
 *
 */
public enum GenericResultStatus {

  SUCCESS,
  FAILURE,
  UNSUPPORTED;

  /**
   * Only SUCCESS or FAILURE comes from this; UNSUPPORTED must be chosen explicitly.
   */
  public static final GenericResultStatus get(final boolean result) {
    if (result) {
      return SUCCESS;
    }
    return FAILURE;
  }

}
