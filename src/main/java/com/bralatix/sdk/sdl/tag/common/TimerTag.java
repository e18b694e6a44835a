/*
 * Base for timer tags. When timing debug is on, eval reads the clock, resolves the timer name
 * (default "timer") and an optional MessageFormat from the tag body, and passes them to
 * doTimerAction. A subclass stores its timestamps in global variables named by the timer name plus
 * a suffix constant, and may return a formatted line. Each non-null line is added to a
 * StringBuilder in the global variable "<name>__summary", which the summary tag prints.
 */
package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;

abstract public class TimerTag extends Tag {
  public static final String START_TIME_MILLIS_VARIABLE_SUFFIX = ".starttime.raw";
  public static final String START_TIME_SECONDS_VARIABLE_SUFFIX = ".starttime.formatted";

  public static final String LAP_TIME_MILLIS_VARIABLE_SUFFIX = ".laptime.raw";
  public static final String LAP_TIME_SECONDS_VARIABLE_SUFFIX = ".laptime.formatted";

  public static final String STOP_TIME_MILLIS_VARIABLE_SUFFIX = ".stoptime.raw";
  public static final String STOP_TIME_SECONDS_VARIABLE_SUFFIX = ".stoptime.formatted";

  public static final String ELAPSED_TIME_MILLIS_VARIABLE_SUFFIX = ".elapsed.millis";
  public static final String ELAPSED_TIME_SECONDS_VARIABLE_SUFFIX = ".elapsed.seconds";

  public static final String ELAPSED_LAP_TIME_MILLIS_VARIABLE_SUFFIX = ".elapsed.lap.millis";
  public static final String ELAPSED_LAP_TIME_SECONDS_VARIABLE_SUFFIX = ".elapsed.lap.seconds";

  /**
   * DecimalFormat is not thread-safe, so this one instance, shared by every timer tag,
   * synchronizes its formatting.
   */
  public static final NumberFormat TWO_DIGITS_PLUS_THREE_DECIMALS = new DecimalFormat("#00.000") {
    // The pattern "#00.000" keeps at least two integer digits and exactly three decimals, so 1.5
    // formats as "01.500" and 125.25 as "125.250".
    @Override
    public synchronized StringBuffer format(double number, StringBuffer result, FieldPosition fieldPosition) {
      return super.format(number, result, fieldPosition);
    }

    @Override
    public synchronized StringBuffer format(long number, StringBuffer result, FieldPosition fieldPosition) {
      return super.format(number, result, fieldPosition);
    }

    @Override
    public synchronized Number parse(String text, ParsePosition pos) {
      return super.parse(text, pos);
    }
  };

  public static final String ATTR_TIMER_NAME = "name";
  public static final String ATTR_SUMMARY_TIMER_NAME = "summary";

  public static final String DEFAULT_TIMER_NAME = "timer";
  public static final String TIMER_SUMMARY_VARIABLE_NAME_SUFFIX = "__summary";

  public static final String OUTPUT_UNAVAILABLE_PLACEHOLDER = "!!!";

  /**
   * A new instance is returned on each call because SimpleDateFormat is not thread-safe. "HH" is
   * the 24-hour clock, so 13:05 prints as "13:05".
   */
  public static final DateFormat getPrecisionTimeFormat() {
    return new SimpleDateFormat("HH:mm:ss.SSS");
  }

  public TimerTag(Configuration config) {
    super(config);
  }

  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException {
    if (!Debug.timing.enabled()) {
      // do nothing
      return;
    }

    // The clock is read before the body is evaluated, so time spent building the format is not
    // counted in the timestamp.
    long now = System.currentTimeMillis();
    String timername = getAttributeValue(ATTR_TIMER_NAME, scope, DEFAULT_TIMER_NAME);

    MessageFormat format;

    // the tag body, if any, is the output format
    if (!hasChildren()) {
      format = null;
    } else {
      // The body text is the pattern; its {0}, {1} placeholders take the arguments, by position,
      // from the array the subclass passes.
      format = new MessageFormat(getEvalChildrenResult(scope));
    }

    // this does the real work and returns the timing information (if you use
    // a format)
    String output = doTimerAction(scope, now, timername, format);

    if (output != null) {
      String summaryVarName = timername + TIMER_SUMMARY_VARIABLE_NAME_SUFFIX;
      // An existing builder is appended to in place, so lines from earlier timer tags with the
      // same name build up in call order.
      StringBuilder summary = scope.getGlobalVariable(summaryVarName, StringBuilder.class);
      if (summary == null) {
        summary = new StringBuilder(output);
      } else {
        summary.append(output);
      }

      // new line between entries
      summary.append("\n");

      // This attribute names another timer whose summary is appended after this entry. For
      // example, summary="inner" appends the current text of "inner__summary".
      String include_summary_name = getAttributeValue(ATTR_SUMMARY_TIMER_NAME, scope, null);
      if (include_summary_name != null) {
        Object include_summary = scope.getGlobalVariable(include_summary_name + TIMER_SUMMARY_VARIABLE_NAME_SUFFIX);
        if (include_summary != null) {
          summary.append(include_summary);
        }
      }

      // Storing the builder back is needed when it was just created; for an existing builder, this
      // sets the same object again.
      scope.setGlobalVariable(summaryVarName, summary);
    }
  }

  /**
   * Returns the line built from format, or null when there is nothing to record, which leaves the
   * summary unchanged.
   */
  protected abstract String doTimerAction(Scope scope, long start, String timername, MessageFormat format);
}
