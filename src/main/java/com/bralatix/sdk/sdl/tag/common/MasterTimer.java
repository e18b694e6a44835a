package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.ThreadLocalData;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Outputs the elapsed time since the master start time of the current thread.
 */
public class MasterTimer extends Tag {
  
  public MasterTimer(Configuration c) {
    super(c);
  }

  @Override
  public void eval(Scope scope, PrintWriter out)
      throws IOException {
    
    // Use the system clock to get Now
    long now = System.currentTimeMillis();
    
    // Get the start time from the thread local data
    long elapsed = now - ThreadLocalData.getMasterStartTime();
    
    // The "units" property sets the format; millis are output
    // unless told otherwise.
    out.print(getFormattedValue(scope, elapsed));
    
  }

  /**
   * Gets the masterTimer elapsed value as a string, possibly formatted.
   */
  protected String getFormattedValue(Scope scope, long elapsed) {
    // Allow us to switch units of measure using the "units" property
    String units = getConfiguration().getProperty(PROPERTY_UNITS);
    // The units setting comes from configuration, not from a tag attribute, so it is fixed per
    // configured tag.
    if("s".equals(units)) {
      // Seconds with three decimals, e.g. 1234 ms prints as 1.234 in the timer's two-digit
      // pattern.
      return TimerTag.TWO_DIGITS_PLUS_THREE_DECIMALS.format(elapsed/1000.0);
    } else {
      return NativeTypeConversion.longToString(elapsed);
    }
  }
  
  public static final String PROPERTY_UNITS = "units";
}
