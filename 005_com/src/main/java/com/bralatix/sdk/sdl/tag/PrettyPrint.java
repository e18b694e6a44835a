package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.File;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * <p>Pretty formats a string or the body of this tag
 * (which is evaluated before being formatted).</p>
 * 
 * <p> Attributes:</p>
 * 
 * <ul>
 * 
 * <li><code>value</code>: text to format; if absent, then the contents of this tag's body are formatted</li>
 * 
 * <li><code>type</code>: type of value format; if absent, then the value is simply evaluated, but not processed.</li>
 * 
 * </ul>
 * 
 * <p>Available <code>type</code> values:</p>
 * 
 * <ul>
 * 
 * <li><code>bytes</code>: a number of bytes, formatted as a file size</li>
 * 
 * <li><code>time</code>: "0.915" yields "915ms"</li>
 * 
 * </ul>
 * 
 * @sdl.tag name="PrettyPrint"
 */
public class PrettyPrint extends Tag
{
    public PrettyPrint(Configuration config)
    {
        super(config);
    }

    public static final String ATTR_VALUE = "value";
    public static final String ATTR_TYPE = "type";
    public static final String TYPE_BYTES = "bytes";
    public static final String TYPE_TIME = "time";
    
    public void eval(Scope scope, PrintWriter out) throws IOException
    {
        String value = getAttributeValue(ATTR_VALUE, scope, null);

        // With no value attribute, the body is rendered into a buffer and used as the value.
        if (value == null)
        {
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            evalChildren(scope, pw);
            // The flush makes sure all body output reaches the buffer before it is read.
            pw.flush();
            
            value = sw.toString();
        }
        
        String type = getAttributeValue(ATTR_TYPE, scope, null);
        if (TYPE_BYTES.equals(type))
        {
            // maybe this value is a number?
            double sz = NativeTypeConversion.stringToDouble(value, -1);
            // Unparseable or negative input falls back to -1, so the text is printed unchanged.
            if (sz >= 0)
            {
                value = File.getFormattedSize(sz);
            }
        }
        else if (TYPE_TIME.equals(type))
        {
            // maybe this value is a number?
            long duration = (long)(1000 * NativeTypeConversion.stringToDouble(value, -1));
            // An unparseable value gives -1000, which fails this check, so the raw text is
            // printed.
            if (duration >= 0)
            {
                value = getFormattedTimeDuration(duration);
            }
        }

        // output the value
        out.print(value);
    }
    
    private static final String[] UNITS = new String[] { "ms", "s", "m", "h", "d", "w" };
    /**
     * Each entry is how many of one unit make the next one. It has one entry fewer than UNITS,
     * because weeks never roll over.
     */
    private static final long[] UNITS_CONTAINED = new long[] { 1000, 60, 60, 24, 7 };

    public static final String getFormattedTimeDuration(long duration)
    {
        return getFormattedTimeDuration(duration, 0, 0);
    }

    /**
     * Prints the largest unit reached, plus the remainder of the unit below when that is non-zero.
     * For example, 61000 gives "1m 1s" and 3723000 gives "1h 2m"; the seconds are dropped.
     */
    public static final String getFormattedTimeDuration(long duration, long lastDuration, int units)
    {
        // The units check must come first. Otherwise UNITS_CONTAINED would be indexed past its end
        // at weeks.
        if (units == UNITS.length-1 || duration < UNITS_CONTAINED[units])
        {
            String result = Long.toString(duration)+UNITS[units];

            if (units != 0)
            {
                if (lastDuration != 0)
                {
                    result += " "+Long.toString(lastDuration)+UNITS[units-1];
                }
            }
            
            return result;
        }
        else
        {
            return getFormattedTimeDuration(duration / UNITS_CONTAINED[units], duration % UNITS_CONTAINED[units], units+1);
        }
    }
}
