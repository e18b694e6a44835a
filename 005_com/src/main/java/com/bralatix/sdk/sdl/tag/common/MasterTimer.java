package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.ThreadLocalData;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The MasterTimer tag prints the elapsed time that has elapsed since
 * logging the starting timestamp for the current thread.
 * 
 * If the configured "units" property is set to "s" then the result
 * is printed in seconds using {@link TimerTag#TWO_DIGITS_PLUS_THREE_DECIMALS}.
 * Otherwise the result is printed in milliseconds using
 * {@link NativeTypeConversion#longToString(long)}.
 */
public class MasterTimer extends Tag
{
  public static final String PROPERTY_UNITS="units";
  
  @Override
  public void eval (Scope scope, PrintWriter output) throws IOException
  {
    // Use the master timer
    long end = System.currentTimeMillis();
    // The start time is per thread, so the elapsed value covers only work done on the current
    // thread since its start was recorded.
    long start = ThreadLocalData.getMasterStartTime();
    long elapsedTime = end - start;
    
    output.print(getFormattedValue(scope, elapsedTime));
  }
  
  protected String getFormattedValue(Scope scope, long elapsedTime)
  {
    String formattedValue;
    String units = getConfiguration().getProperty(PROPERTY_UNITS);
    // Any units value other than exactly "s", including a missing one, prints whole milliseconds;
    // e.g. 1534 ms with "s" becomes 1.534 seconds.
    if ("s".equals(units))
    {
      double seconds = ((double)elapsedTime)/1000;
      formattedValue = TimerTag.TWO_DIGITS_PLUS_THREE_DECIMALS.format(seconds);
    }
    else
    {
      formattedValue = NativeTypeConversion.longToString(elapsedTime);
    }
    return formattedValue;
  }
}
