package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.ThreadLocalData;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;

/**
 * <p>SDL tag that is basically the same thing as timer stop tag but
 * it is NOT the end of the timer. You can call it more then once on the same
 * timer and it will output each time depending on the locations of the tag.</p>
 * <p>Keep in mind that time is measured in millis but output and converted
 * into seconds. Also, if the running timer name is not unique it can not
 * be garanteed to work correctly. For example, having a nested running timer with
 * same name as its ancester...</p>
 *
 * <p><b>Tag Body Is:</b> A valid MessageFormat/SDL string. The string will
 * have the following order as parameters --> <code>Start Time in millis, Start
 * Time in seconds (format), Stop Time in millis, Stop Time in seconds (format),
 * Elapsed Time in millis, Elapsed Time in seconds (format)</code>. For example,
 * you can do this in the body of the tag --> <code>{0} to {2} = {4}</code>. Note
 * that the MasterTimerStart is available for output.</p>
 * <p><b>Valid Tag Attributes:</b></p>
 * <ul>
 *     <li><b>name</b> &mdash; The name of the timer you want. It defaults is
 *     "timer". <b>Tip</b>: You will be needing it more then once.</li>
 * </ul>
 *
 *
 */
public class TimerLap extends TimerTag
{
	public TimerLap(Configuration config)
	{
		super(config);
	}

    /**
     * Similar to the timer stop, but different because it is not the end.
     * @param aLap The current time the lap is occurring at
     * @param aTimerName The name of the timer to store variables in the scope
     * @param anOutputFormat The format of output to show at the lap time
     * @return Output for the timer
     */
    @Override
	protected String doTimerAction( Scope aScope, long aLap, String aTimerName, MessageFormat anOutputFormat )
    {
        DateFormat precisionTime = getPrecisionTimeFormat();

        Long lap_ms = new Long( aLap );
        String lap_sec = precisionTime.format( new Date( aLap ) );

        // The previous lap time is used if there is one, otherwise the timer's start time.
        Object lapstart_ms = aScope.getGlobalVariable( aTimerName + TimerTag.LAP_TIME_MILLIS_VARIABLE_SUFFIX );
        if( lapstart_ms == null )
        {
            // no previous lap time stored, so get the running time start time
            lapstart_ms = aScope.getGlobalVariable( aTimerName + TimerTag.START_TIME_MILLIS_VARIABLE_SUFFIX );
        }
        // The new lap time is stored before the elapsed time is worked out, so the next lap
        // measures from this one.
        aScope.setGlobalVariable( aTimerName + TimerTag.LAP_TIME_MILLIS_VARIABLE_SUFFIX, lap_ms );
        aScope.setGlobalVariable( aTimerName + TimerTag.LAP_TIME_SECONDS_VARIABLE_SUFFIX, lap_sec );

        String lapstart_sec, elapsed_ms_str, elapsed_sec_str;
        try
        {
            // When neither a lap nor a start time exists, the placeholder string is stored, so the
            // Long cast fails on purpose and the catch fills in the placeholder outputs.
            if( lapstart_ms == null )
            {
                // the placeholder fails the cast below and is handled there
                lapstart_sec = elapsed_ms_str = elapsed_sec_str = TimerTag.OUTPUT_UNAVAILABLE_PLACEHOLDER;
                lapstart_ms = TimerTag.OUTPUT_UNAVAILABLE_PLACEHOLDER;
            }

            long lastlap = ( ( Long )lapstart_ms ).longValue();
            lapstart_sec = precisionTime.format( new Date( lastlap ) );
            long elapsed_ms = aLap - lastlap;
            // Example: 1500 ms gives 1.5, formatted as "01.500".
            double elapsed_sec = ( elapsed_ms / 1000.0 );
            elapsed_ms_str = String.valueOf( elapsed_ms );
            elapsed_sec_str = TimerTag.TWO_DIGITS_PLUS_THREE_DECIMALS.format( elapsed_sec );

            aScope.setGlobalVariable( aTimerName + TimerTag.ELAPSED_LAP_TIME_MILLIS_VARIABLE_SUFFIX, elapsed_ms_str );
            aScope.setGlobalVariable( aTimerName + TimerTag.ELAPSED_LAP_TIME_SECONDS_VARIABLE_SUFFIX, elapsed_sec_str );
        }
        catch( ClassCastException cce )
        {
            lapstart_sec = elapsed_ms_str = elapsed_sec_str = TimerTag.OUTPUT_UNAVAILABLE_PLACEHOLDER;
            lapstart_ms = TimerTag.OUTPUT_UNAVAILABLE_PLACEHOLDER;
        }

        if( anOutputFormat != null )
        {
            try
            {
                // Time since the master start of the current thread; this is argument {6} in the
                // output format.
                long master_elapsed = aLap - ThreadLocalData.getMasterStartTime();
                String master_elapsed_ms = String.valueOf( master_elapsed );
                String master_elapsed_sec = TimerTag.TWO_DIGITS_PLUS_THREE_DECIMALS.format( master_elapsed / 1000.0 );

                // Argument order: {0} lap start ms, {1} its formatted time, {2} lap ms, {3} its
                // formatted time, {4} and {5} elapsed, {6} and {7} master elapsed.
                return anOutputFormat.format( new Object[]{
                        lapstart_ms,
                        lapstart_sec,
                        lap_ms,
                        lap_sec,
                        elapsed_ms_str,
                        elapsed_sec_str,
                        master_elapsed_ms,
                        master_elapsed_sec
                } );
            }
            catch( IllegalArgumentException iae )
            {
                // Raised when the pattern cannot format the arguments it is given.
                return "(bad output format)";
            }
        }
        else
        {
            // With no format there is no output, so nothing is added to the summary.
            return null;
        }
    }
}
