package com.bralatix.sdk.event;

import com.bralatix.sdk.Context;

/**
 * Event that is generated when an a new installation is created to initialize
 * the server.
 * 
 * 
 */
public class InitEvent
    extends EntryEvent
{
  public InitEvent(Context context, EventContext eventContext)
  {
    // Init has no entry, so the source id is null; getTarget-style access has nothing to load.
    super(context, eventContext, null);
  }

  @Override
  public String getEventType()
  {
    return "init";
  }
}
