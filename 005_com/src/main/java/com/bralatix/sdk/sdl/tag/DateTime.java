package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

/**
 * Basic date time tag that provides "now" by default. This should be overridden
 * to provide something different.
 */
public class DateTime extends DateTag {
    public DateTime(Configuration config) {
        super(config);
    }


    /**
     * returns a date for "now"
     */
    public Date getDate(Scope scope) {
        Context c = scope.getContext();
        // Without a context the JVM's current time is used instead of the context's today.
        if (c == null) {
            return new Date();
        }
        return c.getTodaysDate();
    }

}
