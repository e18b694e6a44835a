package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

/**
 * Base class for components that output a date/time.
 */
public abstract class DateTag extends AbstractDateTag {

    /**
     * Initializes the tag from the given configuration.
     *
     * @param config Configuration data used to initialize the tag.
     */
     public DateTag( final Configuration config ) {
        super( config );
    }

    @Override
    protected final UTCDisplayDate getUTCDisplayDate( final Scope scope ) {
        final Date date = getDate( scope );
        // A null date yields no display date.
        if (date == null) {
            return null;
        }
        return new TagUTCDisplayDateWithStaticDate(
                this, scope, date);
    }

    /**
     * Get the date value to be displayed.
     * 
     * @param scope The current scope.
     * @return The date to display.
     */
    protected abstract Date getDate( final Scope scope );

}
