package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.Resource;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.meter.Meter;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * A meter timer {@link Tag} times the evaluation of its child content with the timer
 * of a meter.
 */
public abstract class MeterTimerTag extends Tag
{
  @Override
  public final void eval(Scope scope, PrintWriter output) throws IOException
  {
    // With no meter the children still render, just without timing.
    Meter meter=getMeter(scope);
    if (meter == null)
    {
      evalChildren(scope, output);
      return;
    }
    
    // the timer runs while the children are evaluated
    try (@SuppressWarnings("unused")
    Resource meterContext = meter.getTimer().start())
    {
      evalChildren(scope, output);
    }
  }
  
  protected abstract Meter getMeter(Scope scope);
}
