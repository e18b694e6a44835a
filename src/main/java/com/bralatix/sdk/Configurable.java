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

    /**
     * Checks a configuration before it is used for this object; problems are written to
     * <code>errorStream</code>.
     *
     * @return true when the configuration has an error, false when it passes.
     */
    public default boolean validateConfiguration(Configuration config, java.io.PrintWriter errorStream) {
        return false;
    }

} // end Configurable interface
