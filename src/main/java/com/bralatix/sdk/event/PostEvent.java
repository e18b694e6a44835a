package com.bralatix.sdk.event;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;

/**
 * Event that is generated when a new notebook entry is added to the journal.
 * 
 * 
 */
public class PostEvent
    extends EntryEvent
{
  public PostEvent(Context context,
                   EventContext eventContext,
                   TractionId metaId)
  {
    // The source is the id of the new entry.
    super(context, eventContext, metaId);
  }

  @Override
  public String getEventType()
  {
    return "post";
  }

  public Entry getNewEntry(CJournalRequest jreq)
  {
    // Null if the entry cannot be loaded.
    return getTarget(jreq);
  }
}
