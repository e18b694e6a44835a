package com.bralatix.gwt.traction.client.props;

import com.google.gwt.core.client.GWT;

import java.util.ArrayList;
import java.util.Date;

public final class NativeTypeConversion
{
  /* String To String */
  public static final String string2string(String val, String def)
  {
    return (val != null) ? val : def;
  }

  /* Integer to String */
  public static final String int2string(int val)
  {
    return String.valueOf(val);
  }

  /* String to Integer */
  public static final int string2int(String val, int def)
  {
    // Values other than "0" go to parseInt, which may differ between browser and JVM.
    return (val != null) ? (val.equals("0") ? 0 : parseInt(val, def)) : def;
  }

  private static final int parseInt(String s, int def)
  {
    if (GWT.isClient()) { return parseInt_(s, def); }

    int r = def;
    try
    {
      r = Integer.parseInt(s);
    } catch (NumberFormatException e)
    {
    }
    return r;
  }

  /**
   * JavaScript parseInt accepts a leading numeric prefix, so "12px" gives 12, whereas the JVM path
   * returns def for it.
   */
  private static native int parseInt_(String s, int def) /*-{
    var r = $wnd.parseInt(s);
    return (isNaN(r)) ? def : r;
  }-*/;

  /* Double to String */
  public static final String double2string(double val)
  {
    return String.valueOf(val);
  }

  /* String to Double */
  public static final double string2double(String val, double def)
  {
    return (val != null) ? (val.equals("0") ? 0.0 : parseDouble(val, def)) : def;
  }

  private static final double parseDouble(String s, double def)
  {
    if (GWT.isClient()) { return parseDouble_(s, def); }

    double r = def;
    try
    {
      r = Double.parseDouble(s);
    } catch (NumberFormatException e)
    {
    }
    return r;
  }

  /**
   * parseFloat likewise accepts a numeric prefix such as "1.5em" giving 1.5.
   */
  private static native double parseDouble_(String s, double def) /*-{
    var r = $wnd.parseFloat(s);
    return (isNaN(r)) ? def : r;
  }-*/;

  /* Boolean to String */
  public static final String boolean2string(boolean val)
  {
    return String.valueOf(val);
  }

  /* String to Boolean */
  public static final boolean string2boolean(String val, boolean def)
  {
    // Only exactly "f" or "false" are false; any other non-null text, including "0" or "FALSE", is
    // true.
    return (val != null) ? !(val.equals("f") || val.equals("false")) : def;
  }

  /* Date to String */
  public static final String date2string(Date val)
  {
    return String.valueOf(val.getTime());
  }

  /* String to Date */
  public static final Date string2date(String val, Date def)
  {
    // The date is read as milliseconds since the epoch, matching date2string.
    if (val == null) { return def; }
    try
    {
      return new Date(Long.parseLong(val));
    } catch (NumberFormatException e)
    {
      return def;
    }
  }

  public static long string2long(String val, long def)
  {
    if (val == null) { return def; }
    try
    {
      return Long.parseLong(val);
    } catch (NumberFormatException e)
    {
    }
    return def;
  }

  public static String long2string(long val)
  {
    return String.valueOf(val);
  }

  /**
   * Parses value as comma separated list. Items with commas use backslash padding,
   * such as "foo,bar\\,baz,goog" has 3 items: "foo", "bar,baz" and "goog"
   *
   * @return Returns ArrayList of items in the list, empty if value is null.
   */
  public static final ArrayList<String> string2list(String value)
  {
    ArrayList<String> result = new ArrayList<String>();
    string2list(value, result);
    return result;
  }

  /**
   * Parses value as comma separated list. Keys and values use padding to escape
   * separators and control character, such as commas (,).
   *
   * @return Returns TRUE if value is not null otherwise false
   */
  public static final boolean string2list(String value, ArrayList<String> list)
  {
    return string2list(value, list, ',');
  }

  /**
   * Parses value as separator delimited list. Items with separators use
   * backslash padding, such as "foo,bar\\,baz,goog" has 3 items: "foo", "bar,baz"
   * and "goog"
   *
   * @return Returns TRUE if value is not null otherwise false
   */
  private static final boolean string2list(String value, ArrayList<String> list, char separator)
  {
    if ((value != null) && (value.length() > 0))
    {
      int start = 0;
      for (int i = 0; i < value.length(); i++)
      {
        // A separator preceded by an odd number of backslashes is kept as text; an escaped
        // backslash before a comma does not suppress the split.
        if ((value.charAt(i) == separator) && !isEscapedAt(value, i))
        {
          addToList(value.substring(start, i), list, separator);
          start = i + 1;
        }
      }
      // Always true, so the final piece is added even when empty: "a," yields "a" and "".
      if (start <= value.length())
      {
        addToList(value.substring(start), list, separator);
      }
    }
    return (value != null);
  }

  private static boolean isEscapedAt(String value, int i)
  {
    int n = 0;
    while ((i - n > 0) && (value.charAt(i - n - 1) == '\\'))
    {
      n++;
    }
    return (n % 2) == 1;
  }

  private static void addToList(String substring, ArrayList<String> list, char separator)
  {
    // Double backslashes collapse first, then escaped separators lose their backslash.
    substring = substring.replace("\\\\", "\\");
    substring = substring.replace("\\" + separator, String.valueOf(separator));
    list.add(substring);
  }

}
