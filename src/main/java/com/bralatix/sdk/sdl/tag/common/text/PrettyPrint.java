package com.bralatix.sdk.sdl.tag.common.text;

import com.google.gson.JsonParseException;
import com.bralatix.sdk.AbstractFile;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.TransformingTag;
import com.bralatix.sdk.util.JSONUtil;
import com.bralatix.sdk.util.SnippetUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;

/**
 * A tag to take an input string and print out a pretty formatted version of that input.
 * <p>
 * Currently only supports sizes of files (in bytes), elapsed times, SQL queries, and formatting of
 * JSON for now.
 * </p>
 * <p>
 * Currently, this is an extremely lenient tag that will default to the input if the values fail
 * to parse -- thus working around any SDL expression bugs where momentary/temporary values may not
 * be available.
 * </p>
 */
public class PrettyPrint extends TransformingTag {

  public static final String ATTR_VALUE = "value";

  public static final String ATTR_TYPE = "type";
  public static final String TYPE_BYTES = "bytes";
  public static final String TYPE_TIME = "time";
  public static final String TYPE_SQL = "sql";
  public static final String TYPE_JSON = "json";

  /**
   * Each entry in UNITS_CONTAINED says how many of one unit make up the next: 1000 ms = 1 s, 60 s
   * = 1 m, and so on up to 7 d = 1 w.
   */
  private static final String UNITS[] = { "ms", "s", "m", "h", "d", "w" };
  private static final long UNITS_CONTAINED[] = { 1000, 60, 60, 24, 7 };

  /**
   * Format a time duration given in <code>millis</code> milliseconds.
   */
  public static final String getFormattedTimeDuration(long millis) {
    return getFormattedTimeDuration(millis, 0l, 0);
  }

  /**
   * Format an input <code>units</code> number of <code>UNITS[unitIndex]</code>s and a remainder of
   * <code>remainderUnits</code> number of <code>UNITS[unitIndex-1]</code>, moving up through the
   * units while <code>units</code> fills at least one of the next larger unit.
   * <p>
   * E.g. if <code>units = 3</code> minutes, <code>remainderUnits = 20</code> seconds, and
   * <code>unitIndex = 2</code>, the returned string is <code>3m 20s</code>.
   * </p>
   */
  public static final String getFormattedTimeDuration(long units, long remainderUnits, int unitIndex) {
    // Weeks are the last unit and never roll over, and only the next-lower remainder is kept.
    // 3,723,000 ms gives "1h 2m", and the 3 s are lost.
    if (unitIndex != UNITS.length - 1 && units >= UNITS_CONTAINED[unitIndex]) {
      return getFormattedTimeDuration(units / UNITS_CONTAINED[unitIndex], units % UNITS_CONTAINED[unitIndex], unitIndex + 1);
    } else {
      String formatted = units + UNITS[unitIndex];
      if (unitIndex != 0 && remainderUnits != 0) {
        formatted += " " + remainderUnits + UNITS[unitIndex - 1];
      }
      return formatted;
    }
  }

  /**
   * Constructor.
   */
  public PrettyPrint(Configuration config) {
    super(config);
  }

  /*
   * (non-Javadoc)
   * @see
   * com.bralatix.sdk.sdl.tag.lang.TransformingTag#applyTransformation(com.bralatix.sdk.sdl.Scope,
   * java.io.PrintWriter, java.lang.String)
   */
  @Override
  protected final void applyTransformation(Scope scope, PrintWriter out, String input) {
    // An empty input writes nothing at all, whatever the type.
    if (input.isEmpty()) {
      logWarning(scope, new IllegalArgumentException("Empty value."), "No value string to pretty-print");
      // be lenient like abstractPositionTag
      return;
    }

    // The type is matched without regard to case; a missing type is an empty string and goes to
    // the default branch.
    String type = getAttributeValueTrimmedOrEmpty(ATTR_TYPE, scope).toLowerCase();

    switch (type) {
      case TYPE_BYTES:
        out.print(getPrettyPrintedByteSize(scope, input));
        break;
      case TYPE_TIME:
        out.print(getPrettyPrintedTimeDuration(scope, input));
        break;
      case TYPE_SQL:
        JdbcUtil.prettyPrintSql(out, input);
        break;
      case TYPE_JSON:
        try {
          JSONUtil.prettyPrint(out, input);
        } catch (JsonParseException e) {
          if (Debug.sdl.enabled()) {
            Debug.logWarning(Debug.sdl, e, "Failed to parse JSON");
            Debug.sdl.println("JSON: " + input);
          } else {
            Debug.logWarning(Debug.sdl, e, "Failed to parse JSON (" + SnippetUtil.truncate(input, 50) + ")");
          }
          // If the JSON cannot be parsed, the raw input is printed in its place.
          out.print(input);
        }
        break;

      default:
        logWarning(scope, new IllegalArgumentException(type), "Unrecognized pretty-print type");
        out.print(input);
    }
  }

  /**
   * @return string representing a file size from <code>value</code> in bytes
   */
  protected String getPrettyPrintedByteSize(Scope scope, String value) {
    // Text that is not a number becomes NaN, which is how a failed parse is detected.
    double sz = NativeTypeConversion.stringToDouble(value, Double.NaN);

    if (Double.isNaN(sz)) {
      logWarning(scope, new IllegalArgumentException("byte size '" + value + "'"), "Can't interpret byte size");

      // lenient like AbstractPositionTag, return the input as-is
      return value;
    } else if (sz >= 0) {
      // format byte size
      return AbstractFile.getFormattedSize(sz);
    }

    // negative sizes are returned as-is
    return value;
  }

  /**
   * @return string representing a duration time from <code>value</code> in seconds
   */
  protected String getPrettyPrintedTimeDuration(Scope scope, String value) {
    double raw = NativeTypeConversion.stringToDouble(value, Double.NaN);

    if (Double.isNaN(raw)) {
    logWarning(scope, new IllegalArgumentException("time duration '" + value + "'"), "Can't interpret time duration size");

      // lenient like AbstractPositionTag, return the input as-is
      return value;
    } else { 
      // The input is in seconds and the cast truncates, e.g. 1.2345 s gives 1234 ms, which prints
      // as "1s 234ms".
      long duration = (long) (raw * 1000);
      if (duration >= 0) {
        return getFormattedTimeDuration(duration);
      }
    }

    // negative durations are returned as-is
    return value;
  }
}
