/*
 * Boolean test that is true only when the millisecond timestamp in the time= attribute lies
 * strictly before the context's current date; a missing, blank or non-numeric value logs a warning
 * and makes the test false.
 */
package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * implements a boolean test to determine if a date has passed or not;
 * the date from the time= attribute is compared to "now".
 *
 */
public class DatePassed extends BooleanTag {

    // local attribute constants
    public static final String ATTR_TIME = "time";

    public DatePassed(Configuration parent) {
        super(parent);
    }

    @Override
    public final boolean isTrue(Scope iScope) {
        Date theDate = getDate(iScope);
        
        if (theDate == null) {
            return false;
        }

        // before() is strict, so a time equal to the current date does not count as passed.
        if (theDate.before(iScope.getContext().getTodaysDate())) {
            return true;
        }

        return false;
    }

    protected Date getDate(Scope iScope) {
        String theDateTimeSpec = getAttributeValue(ATTR_TIME, iScope);
        if (StringUtils.isBlank(theDateTimeSpec)) {
            logWarning(iScope, new ConfigurationException("Missing/blank time= attribute."), "Can't determine a date/time for this comparison");
            return null;
        }
        // Long.MIN_VALUE marks an unparsable value, so that exact number is rejected as invalid
        // too.
        long theDateTime = NativeTypeConversion.stringToLong(theDateTimeSpec, Long.MIN_VALUE);
        if (theDateTime == Long.MIN_VALUE) {
            logWarning(iScope, new ConfigurationException("Invalid time= attribute " + theDateTimeSpec), "Can't determine a date/time for this comparison");
            return null;
        }
        return new Date(theDateTime);
    }

}
