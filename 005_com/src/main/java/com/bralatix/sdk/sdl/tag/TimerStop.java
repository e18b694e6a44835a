package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.ThreadLocalData;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;

/**
 * <p>SDL tag that is basically a way of timing blocks of
 * code. It uses the stop tag.</p>
 * <p>This uses System.currentTimeMillis to get the time. So keep in mind that
 * time is measured in millis but output and converted into seconds. Also, if
 * the running timer name is not unique it can not be garanteed to work correctly.
 * For example, having a nested running timer with same name as its ancester...</p>
 *
 * <p><b>Tag Body Is:</b> A valid MessageFormat/SDL string. The string will
 * have the following order as parameters --> <code>Start Time in millis, Start
 * Time in seconds (fancy format), Stop Time in millis, Stop Time in seconds
 * (fancy format), Elapsed Time in millis, Elapsed Time in seconds (fancy
 * format)</code>. For example, you can do this in the body of the tag -->
 * <code>{0} to {2} = {4}</code>. Note that the MasterTimerStart is available
 * for output.</p>
 * <p><b>Valid Tag Attributes:</b></p>
 * <ul>
 *     <li><b>name</b> &mdash; The name of the timer you want. It defaults is
 *     "timer". <b>Tip</b>: You will be needing it more then once. It is also
 *     used as part of the summary keys.</li>
 *     <li><b>summary</b> &mdash; The name of the timer whose summary you want
 *     to append to this one.</li>
 * </ul>
 *
 *
 */
public class TimerStop extends TimerTag
{
	public TimerStop(Configuration config)
	{
		super(config);
	}

    /**
     * Finishes off a timer by calculating the elapsed time from the start to
     * stop and storing it in the <code>Scope</code>. This has a format using
     * <code>MessageFormat</code>. You can put anything you want in the format
     * and the following parameters are filled in order for you to use: Start
     * Time in millis, Start Time in seconds (fancy format), Stop Time in
     * millis, Stop Time in seconds (fancy format), Elapsed Time in millis,
     * Elapsed Time in seconds (fancy format).
     *
     * @param aStop The time the timer stopped
     * @param aTimerName The name of the timer to store variables in the scope
     * @param anOutputFormat The format of data to output at the stop time
     * @param aScope The current SDL state
     * @return The summary information for the timer
     */
    @Override
	protected String doTimerAction( Scope aScope, long aStop, String aTimerName, MessageFormat anOutputFormat )
    {
        DateFormat precisionTime = getPrecisionTimeFormat();

        Long end_ms = new Long( aStop );
        String end_sec = precisionTime.format( new Date( aStop ) );

        aScope.setGlobalVariable( aTimerName + TimerTag.STOP_TIME_MILLIS_VARIABLE_SUFFIX, end_ms );
        aScope.setGlobalVariable( aTimerName + TimerTag.STOP_TIME_SECONDS_VARIABLE_SUFFIX, end_sec );

        // Null when no start tag ran under this name; the NullPointerException catch handles that
        // case.
        Object start_ms = aScope.getGlobalVariable( aTimerName + TimerTag.START_TIME_MILLIS_VARIABLE_SUFFIX );

        String start_sec, elapsed_ms_str, elapsed_sec_str;
        try
        {
            // A start time left as a String by an earlier stop is parsed back.
            long start = ( start_ms instanceof String ) ? Long.parseLong( ( String )start_ms )
                                                        : ( ( Long )start_ms ).longValue();
            start_sec = precisionTime.format( new Date( start ) );
            long elapsed_ms = aStop - start;
            double elapsed_sec = ( elapsed_ms / 1000.0 );
            elapsed_ms_str = String.valueOf( elapsed_ms );
            elapsed_sec_str = TimerTag.TWO_DIGITS_PLUS_THREE_DECIMALS.format( elapsed_sec );

            aScope.setGlobalVariable( aTimerName + TimerTag.ELAPSED_TIME_MILLIS_VARIABLE_SUFFIX, elapsed_ms_str );
            aScope.setGlobalVariable( aTimerName + TimerTag.ELAPSED_TIME_SECONDS_VARIABLE_SUFFIX, elapsed_sec_str );
            
            // replace the stored start time with its text form
            aScope.setGlobalVariable( aTimerName + TimerTag.START_TIME_MILLIS_VARIABLE_SUFFIX, start_ms.toString() );
        }
        catch( NullPointerException npe )
        {
            // A missing start time produces "!!!" in every start and elapsed field.
            start_sec = elapsed_ms_str = elapsed_sec_str = TimerTag.OUTPUT_UNAVAILABLE_PLACEHOLDER;
            start_ms = TimerTag.OUTPUT_UNAVAILABLE_PLACEHOLDER;
        }
        catch( ClassCastException | NumberFormatException cce )
        {
            start_sec = elapsed_ms_str = elapsed_sec_str = TimerTag.OUTPUT_UNAVAILABLE_PLACEHOLDER;
            start_ms = TimerTag.OUTPUT_UNAVAILABLE_PLACEHOLDER;
        }

        if( anOutputFormat != null )
        {
            try
            {
                long master_elapsed = aStop - ThreadLocalData.getMasterStartTime();
                String master_elapsed_ms = String.valueOf( master_elapsed );
                String master_elapsed_sec = TimerTag.TWO_DIGITS_PLUS_THREE_DECIMALS.format( master_elapsed / 1000.0 );

                // Same argument order as the lap tag, with the stop time in {2} and {3}.
                return anOutputFormat.format( new Object[]{
                        start_ms,
                        start_sec,
                        end_ms,
                        end_sec,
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
            return null;
        }
    }
}
