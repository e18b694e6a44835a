package com.bralatix.sdk.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;

import java.io.PrintWriter;

/**
 * A configured element from the XML configuration file that represents
 * a task that can be run in the background (event listener, daemon, etc.)
 */
public abstract class BackgroundTaskDefinition
    extends ConfiguredElement
{
    /**
     * Returns whether this task is enabled
     */
    public abstract boolean isEnabled();

    /**
     * Returns what users this task is configured to run as
     */
    public abstract String getRunAsUsersDisplay(Context context);

    //==============================================================================
    // validateConfiguration
    //==============================================================================

    /**
     * Always reports the configuration as not valid
     */
    @Override
    public boolean validateConfiguration(Configuration config, PrintWriter errorStream)
    {
        // Subclasses that can be checked must override this; as written every background task
        // fails validation.
        return false;
    }

}
