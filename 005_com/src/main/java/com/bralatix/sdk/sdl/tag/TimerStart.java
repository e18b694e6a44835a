package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.ThreadLocalData;

import java.text.MessageFormat;
import java.util.Date;

/**
 * <p>SDL tag that is basically a way of timing blocks of
 * code. It uses the start tag.</p>
 * <p>This uses System.currentTimeMillis to get the time. So keep in mind that
 * time is measured in millis but output and converted into seconds. Also, if
 * the running timer name is not unique it can not be garanteed to work correctly.
 * For example, having a nested running timer with same name as its ancester...</p>
 * <p>Each time you start the timer. Make sure that you stop it or else it can
 * screw up things...</p>
 *
 * <p><b>Tag Body Is:</b> A valid MessageFormat/SDL string. The string will
 * have the following order as parameters --> <code>Start Time in millis, Start
 * Time in seconds (fancy format), Master Elapsed Time in millis, Master Elapsed
 * Time in seconds (fancy format)</code>. For example, you can do this in the body
 * of the tag --> <code>timer started at {0} millis and {1} seconds</code></p>
 * <p><b>Valid Tag Attributes:</b></p>
 * <ul>
 *     <li><b>name</b> &mdash; The name of the timer you want. It defaults is
 *     "timer". <b>Tip</b>: You will be needing it more then once.</li>
 * </ul>
 *
 *
 */
public class TimerStart extends TimerTag
{
	public TimerStart(Configuration config)
	{
		super(config);
	}

    /**
     * Just stores it and it immediately outputs it. It also calculates master
     * elapsed. This has a format using <code>MessageFormat</code>. You can put
     * anything you want in the format and the following parameters are filled
     * in order for you to use:<br/><dl>Start Time in millis<br/>Start Time in
     * seconds (fancy format)<br/>Master Elapsed Time in millis<br/>Master Elapsed
     * Time in seconds (fancy format)</dl>
     * @param aStart The time the timer started
     * @param aTimerName The name of the timer to store variables in the scope
     * @param anOutputFormat The format of output to show at the start time
     * @return Output for the timer
     */
    @Override
	protected String doTimerAction( Scope aScope, long aStart, String aTimerName, MessageFormat anOutputFormat )
    {
        // Stored as a Long because lap and stop cast this variable back to Long.
        Long start_ms = new Long( aStart );
        String start_sec = TimerTag.getPrecisionTimeFormat().format( new Date( aStart ) );

        // Restarting a timer under the same name overwrites the earlier start time.
        aScope.setGlobalVariable( aTimerName + TimerTag.START_TIME_MILLIS_VARIABLE_SUFFIX, start_ms );
        aScope.setGlobalVariable( aTimerName + TimerTag.START_TIME_SECONDS_VARIABLE_SUFFIX, start_sec );

        if( anOutputFormat != null )
        {
            try
            {
                // Example: a master start at 1000 and a timer start at 3500 give 2500, shown as
                // "02.500".
                long master_elapsed = aStart - ThreadLocalData.getMasterStartTime();
                String master_elapsed_ms = String.valueOf( master_elapsed );
                String master_elapsed_sec = TimerTag.TWO_DIGITS_PLUS_THREE_DECIMALS.format( master_elapsed / 1000.0 );
                
                // Argument order: {0} start ms, {1} start formatted, {2} master elapsed ms, {3}
                // master elapsed seconds.
                return anOutputFormat.format( new Object[]{
                        start_ms,
                        start_sec,
                        master_elapsed_ms,
                        master_elapsed_sec } );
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
