package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Parses a particular string, denoting a date, and returns it as a 
 * Date object that downstream can then use and format.
 * 
 * By default, this will assume the date is in raw millisecond form,
 * and will just take it as is.
 *
 * If you express a date string, you can optionally tell it what format
 * to use in parsing it, so it knows how to parse it properly. This must
 * be in Java format ala SimpleDateFormat.
 * 
 * The 'offset' attribute is a number in milliseconds to add to the
 * parsed date, but this is entirely optional.
 *
 * The content between the tag should be the date string.
 * 
 */
public class DateParser extends DateTag {
    public DateParser(Configuration config) {
        super(config);
    }

    
    /**
     * Defaults to "raw" through getDefaultParseFormat, meaning the content is read as epoch
     * milliseconds.
     */
    public static final String ATTR_PARSE_FORMAT   = "parseformat";

    /* The timezone that should be used to interpret the date string. Valid values for this are "current" to interpret
     * it using the timezone of the user viewing the page, or any string acceptable to TimeZone.getTimeZone(), such as
     * "GMT" or "America/Los_Angeles".
     */
    public static final String ATTR_PARSE_TIMEZONE = "parsetimezone";
    public static final String ATTR_OFFSET         = "offset";
    public static final String GMT                 = "GMT";

    /**
     * Override this if you wish to use a different default parseformat.
     */
    protected String getDefaultParseFormat() {
        return "raw";
    }
    
    /**
     * Gets the date string. Override this to provide the date string through, for example, java. getDefaultParseFormat() must return an actual format.
     */
    protected String getDateString(Scope scope) {
        try {
            return getEvalChildrenResult(scope, this);
        } catch (IOException e) {
            return "";
        } 
    }

    /**
     * Evaluates all children, and returns a date. 
     */
    public Date getDate(Scope scope) {
        String parseFormat = getAttributeValue(ATTR_PARSE_FORMAT, scope, getDefaultParseFormat());
        String data = getDateString(scope);
        // A null date string yields a null date; an empty string does not, since it goes on to
        // parsing.
        if (data == null) {
            return null;
        }
        if ("raw".equals(parseFormat)) {
            // -1 marks an unparseable value, so the timestamp -1 itself is treated as missing and
            // falls back to today.
            long time = NativeTypeConversion.string2long(data,-1);
            if (time != -1) {
                // Example: content "1000" with offset "500" gives the date at 1500 ms after the
                // epoch.
                return new Date(time + getOffset(scope));
            }
            else {
                //
                // no raw time given, so the offset is applied to today's
                // date.
                //
                return new Date(
                        scope.getContext().getTodaysDate().getTime() 
                        + getOffset(scope));
            }
        } else {
            //
            // we use a format string to parse
            //
            try {
                // Any parse failure, including a bad pattern, is logged twice and yields today's
                // date rather than null.
                return getParsedDate(scope, data, parseFormat);
            } catch (Exception e) {
                Debug.logWarning(Debug.sdl, e, "Unexpected problem parsing date string '" + data + "'");
                Debug.logError(e, "Unexpected problem parsing date string '" + data + "'", scope);
                return scope.getContext().getTodaysDate();
            }
        }
    }
    
    /**
     * Parses the date using the passed format string.
     */
    protected Date getParsedDate(Scope scope, String data, String parseFormat) throws ParseException {
        // A new SimpleDateFormat is built per call; instances of that class are not thread-safe,
        // so none is shared.
        SimpleDateFormat df = new SimpleDateFormat(parseFormat);
        String parseTimeZone = getAttributeValue(ATTR_PARSE_TIMEZONE, scope);
        
        // Without the attribute the parser uses the JVM default time zone; "current" means the
        // viewing user's zone held for this thread.
        if (parseTimeZone != null) {
            if ("current".equalsIgnoreCase(parseTimeZone)) {
                df.setTimeZone(ThreadLocalData.getTimeZone());
            } else {
                // TimeZone.getTimeZone returns GMT for IDs it does not recognise, so a misspelt
                // zone silently parses as GMT.
                df.setTimeZone(TimeZone.getTimeZone(parseTimeZone));
            }
        }
        
        Date parsedDate = df.parse(data);
        
        long offset = getOffset(scope);
        // The offset is applied after parsing, so it shifts the instant independently of the time
        // zone.
        if (offset != 0) {
            long ld = parsedDate.getTime();
            ld += offset;
            parsedDate = new Date(ld);
        }
        
        return parsedDate;
    }
    
    /**
     * Gets the offset, if any.
     */
    protected long getOffset(Scope scope) {
        // A missing or non-numeric offset counts as zero.
        return NativeTypeConversion.string2long(getAttributeValue(ATTR_OFFSET, scope), 0L);
    }
}
