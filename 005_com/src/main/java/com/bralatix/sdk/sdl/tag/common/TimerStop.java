package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.ThreadLocalData;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;

/**
 * Stop action of a timer. Records the stop time, derives elapsed time from the stored start time,
 * and formats the output from these values.
 */
public class TimerStop extends TimerTag {
	
    @Override
    protected String doTimerAction(final Scope s, final long end, final String timername,
    		final MessageFormat format) {
    	DateFormat df = getPrecisionTimeFormat();

    	String start_sec = null;
    	String end_sec = null;
    	String elapsed_ms_str = null;
    	String elapsed_sec_str = null;
    	
    	Long start_ms = null;
    	Long end_ms = end;    	
    	Object _start_ms = null;
    	
    	// Variables
    	end_sec = df.format(new Date(end_ms));
    	// The stop time is stored before the start time is read, so it is set even when the start
    	// time is missing.
    	s.setGlobalVariable(timername + STOP_TIME_MILLIS_VARIABLE_SUFFIX, end_ms);
    	s.setGlobalVariable(timername + STOP_TIME_SECONDS_VARIABLE_SUFFIX, end_sec);
    	_start_ms = s.getGlobalVariable(timername + START_TIME_MILLIS_VARIABLE_SUFFIX);

    	try {
    		// A null start value unboxes to a NullPointerException on the next line, and a value
    		// that is neither a Long nor a numeric String throws ClassCastException or
    		// NumberFormatException. All are caught below.
    		start_ms = _start_ms instanceof String ? Long.valueOf((String) _start_ms) : (Long) _start_ms;
    		start_sec = df.format(new Date(start_ms));
    		
			// Example: start 1000 and end 3500 give elapsed_ms 2500 and elapsed_sec 2.5, formatted
			// as "02.500".
			long elapsed_ms = end - start_ms;
        	// Dividing two 'long's always results in a 'long'.
			double elapsed_sec = elapsed_ms / 1000.0;
			elapsed_ms_str = String.valueOf(elapsed_ms);
			elapsed_sec_str = TWO_DIGITS_PLUS_THREE_DECIMALS.format(elapsed_sec);
			s.setGlobalVariable(timername + ELAPSED_TIME_MILLIS_VARIABLE_SUFFIX, elapsed_ms_str);
			s.setGlobalVariable(timername + ELAPSED_TIME_SECONDS_VARIABLE_SUFFIX, elapsed_sec_str);
			// The raw start time is stored back as a String, which a later stop parses back.
			s.setGlobalVariable(timername + START_TIME_MILLIS_VARIABLE_SUFFIX, _start_ms.toString());
    	} catch (NullPointerException | ClassCastException | NumberFormatException npe) {
    		// Whatever went wrong above, the values that couldn't be computed are shown as placeholders.
    		_start_ms = elapsed_sec_str = elapsed_ms_str = start_sec = OUTPUT_UNAVAILABLE_PLACEHOLDER;
		}
	
    	// Output
    	if (format != null) {
        	try {
        		// This is the time since the master start held in ThreadLocalData, and it does not
        		// depend on this timer's start.
        		long master_elapsed = end_ms - ThreadLocalData.getMasterStartTime();
            	String master_elapsed_ms = String.valueOf(master_elapsed);
            	String master_elapsed_sec = TWO_DIGITS_PLUS_THREE_DECIMALS.format((double) master_elapsed / 1000.0);
            	
        		// Argument indexes used by the message format: 0 raw start, 1 formatted start, 2
        		// raw end, 3 formatted end, 4 elapsed ms, 5 elapsed s, 6 master ms, 7 master s.
        		return format.format(new Object[] {
        				_start_ms, start_sec, end_ms, end_sec, elapsed_ms_str, elapsed_sec_str,
        				master_elapsed_ms, master_elapsed_sec });
        	} catch (IllegalArgumentException iae) {
        		// This is returned when the pattern and the arguments don't fit, and the text is
        		// still appended to the summary.
        		return "(bad output format)";
        	}
    	}
		
        // Without a body format nothing is returned, so nothing is added to the summary.
        return null;
    }
    
}
