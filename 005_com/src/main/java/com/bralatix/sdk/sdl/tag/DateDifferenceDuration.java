package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.Template;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>Computes and formats the amount of time between two dates, either as
 * a number of days, in raw milliseconds, or in a more readable form.</p>
 *
 * <p>Valid attrs:</p>
 *
 * <ul>
 * <li>format : [days | normal | raw]</li>
 * <li>html   : boolean - default true; use html for return value. (relevant
 *           for the days format)</li>
 * </ul>
 *
 * @see FormatDuration
 */
public class DateDifferenceDuration extends Tag {
    public DateDifferenceDuration(Configuration config) {
        super(config);
    }


    /**
     * Scope variable that carries the computed difference into the wrapped FormatDuration for one
     * "normal" evaluation only.
     */
    private static final String VAR_MS_COMPUTED = "__ms_computed";
    
    /**
     * Wrapped formatter that reads only the milliseconds from the scope; every other unit getter
     * returns zero, so the whole duration is expressed from the millisecond value.
     */
    private final FormatDuration formatDuration = new FormatDuration() {


        protected final double getMilliseconds(Scope scope) {
            // the value is set in the scope before this tag is evaluated
            return SimpleProperties.loadDouble(scope, VAR_MS_COMPUTED);
        }

        
        protected double getSeconds(Scope scope) {
            // not used
            return 0.0d;
        }


        protected final double getMinutes(Scope scope) {
            // not used
            return 0.0d;
        }


        protected final double getHours(Scope scope) {
            // not used
            return 0.0d;
        }

        
        protected final double getDays(Scope scope) {
            // not used
            return 0.0d;
        }
        

        protected final double getWeeks(Scope scope) {
            // not used
            return 0.0d;
        }

       
        protected final double getYears(Scope scope) {
            // not used
            return 0.0d;
        }
    };
    
    
    
    /**
     * @see Tag#setConfiguration(com.bralatix.sdk.Configuration)
     */
    public void setConfiguration(Configuration config) {
        // Each setter below forwards to the wrapped formatter as well, so it sees the same
        // configuration, attributes, children and source position as this tag.
        super.setConfiguration(config);
        this.formatDuration.setConfiguration(config);
    }
    

    /**
     * @see Tag#addAttribute(com.bralatix.sdk.sdl.Attribute)
     */
    public void addAttribute(Attribute attribute) {
        super.addAttribute(attribute);
        this.formatDuration.addAttribute(attribute);
    }
    
    
    /**
     * @see Tag#setFilename(java.lang.String)
     */
    public void setFilename(String filename) {
        super.setFilename(filename);
        this.formatDuration.setFilename(filename);
    }
    
    
    /**
     * @see Tag#setLineNumber(int)
     */
    public void setLineNumber(int lineNumber) {
        super.setLineNumber(lineNumber);
        this.formatDuration.setLineNumber(lineNumber);
    }


    
    /**
     * @see Tag#addChild(com.bralatix.sdk.sdl.Template)
     */
    public void addChild(Template t) {
        super.addChild(t);
        this.formatDuration.addChild(t);
    }
    
    
    /**
     * @see Tag#setChildren(com.bralatix.sdk.sdl.Template[])
     */
    public void setChildren(Template[] t) {
        super.setChildren(t);
        this.formatDuration.setChildren(t);
    }
    
    
    /**
     * Writes the formatted duration between the start and end dates.
     */
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        // Both dates are resolved before formatting; an attribute that is absent or not a number
        // falls back to today's date.
        String formatted = getFormattedDuration(
                scope, getDurationStartDate(scope), getDurationEndDate(scope));
        // A null result only occurs when a date is null and no "default" attribute is set, in
        // which case nothing is printed.
        if (formatted != null) {
            out.print(formatted);
        }
    }


    private final String getFormattedDuration(Scope scope, Date start, Date end) {
        if (start == null || end == null) {
            return getDefaultValue(scope);
        }

        // End minus start, so the result is negative when end precedes start.
        long asMillis = end.getTime() - start.getTime();
        // A missing format becomes the empty string and is matched case-insensitively; any unknown
        // value falls through to "days".
        switch (StringUtils.defaultString(getFormat(scope)).toLowerCase()) {
            case "normal":
                return getFormattedNormal(scope, asMillis);
            case "raw":
                return String.valueOf(asMillis);
            case "days":
            default:
                return getFormattedDays(scope, asMillis);
        }
    }


    protected String getFormat(final Scope scope) {
        return getAttributeValue("format", scope, "days");
    }


    /**
     * Saves the value before evaluation and clears it in finally, so the variable is removed even
     * when evaluation throws.
     */
    private final String getFormattedNormal(Scope scope, long asMillis) {
        // the FormatDuration will re-use this value, so update the scope here
        // before invoking it. need to clean this up afterwards so the same
        // variable doesn't leak if it's reused.
        SimpleProperties.saveDouble(scope, VAR_MS_COMPUTED, asMillis);
        
        try {
            return getEvalResult(scope, formatDuration);
        }
        catch (IOException e) {
            Debug.logError(e, "Failed to evaluate " + formatDuration);
            // On an I/O failure the tag prints an empty string rather than propagating the error.
            return "";
        }
        finally {
            // clears the duration field so it doesn't poison somebody else.
            SimpleProperties.saveString(scope, VAR_MS_COMPUTED, null);
        }
    }


    private final String getFormattedDays(final Scope scope, long asMillis) {
        // Integer division truncates toward zero, so 36 hours gives 1 day and -36 hours gives -1
        // day; the cast to int can overflow for spans beyond roughly 5.8 million years.
        int days = (int) (asMillis / 24 / 60 / 60 / 1000);
        // Only exactly one day uses the singular label; zero and negative counts use the plural.
        String units = (days == 1) ? i18n.core("slice_day") : i18n.core("slice_day_plural");
        String formatted = days + " " + units;

        if (useHtml(scope)) {
            String cls;
            // The CSS class reflects the sign of the day count: "neg", "zero" or "pos".
            if (days < 0) {
                cls = "neg";
            }
            else if (days == 0) {
                cls = "zero";
            }
            else {
                cls = "pos";
            }

            return "<span class=\"" + cls + "\">" + formatted + "</span>";
        }
        else {
            return formatted;
        }
    }


    protected boolean useHtml(Scope scope) {
        // An absent or unparseable "html" attribute counts as true.
        return NativeTypeConversion.stringToBoolean(
                getAttributeValue("html", scope, null), true);
    }


    protected Date getDurationStartDate(Scope scope) {
        return getDateFromAttributeValue(scope, "start");
    }


    protected Date getDurationEndDate(Scope scope) {
        return getDateFromAttributeValue(scope, "end");
    }


    protected Date getDateFromAttributeValue(Scope scope, String attrName) {
        return getDateFromAttributeValue(
            scope, attrName, scope.getContext().getTodaysDate());
    }


    protected Date getDateFromAttributeValue(
            Scope scope, String attrName, Date defaultValue) {
        // Long.MIN_VALUE is used as the "absent or not a number" marker, so that exact timestamp
        // can never be given explicitly.
        long raw = NativeTypeConversion.string2long(
                getAttributeValue(attrName, scope), Long.MIN_VALUE);
        if (raw == Long.MIN_VALUE) {
            return defaultValue;
        }
        else {
            return new Date(raw);
        }
    }


    protected String getDefaultValue(final Scope scope) {
        return getAttributeValue("default", scope, null);
    }

}
