package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

/**
 * Base class for the timer tags.
 */
public abstract class TimerTag extends Tag {

    /** The output timer start time, in millis format (UNIX timestamp). */
    public static final String START_TIME_MILLIS_VARIABLE_SUFFIX = ".starttime.raw";
    /** The output timer start time suffix, as a constructed value. */
    public static final String START_TIME_SECONDS_VARIABLE_SUFFIX = ".starttime.formatted";
    /** The output timer last lap time, in millis format (UNIX timestamp). */
    public static final String LAP_TIME_MILLIS_VARIABLE_SUFFIX = ".laptime.raw";
    /** The output timer last lap time suffix, as a constructed value. */
    public static final String LAP_TIME_SECONDS_VARIABLE_SUFFIX = ".laptime.formatted";
    /** The output timer end time, in millis format (UNIX timestamp). */
    public static final String STOP_TIME_MILLIS_VARIABLE_SUFFIX = ".stoptime.raw";
    /** The output timer end time suffix, as a constructed value. */
    public static final String STOP_TIME_SECONDS_VARIABLE_SUFFIX = ".stoptime.formatted";
    /** The output timer elapsed time suffix, as a constructed millisecond-based value. */
    public static final String ELAPSED_TIME_MILLIS_VARIABLE_SUFFIX = ".elapsed.millis";
    /** The output timer elapsed time suffix, as a constructed second-based value. */
    public static final String ELAPSED_TIME_SECONDS_VARIABLE_SUFFIX = ".elapsed.seconds";
    /** The output timer elapsed lap time suffix, as a constructed millisecond-based value. */
    public static final String ELAPSED_LAP_TIME_MILLIS_VARIABLE_SUFFIX = ".elapsed.lap.millis";
    /** The output timer elapsed lap time suffix, as a constructed second-based value. */
    public static final String ELAPSED_LAP_TIME_SECONDS_VARIABLE_SUFFIX = ".elapsed.lap.seconds";

    /** The "timer name" attribute name. */
    public static final String ATTR_TIMER_NAME = "name";
    /** The "included summary" attribute name. */
    public static final String ATTR_SUMMARY_TIMER_NAME = "summary";
    /** The timer name to use when *name* isn't specified. */
    public static final String DEFAULT_TIMER_NAME = "timer";
    /** The output timer summary suffix, as a constructed value. */
    public static final String TIMER_SUMMARY_VARIABLE_NAME_SUFFIX = "__summary";
    
    /**
     * The number format for containing durations in seconds. DecimalFormat is not thread-safe, so
     * this one shared instance synchronizes its formatting.
     */
    public static final NumberFormat TWO_DIGITS_PLUS_THREE_DECIMALS = new DecimalFormat("#00.000") {
        @Override
        public synchronized StringBuffer format(double number, StringBuffer result, FieldPosition fieldPosition) {
            return super.format(number, result, fieldPosition);
        }

        @Override
        public synchronized StringBuffer format(long number, StringBuffer result, FieldPosition fieldPosition) {
            return super.format(number, result, fieldPosition);
        }
    };
    /**
     * This placeholder also stands in for the raw start time in the output.
     */
    public static final String OUTPUT_UNAVAILABLE_PLACEHOLDER = "!!!";
    // Used for values that can't be computed, e.g. when a timerStop refers to a timer whose start time
    // isn't available.
    
    public static final DateFormat getPrecisionTimeFormat() {
        // A new instance is made on each call because SimpleDateFormat isn't thread-safe. The "HH"
        // pattern is the 24-hour clock.
        return new SimpleDateFormat("HH:mm:ss.SSS");
    }
    
    /**
     * Final, so every timer tag shares the disabled check, the time capture and the summary
     * bookkeeping.
     */
    @Override
    public final void eval(final Scope s, final PrintWriter out) throws IOException {
        if (!Debug.timing.enabled()) {
            return;
        }
        
        // The time is captured before the body is evaluated, so the time spent rendering the
        // format is not counted.
        long now = System.currentTimeMillis();
		final String timername = getAttributeValue(ATTR_TIMER_NAME, s, DEFAULT_TIMER_NAME);
		MessageFormat mf = null;
		
		if (hasChildren()) {
			// The tag body is the output message format.
			mf = new MessageFormat(getEvalChildrenResult(s));
		}
	        
		String output = doTimerAction(s, now, timername, mf);
		if (output != null) {
	        String sumvarname = timername + TIMER_SUMMARY_VARIABLE_NAME_SUFFIX;
        	// The summary is kept as a mutable StringBuilder and appended to in place.
        	StringBuilder summary = s.getGlobalVariable(sumvarname, StringBuilder.class);
        	if (summary == null) {
        		summary = new StringBuilder(output);        		
        	} else {
        		summary.append(output);
        	}
        	// Each output takes its own line.
        	summary.append("\n");
	        
	        
            String include_summary_name = getAttributeValue(ATTR_SUMMARY_TIMER_NAME, s, null);
            if (include_summary_name != null) {
    	        // The included summary's contents are copied in at this point, so later additions
    	        // to it are not reflected here.
    	        final Object include_summary = s.getGlobalVariable(include_summary_name + TIMER_SUMMARY_VARIABLE_NAME_SUFFIX);
    	        if (include_summary != null) {
    	        	// Append the included summary after this timer's output.
                    summary.append(include_summary);
    	        }
            }
        	
        	// This store is needed the first time, when a new builder was created.
        	s.setGlobalVariable(sumvarname, summary);
		}
    }
    
    /**
     * Perform the timer reporting function.  The common actions, such as reading the timer name and
     * building the message format, are done outside this method.  The returned value is used to append to
     * the summary.
     * 
     * @param s the scope
     * @param now the current time in milliseconds
     * @param timername the name of the timer
     * @param mf the output format, or null when there is no output
     * @return The output of the method, which is appended to the summary for the given timer.
     */
    protected abstract String doTimerAction(Scope s, long now,
    		String timername, MessageFormat mf);

}
