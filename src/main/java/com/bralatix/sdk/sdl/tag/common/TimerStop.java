package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.ThreadLocalData;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;

public class TimerStop extends TimerTag {
  public TimerStop(Configuration config) {
    super(config);
  }

  @Override
  protected String doTimerAction(Scope scope, long end, String timername, MessageFormat format) {
    DateFormat precisionTime = TimerTag.getPrecisionTimeFormat();

    Long end_ms = end;
    String end_sec = precisionTime.format(new Date(end));

    String start_sec;
    Object start_ms;
    String elapsed_ms_str;
    String elapsed_sec_str;

    scope.setGlobalVariable(timername + TimerTag.STOP_TIME_MILLIS_VARIABLE_SUFFIX, end_ms);
    scope.setGlobalVariable(timername + TimerTag.STOP_TIME_SECONDS_VARIABLE_SUFFIX, end_sec);

    start_ms = scope.getGlobalVariable(timername + TimerTag.START_TIME_MILLIS_VARIABLE_SUFFIX);

    // there are ways for these to blow up as a bunch of casts are there (hence the quick & dirty
    // catch), but they should always be there if we're not busted.
    try {
      // A missing start gives null, and unboxing it throws NullPointerException; a start value
      // that is neither a Long nor a numeric String throws ClassCastException or
      // NumberFormatException.
      long start = start_ms instanceof String ? Long.parseLong((String) start_ms) : (Long) start_ms;
      start_sec = precisionTime.format(new Date(start));

      //
      // calculate elapsed time
      //
      long elapsed_ms = end - start;
      // Divide as a double so sub-second parts survive, e.g. 1500 ms gives 1.5 s, which prints as
      // "01.500".
      double elapsed_sec = ((double) elapsed_ms) / 1000.0;

      elapsed_ms_str = String.valueOf(elapsed_ms);
      elapsed_sec_str = TWO_DIGITS_PLUS_THREE_DECIMALS.format(elapsed_sec);

      scope.setGlobalVariable(timername + TimerTag.ELAPSED_TIME_MILLIS_VARIABLE_SUFFIX, elapsed_ms_str);
      scope.setGlobalVariable(timername + TimerTag.ELAPSED_TIME_SECONDS_VARIABLE_SUFFIX, elapsed_sec_str);

      // also store the start time as its toString'ed version
      scope.setGlobalVariable(timername + TimerTag.START_TIME_MILLIS_VARIABLE_SUFFIX, start_ms.toString());
    } catch (NullPointerException ex) {
      // Every derived value becomes the "!!!" marker, so the format still gets all eight
      // arguments.
      start_ms = start_sec = elapsed_ms_str = elapsed_sec_str = "!!!";
    } catch (ClassCastException | NumberFormatException ex2) {
      start_ms = start_sec = elapsed_ms_str = elapsed_sec_str = "!!!";
    }

    if (format != null) {
      try {
        // the output is the start, stop and elapsed times plus the time elapsed since the master start
        long master_elapsed = end - ThreadLocalData.getMasterStartTime();
        String master_elapsed_ms = String.valueOf(master_elapsed);
        String master_elapsed_sec = TWO_DIGITS_PLUS_THREE_DECIMALS.format(master_elapsed / 1000.0);

        // Format arguments are {0}/{1} start, {2}/{3} stop, {4}/{5} elapsed, {6}/{7} time since
        // the master start, each as millis and then formatted seconds.
        return format.format(new Object[] { start_ms, start_sec, end_ms, end_sec, elapsed_ms_str, elapsed_sec_str, master_elapsed_ms, master_elapsed_sec });
      } catch (IllegalArgumentException iae) {
        // if the format is bad, report that instead of the timing output
        return "(bad output format)";
      }
    }

    return null;
  }
}
