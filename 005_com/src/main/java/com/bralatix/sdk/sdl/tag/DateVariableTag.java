package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.UTCCalendarDateRange;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

/**
 * <P>
 * This tag pastes a date from a traction/sdl variable.
 * </P>
 * 
 * <p>
 * Because variable values are typed and forced to match java object types, we
 * allow dates to be cast in different types. In general, date:s are derived
 * from encoded long values that represent milliseconds from the epoch.
 * </p>
 *
 * <p>The following types are handled by default:</p>
 *
 * <ul>
 * <li>Date</li>
 * <li>Long</li>
 * <li>String (which is parsed into a Long)</li>
 * <li>UTCDisplayDate</li>
 * <li>UTCCalendarDateRange</li>
 * </ul>
 *
 * <p>If a more specialized handler is needed, override
 * {@link #handleOtherValueType(Scope, Object)} to handle the value. Be sure
 * to check to make sure you aren't handling one of the default types.
 * </p>
 * 
 * <p>
 * <code>
 *   <skin id="DateVariable">
 *      <date>
 *         <var name="oursite.currentDate"/>            
 *      </date>
 *   </skin>
 * </code>
 * </p>
 */
public class DateVariableTag extends DateTag {
    public DateVariableTag(Configuration config) {
        super(config);
    }


    public final Date getDate(Scope scope) {
        Object val = VariableTag.getVariableValue(this, scope);
        
        // With no variable value, a numeric "default" property is used; Long.MIN_VALUE marks it
        // absent, leaving today as the fallback.
        if (val == null) {
            long l = SimpleProperties.loadLong(
                    getConfiguration(), 
                    "default", 
                    Long.MIN_VALUE);
            if (l != Long.MIN_VALUE) {
                return new Date(l);
            } else {
                // last resort : today
                return scope.getContext().getTodaysDate();                
            }
        }
        
        if (val instanceof Date) {
            return (Date) val;
        }
        else if (val instanceof Long) {
            return new Date(((Long) val).longValue());
        }
        else if (val instanceof com.bralatix.sdk.UTCDisplayDate) {
            return ((UTCDisplayDate) val).getDate();
        }
        else if (val instanceof com.bralatix.sdk.UTCCalendarDateRange) {
            return handleUTCCalendarDateRange(scope, (UTCCalendarDateRange) val);
        }
        else {
            // Types not matched above, including String, reach the overridable handler.
            return handleOtherValueType(scope, val);
        }
    }


    /**
     * Override this to handle other types if desired.
     *
     * @param val Value from the Scope
     *
     * @return The correct date to return.
     */
    protected Date handleOtherValueType(Scope scope, Object val) {
        //
        // try to parse the value as a Long in the infamous
        // "catch-all" try and convert it to a Number in Java!
        //
        try {
            // Non-numeric text falls back to today's date rather than failing.
            return new Date(Long.parseLong(val.toString()));    
        } catch (NumberFormatException nfe) {
            // return the current date
            return scope.getContext().getTodaysDate();
        }        
    }


    private final Date handleUTCCalendarDateRange(Scope scope, UTCCalendarDateRange val) {
        // The start attribute's value chooses, else the "start" property (true when absent).
        if (getBooleanAttributeValue("start", scope, SimpleProperties.loadBoolean(
                        getConfiguration(), "start", true))) {
            return val.getStartDate();
        } else {
            // user must ask for 'end' explicitly
            return val.getEndDate();
        }
    }


    /**  
     * Overrides Tag.isAllDay to allow checking flag setting of a property var
     * and returning this as the all-day status.
     */
    public boolean isAllDay(final Scope scope) {
        final String varName = getConfiguration().getName();
        // Looks the variable up through VariableTag, as getDate does.
        final Object val     = VariableTag.getVariableValue(this, scope);
        boolean      ret;

        if (val instanceof UTCDisplayDate) {
            ret = ((UTCDisplayDate) val).isAllDay();
        } else if (val instanceof UTCCalendarDateRange) {
            ret = ((UTCCalendarDateRange) val).isAllDay();
        } else {
            // Values that carry no all-day flag defer to the base behaviour.
            ret = super.isAllDay(scope);
        }

        return ret;
    }

}
