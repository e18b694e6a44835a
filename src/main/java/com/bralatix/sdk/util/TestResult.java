package com.bralatix.sdk.util;

/**
 * Contains information about the result of a test.
 */
public class TestResult {
    /**
     * Public mutable fields; exception is only meaningful when succeeded is false.
     */
    public boolean succeeded;
    public Exception exception;
}
