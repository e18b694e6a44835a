package com.bralatix.sdk.event;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.File;

/**
 * Event that is generated when a new file is added to a master file system.
 * 
 * 
 */
public class FileCreateEvent
    extends FileEvent
{
  /**
   * Construct a new file event. This is only called by the event system.
   */
  public FileCreateEvent(Context context,
                         EventContext eventContext,
                         String filePath)
  {
    // The event source is the path of the new file.
    super(context, eventContext, filePath);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.bralatix.sdk.event.Event#getEventType()
   */
  @Override
  public String getEventType()
  {
    return "file_create";
  }

  public File getNewFile(CJournalRequest jreq)
  {
    // May be null if loading fails; the failure is logged by getTarget.
    return getTarget(jreq);
  }
}
