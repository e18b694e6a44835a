package com.bralatix.sdk.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;

/**
 * A daemon runs periodically as a particular user.
 *
 */
public abstract class Daemon
    extends BackgroundTaskDefinition
{
    protected Daemon(Configuration config)
    {
        super(config);
    }

    /**
     * Returns whether this daemon is enabled 
     * 
     * 
     * @return true if this daemon is enabled, false otherwise
     */
    @Override
    public final boolean isEnabled()
    {
        // The server's daemon enable switch, keyed by the element name.
        return ServerConfiguration.getInstance().getServer().daemonEnabled(getName());
    }
    
    /**
     * Return HTML indicating what this daemon is configured to run, a combination of the 
     * daemon period and possibly the cron spec if configured with one
     * @param context the context to use
     */
    public abstract String getPeriodDisplay(Context context);
}
