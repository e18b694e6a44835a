/*
 * Reports an entry being hidden, built from the entry's TractionId; getHideEntry loads that entry
 * through the inherited getTarget.
 */
package com.bralatix.sdk.event;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;

/**
 * Event that is generated when an entry is hidden.
 * 
 * 
 */
public class HideEvent
    extends StatusChangeEvent
{
  public HideEvent(Context context,
                   EventContext eventContext,
                   TractionId metaId)
  {
    // ShowEvent passes this same 4096 value; only the type string tells the two events apart.
    super(context, eventContext, metaId, 4096);
  }

  @Override
  public String getEventType()
  {
    return "hide";
  }

  public Entry getHideEntry(CJournalRequest jreq)
  {
    return getTarget(jreq);
  }
}
