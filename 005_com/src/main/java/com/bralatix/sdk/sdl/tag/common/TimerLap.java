package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.ThreadLocalData;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;

/**
 * Records a lap time for a named timer, publishes the elapsed time since the
 * previous lap (or the start) and optionally formats the lap details.
 */
public class TimerLap extends TimerTag
{
  protected String doTimerAction(Scope scope, long dt_ms, String timername, MessageFormat msgfmt)
  {
    DateFormat df = getPrecisionTimeFormat();
    Long lap_ms = Long.valueOf(dt_ms);
    String lap_sec = df.format(new Date(dt_ms));
    
    // the lap references the last lap if there was one, or it just
    // references the starting point that was recorded if this is the
    // first "lap"
    Object lapstart_ms = scope.getGlobalVariable(timername + ".laptime.raw");
    // The first lap of a timer measures from the recorded start time instead of a previous lap.
    if (lapstart_ms == null)
    {
      lapstart_ms = scope.getGlobalVariable(timername + ".starttime.raw");
    }
    
    // save the current current lap as the new last lap
    scope.setGlobalVariable(timername + ".laptime.raw", lap_ms);
    scope.setGlobalVariable(timername + ".laptime.formatted", lap_sec);
    
    // calculate elapsed time
    String lapstart_sec, elapsed_ms_str, elapsed_sec_str;
    try
    {
      // With no start or lap recorded, the "!!!" values are set but the cast below still throws
      // ClassCastException, which the catch handles.
      if (lapstart_ms == null)
      {
        lapstart_ms = "!!!";
        lapstart_sec = "!!!";
        elapsed_ms_str = "!!!";
        elapsed_sec_str = "!!!";
      }
      long lastlap_ms = ((Long)lapstart_ms).longValue();
      
      lapstart_sec = df.format(new Date(lastlap_ms));
      // e.g. last lap 1000 ms and now 2534 ms gives 1534 ms, shown as 1.534 seconds.
      long elapsed_ms = dt_ms - lastlap_ms;
      double elapsed_sec = (double)elapsed_ms / 1000;
      
      elapsed_ms_str = String.valueOf(elapsed_ms);
      elapsed_sec_str = TWO_DIGITS_PLUS_THREE_DECIMALS.format(elapsed_sec);
      
      scope.setGlobalVariable(timername + ".elapsed.lap.millis", elapsed_ms_str);
      scope.setGlobalVariable(timername + ".elapsed.lap.seconds", elapsed_sec_str);
    }
    catch (ClassCastException cce)
    {
      lapstart_ms = "!!!";
      lapstart_sec = "!!!";
      elapsed_ms_str = "!!!";
      elapsed_sec_str = "!!!";
    }
    
    // now for the print out
    if (msgfmt != null)
    {
      try
      {
        // last_timestamp, last_readable, lap_timestamp, lap_readable
        // elapsed_millis, elapsed_seconds_str, t_millis, t_seconds
        
        // elapsed time since the master start time
        long t = dt_ms - ThreadLocalData.getMasterStartTime();
        String t_ms = String.valueOf(t);
        double dt_sec = (double)t / 1000;
        String t_sec = TWO_DIGITS_PLUS_THREE_DECIMALS.format(dt_sec);
        // Argument order fixes the MessageFormat indices: {0}/{1} lap start, {2}/{3} this lap,
        // {4}/{5} lap elapsed, {6}/{7} time since the master start.
        Object[] msgArgs = new Object[]{ lapstart_ms, lapstart_sec,
          lap_ms, lap_sec,
          elapsed_ms_str, elapsed_sec_str,
          t_ms, t_sec };
        
        return msgfmt.format(msgArgs);
      }
      catch (IllegalArgumentException iae)
      {
        return "(bad output format)";
      }
    }
    return null;
  }
}
