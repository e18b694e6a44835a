package com.bralatix.sdk.util.process;

public interface HasResultProvider {

    /**
     * Returns the provider of the object that represents the
     * return value.
     */
   ResultProvider getResultProvider();

}
