/*
 * Reports an entry being locked, built from the entry's TractionId; getLockEntry loads that entry
 * through the inherited getTarget.
 */
package com.bralatix.sdk.event;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;

/**
 * Event that is generated when an entry is locked.
 * 
 * 
 */
public class LockEvent
    extends StatusChangeEvent
{
  public LockEvent(Context context,
                   EventContext eventContext,
                   TractionId metaId)
  {
    // Lock passes 1024, unlike publish (2048) and hide or show (4096).
    super(context, eventContext, metaId, 1024);
  }

  @Override
  public String getEventType()
  {
    return "lock";
  }

  public Entry getLockEntry(CJournalRequest jreq)
  {
    return getTarget(jreq);
  }
}
