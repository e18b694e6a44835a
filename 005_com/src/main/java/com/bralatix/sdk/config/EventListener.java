package com.bralatix.sdk.config;

import com.bralatix.sdk.Context;

/**
 * An event listener gets run when one of the specified event types has occured
 * that matches the optionally specified query restrictions.  The event listener
 * is run as the specified user from within the specified context.  The event types
 * and query restrictions may be omitted.
 * 
 *
 */
public abstract class EventListener
    extends BackgroundTaskDefinition
{

    /**
     * Returns whether this event listener is enabled 
     * 
     * 
     * @return true if this event listener is enabled, false otherwise
     */
    @Override
    public final boolean isEnabled()
    {
        // The enabled state lives on the server, not in this element's configuration, so it can
        // change without reloading the listener.
        return ServerConfiguration.getInstance().getServer().eventListenerEnabled(getName());
    }

    /**
     * Returns a comma separated string of event types this event listener
     * is configured to listen for.  Can return an empty string.
     * 
     * @param context the context using which to generate this string
     */
    public abstract String getEventTypesDisplay(Context context);

}
