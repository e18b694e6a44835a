package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.meter.Meter;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Implements the common functionality required of metering and timing tags.
 */
public abstract class MeterTimerTag extends Tag {
  
  public MeterTimerTag(Configuration c) {
    super(c);
  }

  @Override
  public final void eval(Scope scope, PrintWriter out)
      throws IOException {
    
    Meter meter = getMeter(scope);
    // With no meter the children still render, just untimed.
    if(meter == null) {
      // We are being lenient here. There's no meter, so we just output
      // the content without timing.
      evalChildren(scope, out);
      
    } else {
      // Start the timer and stop it once the children are evaluated.
      try(Resource timer = meter.getTimer().start()) {
        evalChildren(scope, out);
      }
    }

  }

  /* **************************************************** */

  /**
   * Gets the meter on which to capture timed events.
   * @param scope The scope used to evaluate the meter.
   * @return The meter used to time events.
   */
  protected abstract Meter getMeter(Scope scope);

}
