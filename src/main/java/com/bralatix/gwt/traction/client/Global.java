/*
 * Static application-wide state: a shared event bus and the duration resources.
 */
package com.bralatix.gwt.traction.client;

import com.google.gwt.event.shared.SimpleEventBus;
import com.google.web.bindery.event.shared.Event;
import com.bralatix.gwt.traction.client.controls.DurationResources;

public class Global
{
    // Application-wide event bus.
    public static SimpleEventBus events = new SimpleEventBus();
    public static DurationResources durationResources = new DurationResources();

    /**
     * Configures the shared duration resources from the Duration option.
     */
    public static void init()
    {
        durationResources.setup(Options.get("Duration"));
    }

    public final static void fireGlobal(Event<?> event)
    {
        // A null event is ignored rather than passed to the bus.
        if (event != null)
        {
            events.fireEvent(event);
        }
    }
}
