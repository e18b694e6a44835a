/*
 * Prints the time between a start date and an end date, each read as milliseconds from the start=
 * and end= attributes and defaulting to the context's current date. The format= attribute chooses
 * raw milliseconds, a day count, or "normal" output. Normal output is handed to an embedded
 * FormatDuration, whose values come from a scope variable set just before it is evaluated. The
 * outer tag forwards its attributes, filename and line number to that formatter and gives it all
 * children, so the body is evaluated only through the formatter.
 */
package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.Template;
import com.bralatix.sdk.sdl.tag.lang.LoopNone;
import com.bralatix.sdk.util.DurationFormats;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * outputs a date difference based on its start/end attribute and tag within the
 * current Scope.
 * 
 *
 */
public class DateDifferenceDuration extends Tag {
    /**
     * The scope variable through which getFormattedNormal passes the computed difference to
     * DateDifferenceProperties.getMilliseconds; it holds a value only during that call.
     */
    private final static String VAR_MS_COMPUTED = "__ms_computed";
    /**
     * Created in the constructor and kept in step by the overridden setup methods below, so it
     * sees the same attributes as this tag.
     */
    private final FormatDuration formatDuration;
    
    private static class DateDifferenceFormatDuration extends FormatDuration {
        
        private DateDifferenceFormatDuration(Configuration parent) {
            super(parent);
        }
    
        /**
         * Reports the whole duration as milliseconds and zero for every larger unit, so the
         * formatter sees the full difference in one unit.
         */
        private final class DateDifferenceProperties extends DurationFormats.GetPropertyValues {

            private final Scope scope;
        
            public DateDifferenceProperties(Scope scope) {
                // Attribute lookups use the formatter's own attributes, evaluated in the given
                // scope.
                super(DateDifferenceFormatDuration.this.getAttributesAsGetProperty(scope));
                this.scope = scope;
            }
        
            @Override
            public final double getMilliseconds() {
                return SimpleProperties.loadDouble(scope, VAR_MS_COMPUTED);
            }
            
            @Override
            public final double getSeconds() {
                return 0d;
            }
            
            @Override
            public final double getMinutes() {
                return 0d;
            }
            
            @Override
            public final double getHours() {
                return 0d;
            }
            
            @Override
            public final double getDays() {
                return 0d;
            }
            
            @Override
            public final double getWeeks() {
                return 0d;
            }
            
            @Override
            public final double getYears() {
                return 0d;
            }
         
        
        }
    
        @Override
        protected final DurationFormats.Values getDurationValues(Scope iScope) {
            return(new DateDifferenceProperties(iScope));
        }
    
    }

    public DateDifferenceDuration(Configuration parent) {
        super(parent);
        
        formatDuration = new DateDifferenceDuration.DateDifferenceFormatDuration(parent);
    }

    @Override
    public void addAttribute(Attribute iAttribute) {
        super.addAttribute(iAttribute);
        // Format options written on this tag reach the "normal" output only because they are
        // copied here.
        formatDuration.addAttribute(iAttribute);
    }

    @Override
    public void setFilename(String iFilename) {
        super.setFilename(iFilename);
        formatDuration.setFilename(iFilename);    
    }

    @Override
    public void setLineNumber(int iNumber) {
        super.setLineNumber(iNumber);
        formatDuration.setLineNumber(iNumber);        
    }
    
    @Override
    public void addChild(Template iChild) {
        // Children are not passed to super: the formatter alone owns the body, and hasChildren
        // reports true regardless.
        formatDuration.addChild(iChild);
    }
    
    @Override
    public void setChildren(List<Template> iChildren) {
        formatDuration.setChildren(iChildren);
    }

    @Override
    public boolean hasChildren() {
        return(true);
    }

    @Override
    public List<LoopNone> getVirtualLoopNoneChildren(Scope iScope, boolean[] oCanCacheResult) {
        return(formatDuration.getVirtualLoopNoneChildren(iScope, oCanCacheResult));
    }
   
    @Override
    public final void eval(Scope iScope, PrintWriter iWriter)
            throws IOException {        
        String formattedDuration = getFormattedDuration(iScope, getDurationStartDate(iScope), getDurationEndDate(iScope));
        // A null result, such as a missing default= value, prints nothing.
        if (formattedDuration != null) {
            iWriter.print(formattedDuration);
        }
        
    }
    
    /**
     * gets the duration in the desired format
     * 
     * @return the default value if the start/end dates are missing
     */
    private final String getFormattedDuration(Scope iScope, Date iStartDate, Date iEndDate) {
        String retVal;

        // When either date is null, the default= attribute is used instead of a difference.
        if ((iStartDate == null) || (iEndDate == null)) {
            retVal = getDefaultValue(iScope);
        } else {
            // End minus start, so an end before the start gives a negative value: end 1000 and
            // start 4000 give -3000.
            long durationMillis = iEndDate.getTime() - iStartDate.getTime();
            
            // A null format becomes an empty string and falls to the days branch. Lower-casing
            // lets "RAW" or "Normal" match, and any unknown value also gives days.
            switch (StringUtils.defaultString(getFormat(iScope)).toLowerCase()) {
            case "raw":
                retVal = String.valueOf(durationMillis);
                break;
            case "normal":
                retVal = getFormattedNormal(iScope, durationMillis);
                break;
            case "days":
            default:
                retVal = getFormattedDays(iScope, durationMillis);
                break;
            }
        }
        
        return(retVal);
    }
    
    protected String getFormat(Scope iScope) {
        return(getAttributeValue("format", iScope, "days"));
    }

    private final String getFormattedNormal(Scope iScope, long iDurationMillis) {
        String retVal;
        // The duration must be in the scope before evaluation because DateDifferenceProperties
        // reads it back from there; the finally block clears it even when evaluation fails.
        SimpleProperties.saveDouble(iScope, VAR_MS_COMPUTED, iDurationMillis);
        try {
            retVal = formatDuration.getEvalResult(iScope);
        } catch (IOException e) {
            Debug.logError(e, "Failed to evaluate " + formatDuration);
            retVal = "";
        } finally {
            // clean up the computed value
            SimpleProperties.saveString(iScope, VAR_MS_COMPUTED, null);
        }
        
        return(retVal);
    }
    
    private final String getFormattedDays(Scope iScope, long iDurationMillis) {
        String retVal;

        // days 
        int diffDays = (int) ((((iDurationMillis / 24L) / 60L) / 60L) / 1000L);
        // The chained integer divisions truncate toward zero, so 216,000,000 ms (2.5 days) gives 2
        // and -129,600,000 ms gives -1. Only exactly 1 uses the singular key, so 0 and -1 take the
        // plural.
        String dayString = (diffDays == 1 ? i18n.core("slice_day") : i18n.core("slice_day_plural"));
        String ret = diffDays + " " + dayString;
        
        // With html on (the default), the text is wrapped in a span whose class is neg, zero or
        // pos by the sign of the day count; 2 days gives class "pos".
        if (useHtml(iScope)) {
            String currentClass = "zero";
            if (diffDays < 0) {
                currentClass = "neg";
            } else if (diffDays == 0) {
                currentClass = "zero";
            } else if (diffDays > 0) {
                currentClass = "pos";
            }
            
            retVal = "<span class=\"" + currentClass + "\">" + ret +"</span>";
        } else {
            retVal = ret;
        }

        return retVal;
    }

    protected boolean useHtml(Scope iScope) {
        return(getBooleanAttributeValue("html", iScope, true));
    }
    
    protected Date getDurationStartDate(Scope iScope) {
        return(getDateFromAttributeValue(iScope, "start"));
    }
    
    protected Date getDurationEndDate(Scope iScope) {
        return(getDateFromAttributeValue(iScope, "end"));
    }
    
    protected Date getDateFromAttributeValue(Scope iScope, String iAttributeName) {
        return(getDateFromAttributeValue(iScope, iAttributeName, iScope.getContext().getTodaysDate()));
    }

    protected Date getDateFromAttributeValue(Scope iScope, String iAttributeName, Date iDefaultValue) {
        // Long.MIN_VALUE marks a missing or unparsable attribute and selects the default date, so
        // a literal Long.MIN_VALUE value is treated the same way.
        long longValue = NativeTypeConversion.string2long(getAttributeValue(iAttributeName, iScope), Long.MIN_VALUE);
        Date retVal;
        
        if (longValue == Long.MIN_VALUE) {
            retVal = iDefaultValue;
        } else {
            retVal = new Date(longValue);
        }
        
        return(retVal);
    }

    protected String getDefaultValue(Scope iScope) {
        // Null when the default= attribute is absent.
        return(getAttributeValue("default", iScope, null));
    }

}
