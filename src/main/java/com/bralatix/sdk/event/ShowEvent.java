/*
 * Reports an entry being un-hidden, built from the entry's TractionId; getShowEntry loads that
 * entry through the inherited getTarget.
 */
package com.bralatix.sdk.event;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;

/**
 * Event that is generated when an entry is un-hidden.
 * 
 * 
 */
public class ShowEvent
    extends StatusChangeEvent
{
  public ShowEvent(Context context,
                   EventContext eventContext,
                   TractionId metaId)
  {
    // Same 4096 value as HideEvent; the show type string is what tells the two apart.
    super(context, eventContext, metaId, 4096);
  }

  @Override
  public String getEventType()
  {
    return "show";
  }

  public Entry getShowEntry(CJournalRequest jreq)
  {
    return getTarget(jreq);
  }
}
