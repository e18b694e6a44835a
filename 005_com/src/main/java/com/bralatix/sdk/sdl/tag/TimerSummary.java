package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <p>SDL tag that outputs the summary of the timer</p>
 *
 * <p><b>Valid Tag Attributes:</b></p>
 * <ul>
 *     <li><b>name</b> &mdash; The name of the timer you want. It defaults is
 *     "timer".</li>
 * </ul>
 *
 *
 */
public class TimerSummary extends Tag
{
	public TimerSummary(Configuration config)
	{
		super(config);
	}

    @Override
	public void eval( Scope aScope, PrintWriter anOut ) throws IOException
    {
        // Prints only while timing debug is on, just as the timer tags record only then.
        if( Debug.timing.enabled() == true )
        {
            String timername = getAttributeValue( TimerTag.ATTR_TIMER_NAME, aScope, TimerTag.DEFAULT_TIMER_NAME );
            Object summary = aScope.getGlobalVariable( timername + TimerTag.TIMER_SUMMARY_VARIABLE_NAME_SUFFIX );
            if( summary != null )
            {
                // The summary holds one line per timer action, in the order the actions ran.
                anOut.print( summary );
            }
        }
    }
}
