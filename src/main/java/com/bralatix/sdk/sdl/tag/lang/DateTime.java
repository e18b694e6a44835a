package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

/**
 * Outputs the current date and time.
 */
public final class DateTime extends DateTag {

    /**
     * Initializes the tag from the given configuration.
     *
     * @param config Configuration data used to initialize the tag.
     */
    public DateTime( final Configuration config ) {
        super( config );
    }

    /** Gets the date and time from the context object.  If no context
        is set, returns the date and time the tag is evaluated.
        @return Date the context represents or current date/time if not set. */
    @Override
    public final Date getDate( final Scope scope ) {
        final Context context = scope.getContext();
        // With no context on the scope, the wall-clock time at evaluation is used.
        if (context == null) {
            return new Date();
        }
        else {
            return context.getTodaysDate();
        }
    }
}
