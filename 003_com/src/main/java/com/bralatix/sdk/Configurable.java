package com.bralatix.sdk;

/**
 * Interface used to determine a given object's server configuration.
 * 
 * @see Configuration   For common interface stored as this object's configuration.
 */
public interface Configurable {

    /**
     * Gets the configuration stored in this object.
     *
     * @return Configuration object, or null if none is available.
     */
    public Configuration getConfiguration();

} // end Configurable interface
