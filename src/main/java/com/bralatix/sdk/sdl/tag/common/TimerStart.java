package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.ThreadLocalData;

import java.text.MessageFormat;
import java.util.Date;

public class TimerStart extends TimerTag {
  public TimerStart(Configuration config) {
    super(config);
  }

  @Override
  protected String doTimerAction(Scope scope, long start, String timername, MessageFormat format) {
    // Boxed once so the same Long goes into the millis variable, which TimerStop later reads back
    // and casts to Long.
    Long start_ms = start;
    String start_sec = TimerTag.getPrecisionTimeFormat().format(new Date(start));

    // TimerStop reads this variable and casts it to Long, so it must stay a Long here.
    scope.setGlobalVariable(timername + START_TIME_MILLIS_VARIABLE_SUFFIX, start_ms);
    scope.setGlobalVariable(timername + START_TIME_SECONDS_VARIABLE_SUFFIX, start_sec);

    if (format != null) {
      try {
        // the output is the raw and precise start time plus the time elapsed since the master start
        long master_elapsed = start - ThreadLocalData.getMasterStartTime();
        String master_elapsed_ms = String.valueOf(master_elapsed);
        // "#00.000" pads to at least two whole digits and three decimals, e.g. 1234 ms gives
        // "01.234".
        String master_elapsed_sec = TWO_DIGITS_PLUS_THREE_DECIMALS.format(master_elapsed / 1000.0);
        // Format arguments are {0} start millis, {1} formatted start, {2} millis since the master
        // start, {3} seconds since the master start.
        return format.format(new Object[] { start_ms, start_sec, master_elapsed_ms, master_elapsed_sec });
      } catch (IllegalArgumentException iae) {
        // if the format is bad, report that instead of the timing output
        return "(bad output format)";
      }
    }

    return null;
  }
}
