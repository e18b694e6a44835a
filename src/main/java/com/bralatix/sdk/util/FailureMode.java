package com.bralatix.sdk.util;

/** What to do when an operation fails: pass the error on, log it as a warning, or ignore it. */
public enum FailureMode {
    /** The failure is passed on as an error. */
    ERROR,
    /** The failure is logged as a warning and processing goes on. */
    WARNING,
    /** The failure is ignored. */
    IGNORE
}
