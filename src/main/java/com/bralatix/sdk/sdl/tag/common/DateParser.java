package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.DateTag;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

/**
 * concrete implementation of DateTag; based on a string parsing its children

 */
public class DateParser extends DateTag {
	
	
    // attr constants
    public static final String ATTR_PARSE_FORMAT = "parseformat";
    public static final String ATTR_PARSE_TIMEZONE = "parsetimezone";
    public static final String ATTR_OFFSET = "offset";
    
    // other misc constants
    public static final String GMT = "GMT";
    
    public DateParser(Configuration parent) {
        super(parent);
    }

    /**
     * Returns the default parseformat, or "raw" for a 
     * millisecond value in the string. 
     */
    protected String getDefaultParseFormat() {
        return "raw";
    }

    /**
     * Returns the string to use for the date; defaults to the 
     * full body and should be over-ridden to pick anything else, like
     * individual sub-tags. 
     */
    protected String getDateString(final Scope iScope) {
        // default implementation returns children
        try {
            return getEvalChildrenResult(iScope);
        } catch (IOException exc) {
            // ignore
            return "";
        }
    }
    
    @Override
    public Date getDate(Scope iScope) {
        String theParseFormat = getAttributeValue(ATTR_PARSE_FORMAT, iScope, getDefaultParseFormat());

        // The default body text is never null, but an override may return null to mean no date.
        String theData = getDateString(iScope);
        
        if (theData == null) {
            // no data
            return null;
        }
        
        // In raw mode the body must be epoch milliseconds. Unparsable text logs a warning and
        // yields now plus the offset.
        if ("raw".equals(theParseFormat)) {
            // normal raw behavior, aka long value in msec since epoch
            long theTime = NativeTypeConversion.string2long(theData, Long.MIN_VALUE);
            if (theTime != Long.MIN_VALUE) {
                return new Date(theTime + getOffset(iScope));
            } else {
                // unable to parse it; return "now"
                logWarning(iScope, new IllegalArgumentException("raw date value '" + theData + "' (-> " + theTime +")"), "Can't parse raw date value.");
                return new Date(iScope.getContext().getTodaysDate().getTime() + getOffset(iScope));
            }
        }

        // A parse failure returns today's date without the offset, unlike the raw-mode fallback.
        try {
            return getParsedDate(iScope, theData, theParseFormat);
        } catch (Exception exc) {
            Debug.logWarning(Debug.sdl, exc, "Unexpected problem parsing date string '" + theData + "'");
            Debug.logError(exc, "Unexpected problem parsing date string '" + theData + "'", iScope);
            
        }
        
        // worst case, fall back to today's date
        return iScope.getContext().getTodaysDate();
    }
    
    /**
     * Returns a Date based on the given String and given "format" String,
     * shifted by the offset; throws if the String can't be parsed. 
     */
    protected Date getParsedDate(Scope iScope, String iTagBodyString, String iFormat) throws ParseException {
        // we have a format, try to use it
        SimpleDateFormat theDateFormat = new  SimpleDateFormat(iFormat);
        // set the correct time zone

        String timeZoneValue = getAttributeValue(ATTR_PARSE_TIMEZONE, iScope);
        
        // With no parsetimezone, the JVM default zone applies; "current" uses the thread's zone.
        if (timeZoneValue != null) {
            if ("current".equalsIgnoreCase(timeZoneValue)) {
                theDateFormat.setTimeZone(ThreadLocalData.getTimeZone());
            } else {
                theDateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneValue));
            }
        }
        
        // Parsing is lenient by default and may stop before the end of the text, since the whole
        // string is not required to match.
        Date theParsedDate = theDateFormat.parse(iTagBodyString);
         
        // Everything that follows is only relevant if there is an offset adjustment
        long offset = getOffset(iScope);
        if (offset != 0) {
                long ld = theParsedDate.getTime();
                ld = ld + offset;
                theParsedDate = new Date(ld);
        }
        return theParsedDate;
    }
    
    /**
     * returns the value to add (or subtract) from a date in order
     * to adjust it. Defaults to zero. 
     */
    protected long getOffset(Scope iScope) {
        // returns the requested date offset value for shifting
        String thePotentialOffset = getAttributeValue(ATTR_OFFSET, iScope);
        if (StringUtils.isBlank(thePotentialOffset)) {
            // totally missing
            return 0;

        }

        long theOffset = NativeTypeConversion.string2long(thePotentialOffset, Long.MIN_VALUE);
        if (theOffset == Long.MIN_VALUE) {
            // eek, invalid!
            logWarning(iScope, 
                    new IllegalArgumentException("offset value '" + thePotentialOffset + "' does not appear to be a number"), 
                    "Invalid offset value; defaulting to 0");
            return 0;
        }
        return theOffset;
    }
}
