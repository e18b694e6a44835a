/*
 * Reports an entry being published, built from the entry's TractionId; getPublishEntry loads that
 * entry through the inherited getTarget.
 */
package com.bralatix.sdk.event;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;

/**
 * Event that is generated when an entry is published.
 * 
 * 
 */
public class PublishEvent
    extends StatusChangeEvent
{
  public PublishEvent(Context context,
                      EventContext eventContext,
                      TractionId metaId)
  {
    // Publish passes 2048, distinct from lock (1024) and hide or show (4096).
    super(context, eventContext, metaId, 2048);
  }

  @Override
  public String getEventType()
  {
    return "publish";
  }

  public Entry getPublishEntry(CJournalRequest jreq)
  {
    return getTarget(jreq);
  }
}
