package com.bralatix.sdk.event;

import com.bralatix.sdk.Context;

/**
 * Event that is generated when a file is removed from a master file system.
 * 
 * 
 */
public class FileDeleteEvent
    extends FileEvent
{
  /**
   * Construct a new file event. This is only called by the event system.
   */
  public FileDeleteEvent(Context context,
                         EventContext eventContext,
                         String filePath)
  {
    // The source is the path the file had; loading it afterwards may fail, since it was removed.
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
    return "file_delete";
  }
}
