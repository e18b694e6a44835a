package com.bralatix.sdk.config;

import com.bralatix.sdk.ConfiguredElement;

import java.util.List;

/**
 * A factory for returning all daemons known to this server.
 * 
 */
public interface DaemonFactory
{
    /**
     * Return all daemons.
     * 
     * @return a list of all daemons
     */
    List<? extends ConfiguredElement> getDaemons();

    /**
     * Return the daemon with the specified name
     * @param daemonName the name of the daemon
     */
    Daemon getDaemon(String daemonName);
}
