/*
 * Prints a random number from a shared SecureRandom. The type attribute chooses a double or a long
 * draw. The min and max attributes default to 0 and Integer.MAX_VALUE. Long ranges include max,
 * while double ranges stop just below it. An invalid range is logged as a warning and nothing is
 * printed.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.SecureRandom;

public class RandomNumberTag extends Tag
{

  private static final String ATTR_TYPE = "type";

  private static final SecureRandom random = new SecureRandom();

  private static final long getRandomLong(long min, long max) throws IllegalArgumentException
  {
    // longs throws IllegalArgumentException when min is not below the exclusive bound, and eval
    // catches that.
    return random.longs(1, min, max).iterator().nextLong();
  }

  private static final double getRandomDouble(double min, double max) throws IllegalArgumentException
  {
    return random.doubles(1, min, max).iterator().nextDouble();
  }

  @Override
  public final void eval(final Scope current, final PrintWriter out) throws IOException
  {
    if ("double".equals(getType(current)))
    {
      double min = getMinimumDoubleValue(current);
      double max = getMaximumDoubleValue(current);
      try
      {
        out.print(getRandomDouble(min, max));
      }
      catch (IllegalArgumentException e)
      {
        // Double ranges are half-open, so equal min and max fail here instead of printing min.
        logWarning(current, e, "Invalid input for random number generation with range [" + min + "," + max + ")");
      }
    }
    else
    {
      long min = getMinimumLongValue(current);
      long max = getMaximumLongValue(current);
      // make the maximum inclusive, unless it is Long.MAX_VALUE
      if (max != Long.MAX_VALUE)
        max++;
      try
      {
        out.print(getRandomLong(min, max));
      }
      catch (IllegalArgumentException e)
      {
        logWarning(current, e, "Invalid input for random number generation with range [" + min + "," + max + ")");
      }
    }
  }

  /**
   * Matching is exact and case-sensitive, so "Double" or an empty value falls to "long".
   */
  protected String getType(final Scope current)
  {
    //@formatter:off
    switch (getAttributeValueTrimmedOrEmpty(ATTR_TYPE, current))
    {
      case "f":
      case "d":
      case "fp":
      case "floatingpoint":
      case "floating_point":
      case "double":
        return "double";
      default:
        return "long";
    }
    //@formatter:on
  }

  protected long getMinimumLongValue(final Scope current)
  {
    return NativeTypeConversion.stringToLong(getAttributeValue("min", current), 0);
  }

  protected long getMaximumLongValue(final Scope current)
  {
    // Without a max attribute, long draws range from 0 up to and including Integer.MAX_VALUE.
    return NativeTypeConversion.stringToLong(getAttributeValue("max", current), Integer.MAX_VALUE);
  }

  protected double getMinimumDoubleValue(final Scope current)
  {
    return NativeTypeConversion.stringToDouble(getAttributeValue("min", current), 0.0D);
  }

  protected double getMaximumDoubleValue(final Scope current)
  {
    return NativeTypeConversion.stringToDouble(getAttributeValue("max", current), (double) Integer.MAX_VALUE);
  }
}
