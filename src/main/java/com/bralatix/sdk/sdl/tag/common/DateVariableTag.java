/*
 * Supplies the display date for an AbstractDateTag from a named variable, choosing the conversion
 * by the value's type. Display dates pass through, calendar ranges give their start or end, Date
 * objects are wrapped, and anything else is parsed as milliseconds. With no variable value, it
 * falls back to a millisecond "default" read from the tag's configuration and returns null, with a
 * log message, when that is missing too.
 */
package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.UTCCalendarDateRange;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.AbstractDateTag;
import com.bralatix.sdk.sdl.tag.lang.TagUTCDisplayDateWithStaticDate;
import com.bralatix.sdk.sdl.tag.lang.VariableTag;
import com.bralatix.sdk.util.log.Debug;

import java.util.Date;

/**
 * implements AbstractDateTag with data coming from a named variable. If no
 * variable value is found, this falls back to the configured default= value.
 * 
 */
public class DateVariableTag extends AbstractDateTag {

    public DateVariableTag(Configuration parent) {
        super(parent);
    }

    @Override
    protected final UTCDisplayDate getUTCDisplayDate(Scope iScope) {
        Object varValue = VariableTag.getVariableValue(this, iScope);
        if (varValue == null) {
            // return default value
            return getDefaultUTCDisplayDate(iScope);
        } else if (varValue instanceof UTCDisplayDate) {
            return (UTCDisplayDate) varValue;
        } else if (varValue instanceof UTCCalendarDateRange) {
            // Which end of the range is used depends on the start attribute or the configured
            // start flag.
            return getUTCDisplayDateFromCalendarDateRange(iScope, (UTCCalendarDateRange) varValue);
        } else if (varValue instanceof Date) {
            return new TagUTCDisplayDateWithStaticDate(this, iScope, (Date) varValue);
        } else {
            // Reached for any other type, such as the string "86400000", which is parsed as
            // milliseconds.
            return getUTCDisplayDateFromOtherValue(iScope, varValue);
        }
    }

    protected UTCDisplayDate getUTCDisplayDateFromCalendarDateRange(Scope iScope, UTCCalendarDateRange iValue) {
        // The start attribute's value chooses, else the configured start flag (true when absent).
        if (getBooleanAttributeValue("start", iScope, SimpleProperties.loadBoolean(this.getConfiguration(), "start", true))) {
            return iValue.getStart();
        } else {
            return iValue.getEnd();
        }
    }

    protected UTCDisplayDate getUTCDisplayDateFromOtherValue(Scope iScope, Object iValue) {
        Date date = getDateFromOtherValue(iScope, iValue);
        if (date == null) {
            logWarning(iScope, new ConfigurationException(), "Don't know how to convert " + iValue + " to a UTCDisplayDate");
            return null;
        } else {
            return new TagUTCDisplayDateWithStaticDate(this, iScope, date);
        }
    }
    

    protected Date getDateFromOtherValue(Scope iScope, Object iValue) {
        try {
            // Only plain integer text converts: "12.5" or "abc" throws, and the result falls back
            // to today's date.
            return new Date(Long.parseLong(iValue.toString()));
        } catch (NumberFormatException exc) {
            Debug.logWarning(Debug.sdl, exc, "Failed to convert " + iValue + " to a Date (via Long conversion); defaulting to today's date");
            return iScope.getContext().getTodaysDate();
        }
    }
    
    protected UTCDisplayDate getDefaultUTCDisplayDate(Scope iScope) {
        Date theDefaultDate = getDefaultDate(iScope);
        if (theDefaultDate == null) {
            logInfo(iScope, new ConfigurationException(), "No variable and no default value was specified");
            return null;
        } else {
            return new TagUTCDisplayDateWithStaticDate(this, iScope, theDefaultDate);
        }
    }
    
    protected Date getDefaultDate(Scope iScope) {
        // Read from the tag's configuration with Long.MIN_VALUE as the absent marker, so a missing
        // or unparsable value yields null.
        long l = SimpleProperties.loadLong(this.getConfiguration(), "default", Long.MIN_VALUE);
        if (l == Long.MIN_VALUE) {
            return null;
        }
        return new Date(l);
    }
}
