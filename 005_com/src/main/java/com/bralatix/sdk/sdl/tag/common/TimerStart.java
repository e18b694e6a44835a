/*
 * Stores a named timer's start as the global variables name.starttime.raw (a Long) and
 * name.starttime.formatted; TimerLap reads the raw value when no lap has been recorded. With a
 * MessageFormat it returns the formatted start details, otherwise null.
 */
package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.ThreadLocalData;

import java.text.MessageFormat;
import java.util.Date;

/**
 * Records the start time of a named timer and optionally formats the start details.
 */
public class TimerStart extends TimerTag
{
  protected String doTimerAction(Scope scope, long dt_ms, String timername, MessageFormat msgfmt)
  {
    Long start_ms = Long.valueOf(dt_ms);
    String start_sec = getPrecisionTimeFormat().format(new Date(dt_ms));
    
    // publish the values
    scope.setGlobalVariable(timername + ".starttime.raw", start_ms);
    scope.setGlobalVariable(timername + ".starttime.formatted", start_sec);
    
    // if requested, publish the output
    if (msgfmt != null)
    {
      try
      {
        // Time since the thread's master start: 2500 ms gives 2.5 seconds in the two-digit,
        // three-decimal format.
        long t = dt_ms - ThreadLocalData.getMasterStartTime();
        String t_ms = String.valueOf(t);
        double dt_sec = (double)t / 1000;
        String t_sec = TWO_DIGITS_PLUS_THREE_DECIMALS.format(dt_sec);
        
        // Arguments are {0} raw start, {1} formatted start, {2} milliseconds and {3} seconds since
        // the master start.
        Object[] msgParams = new Object[] { start_ms, start_sec, t_ms, t_sec };
        return msgfmt.format(msgParams);
      }
      catch (IllegalArgumentException iae)
      {
        // A format that rejects the arguments yields this fixed text instead of an exception.
        return "(bad output format)";
      }
    }
    return null;
  }
}
