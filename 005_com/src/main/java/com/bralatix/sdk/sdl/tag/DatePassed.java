/*
 * Tests whether the epoch-millisecond value in the "time" attribute lies before the system clock's
 * current time, answering false when the attribute is absent.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

/**
 * Returns true if a date has passed.
 */
public class DatePassed extends BooleanTag {
    public DatePassed(Configuration config) {
        super(config);
    }


    /**
     * @see BooleanTag#isTrue(Scope)
     */
    public boolean isTrue(Scope scope) {
        boolean ret = false;

        String dateString = getAttributeValue("time", scope, null);

        if (dateString != null) {
            // A value that cannot be read as a number falls back to Long.MAX_VALUE, which is never
            // below the current time, so the tag answers false.
            long time = NativeTypeConversion.string2long(
                    dateString, Long.MAX_VALUE);
            
            long now = (new Date()).getTime();

            if (time < now) {
                ret = true;
            }
        }

        return ret;
    }
}
