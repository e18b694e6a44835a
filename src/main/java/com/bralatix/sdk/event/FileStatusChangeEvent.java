package com.bralatix.sdk.event;

import com.bralatix.sdk.Context;

/**
 * Event that is generated when a file is changed.
 * 
 * 
 */
public class FileStatusChangeEvent
    extends FileEvent
{
  /**
   * Construct a new file event. This is only called by the event system.
   */
  public FileStatusChangeEvent(Context context,
                               EventContext eventContext,
                               String filePath)
  {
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
    return "file_status_change";
  }
}
