package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.ThreadLocalData;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;

/**  Captures an elapsed time lap. */
public class TimerLap extends TimerTag {

  public TimerLap(Configuration c) {
    super(c);
  }

  /**
   * Tries to get the previous lap time, or else the start time. If none can be found,
   * it uses a lap start of "!!!".
   * Captures the lap time:
   *   "<timername>.laptime.formatted" =    -the lap time as a string in the precision time format
   *   "<timername>.laptime.raw" =          -the lap time in a Long format
   * There are two elapsed lap time values stored, in whole milliseconds and decimal seconds:
   *   "<timername>.elapsed.lap.millis" =   -elapsed time since last lap in whole milliseconds
   *   "<timername>.elapsed.lap.seconds" =  -elapsed seconds in decimal (3 decimal places) since
   *                                         last lap
   * Neither elapsed value is stored if no previous lap or start time was found.
   *
   * @returns the lap output formatted with the given format, "(bad output format)" if
   *          formatting failed, or null if no format was given
   */

  @Override
  protected String doTimerAction(Scope scope, long newlap, String timername, MessageFormat format) {
    
    // This marker replaces every lap-start and elapsed value when no earlier time is known.
    final String ERR_MSG = "!!!";

    // Get the formatter for our timings.
    final DateFormat precisionTime = getPrecisionTimeFormat();
    
    //Capture the lap time "raw" in millis and formatted.
    Long lap_ms = newlap;
    String lap_sec = precisionTime.format(new Date(newlap));
    
    // The previous lap is preferred; the timer start is used only for the first lap.
    Object lapstart_ms = scope.getGlobalVariable(timername+".laptime.raw");
    if (lapstart_ms == null) {
      lapstart_ms = scope.getGlobalVariable(timername+".starttime.raw");
    }

    // The new lap is stored only after the previous one was read, otherwise elapsed would always
    // be 0.
    scope.setGlobalVariable(timername+".laptime.raw", lap_ms);
    scope.setGlobalVariable(timername+".laptime.formatted", lap_sec);

    String lapstart_sec;
    String elapsed_ms_str;
    String elapsed_sec_str;
    
    try{
      //If the lap start time is NOT there, it will be null - caught in ClassCastException
      if (lapstart_ms == null) throw new ClassCastException();
      // Get the previous lap time, cast it to a long
      long lastlap = (Long)lapstart_ms;
      //Get the start time as a string
      lapstart_sec = precisionTime.format(new Date(lastlap));
      // Example: last lap 1000, new lap 3500 gives 2500 ms and 2.500 seconds.
      long elapsed_ms = (newlap-lastlap);
      double elapsed_sec = elapsed_ms / 1000.0;
      elapsed_ms_str = String.valueOf(elapsed_ms);
      elapsed_sec_str = TWO_DIGITS_PLUS_THREE_DECIMALS.format(elapsed_sec);
      //Capture lap time with a standard name.
      scope.setGlobalVariable(timername+".elapsed.lap.millis", elapsed_ms_str);
      scope.setGlobalVariable(timername+".elapsed.lap.seconds", elapsed_sec_str);
      
    }catch (ClassCastException cce){
      // If we still don't have a valid time, we need to catch it
      lapstart_sec = elapsed_ms_str = elapsed_sec_str = ERR_MSG;
      // The raw start becomes the marker string too, so format argument {0} then prints "!!!".
      lapstart_ms = ERR_MSG;
    }

    
    /* FORMAT OUTPUT */
    
    //If we already set the logformat, then we finish right here by formatting lap time output.
    if (format != null) {    
      try {
        long master_elapsed = newlap-ThreadLocalData.getMasterStartTime();
        String master_elapsed_ms=String.valueOf(master_elapsed);
        String master_elapsed_sec=TWO_DIGITS_PLUS_THREE_DECIMALS.format(master_elapsed / 1000.0);

        // Arguments in order: {0} lap start raw, {1} lap start formatted, {2} lap raw, {3} lap
        // formatted, {4} elapsed ms, {5} elapsed seconds, {6} master elapsed ms, {7} master
        // elapsed seconds.
        return format.format(new Object[] {lapstart_ms, lapstart_sec, lap_ms, lap_sec, elapsed_ms_str, elapsed_sec_str, master_elapsed_ms, master_elapsed_sec});
      } catch(IllegalArgumentException iae) {
        // A format that rejects an argument type yields this text instead of an exception.
        return "(bad output format)";
      }
    }
    
    return null;
  }
  
}
