package com.bralatix.sdk.util;

/**
 * A closeable object representing a registration of resources for a specific purpose. Upon
 * {@link #close() closing} these resources can be released.
 */
public interface OperationRegistration extends AutoCloseable {
    
    /**
     * close() is narrowed so that it declares no checked exception, which lets try-with-resources
     * use it without a catch.
     */
    @Override
    public void close();
    
}
