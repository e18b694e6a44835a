/*
 * When timing debug output is on, prints the summary text that timer tags stored in the global
 * variable named by the timer name (default "timer") plus "__summary". It prints nothing when that
 * variable is unset.
 */
package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;

public class TimerSummary extends Tag {
  public TimerSummary(Configuration config) {
    super(config);
  }

  @Override
  public void eval(Scope scope, PrintWriter out) throws IOException {
    if (Debug.timing.enabled()) {
      String timername = getAttributeValue(TimerTag.ATTR_TIMER_NAME, scope, TimerTag.DEFAULT_TIMER_NAME);
      Object summary = scope.getGlobalVariable(timername + TimerTag.TIMER_SUMMARY_VARIABLE_NAME_SUFFIX);
      if (summary != null) {
        out.print(summary);
      }
    }
  }
}
