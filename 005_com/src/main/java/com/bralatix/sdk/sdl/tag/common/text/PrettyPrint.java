/*
 * Rewrites the body text according to the "type" attribute. Byte counts go through
 * AbstractFile.getFormattedSize, and durations in seconds become unit strings such as "1d 1h". SQL
 * goes through JdbcUtil.prettyPrintSql, and JSON goes through JSONUtil.prettyPrint. Values that
 * can't be parsed, and unknown types, are logged and printed unchanged.
 */
package com.bralatix.sdk.sdl.tag.common.text;

import com.google.gson.JsonParseException;
import com.bralatix.sdk.AbstractFile;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.TransformingTag;
import com.bralatix.sdk.util.JSONUtil;
import com.bralatix.sdk.util.SnippetUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;

/**
 * Formats a value in another friendlier format, such as a byte size
 * <code>&lt;prettyPrint type="bytes"&gt;10000&lt;/prettyPrint&gt;</code>.
 */
public class PrettyPrint extends TransformingTag {

    public static final String ATTR_VALUE = "value";
    public static final String ATTR_TYPE = "type";
    
    public static final String TYPE_BYTES = "bytes";
    public static final String TYPE_TIME = "time";
    public static final String TYPE_SQL = "sql";
    public static final String TYPE_JSON = "json";

    /**
     * Units run from milliseconds up to weeks.
     */
    private static final String[] UNITS = new String[]{"ms", "s", "m", "h", "d", "w"};
    /**
     * Entry i is how many UNITS[i] make one UNITS[i+1], so there is one entry fewer than UNITS.
     */
    private static final long[] UNITS_CONTAINED = new long[]{1000, 60, 60, 24, 7};
    
    // Use the largest unit that fits, followed by the remainder in the next smaller unit
    public static final String getFormattedTimeDuration(final long millis) {
        return getFormattedTimeDuration(millis, 0, 0);
    }

    /**
     * This divides up through the units until the interval fits, carrying only the last remainder.
     * For example, 90061000 ms becomes (90061, 0, s), then (1501, 1, m), then (25, 1, h), then (1,
     * 1, d), which gives "1d 1h". Finer remainders are dropped.
     */
    public static final String getFormattedTimeDuration(final long interval, final long remainder, final int unit) {
        // Stopping at the last unit keeps the recursion from reading past the end of
        // UNITS_CONTAINED, so weeks grow without bound.
        if (unit == UNITS.length - 1 || interval < UNITS_CONTAINED[unit]) {
            String formattedInterval = interval + UNITS[unit];
            // Milliseconds have no smaller unit, and a zero remainder is left out, so 120000 ms
            // prints "2m".
            if (unit > 0 && remainder != 0) {
                /*
                 * add next smaller unit's remainder
                 */
                formattedInterval += " " + remainder + UNITS[unit - 1];
            }
            return formattedInterval;
        }
        return getFormattedTimeDuration(interval / UNITS_CONTAINED[unit], interval % UNITS_CONTAINED[unit], unit + 1);
    }
    
    @Override
    protected final void applyTransformation(
            final Scope scope, final PrintWriter output, final String childResult) {
        // An empty body prints nothing at all.
        if (childResult.isEmpty()) {
            logWarning(scope, new IllegalArgumentException("Empty value."), "No value string to pretty-print");
            return;
        }
        
        // Matching ignores letter case. Any other value, including an empty one, goes to the
        // default branch.
        final String type = getAttributeValueTrimmedOrEmpty(ATTR_TYPE, scope).toLowerCase();
        switch (type) {
        
            case TYPE_BYTES:
                output.print(getPrettyPrintedByteSize(scope, childResult));
                break;
                
            case TYPE_TIME:
                output.print(getPrettyPrintedTimeDuration(scope, childResult));
                break;
                
            case TYPE_SQL:
                JdbcUtil.prettyPrintSql(output, childResult);
                break;
            
            case TYPE_JSON:
                try {
                    JSONUtil.prettyPrint(output, childResult);
                } catch (JsonParseException e) {
                    // With sdl debug enabled, the whole input is logged. Otherwise only its first
                    // 50 characters are logged.
                    if (Debug.sdl.enabled()) {
                        Debug.logWarning(Debug.sdl, e, "Failed to parse JSON");
                        Debug.sdl.println("JSON: " + childResult);
                    } else {
                        Debug.logWarning(Debug.sdl, e, "Failed to parse JSON (" + SnippetUtil.truncate(childResult, 50) + ")");
                    }
                    // Unparseable JSON is echoed as it was given.
                    output.print(childResult);
                }
                break;
            
            default:
                logWarning(scope, new IllegalArgumentException(type), "Unrecognized pretty-print type");
                output.print(childResult);
                return;
                
        }

    }

    protected String getPrettyPrintedByteSize(final Scope scope, final String value) {
        // NaN marks input that can't be parsed. Negative sizes are returned unchanged.
        final double sz = NativeTypeConversion.stringToDouble(value, Double.NaN);
        if (Double.isNaN(sz)) {
            logWarning(scope, new IllegalArgumentException("byte size '" + value + "'"), "Can't interpret byte size");
            return value;
        }
        if (sz >= 0) {
            return AbstractFile.getFormattedSize(sz);
        }
        return value;
    }
    
    protected String getPrettyPrintedTimeDuration(final Scope scope, final String value) {
        final double raw = NativeTypeConversion.stringToDouble(value, Double.NaN);
        if (Double.isNaN(raw)) {
            logWarning(scope, new IllegalArgumentException("time duration '" + value + "'"), "Can't interpret time duration size");
            return value;
        }
        
        // The input is in seconds, and fractions survive the conversion: "1.5" becomes 1500 ms,
        // which prints as "1s 500ms".
        final long duration = (long) (raw * 1000.0);
        if (duration >= 0) {
            return getFormattedTimeDuration(duration);
        }
        return value;
    }
    
}
