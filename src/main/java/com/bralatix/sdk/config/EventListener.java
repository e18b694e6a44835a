/*
 * Abstract background task for event listeners whose enabled flag comes from the server
 * configuration by listener name. Subclasses describe, for display, which event types they handle.
 */
package com.bralatix.sdk.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;

public abstract class EventListener extends BackgroundTaskDefinition {

    /** magic value meaning all events except INIT */
    public static final String EVENT_TYPES_ALL_EXCEPT_INIT = "*";

    /**
     * The star constant above stands for every event type but INIT, so code that reads event types
     * must not take it to include INIT.
     */
    public EventListener(Configuration config) {
        super(config);
    }

    @Override
    public final boolean isEnabled() {
        return ServerConfiguration.getInstance().getServer()
                .eventListenerEnabled(getName());
    }

    public abstract String getEventTypesDisplay(Context context);

}
