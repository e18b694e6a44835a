/*
 * Reports a file edit; the path is the event source, and getEditedFile loads that file from the
 * journal through FileEvent.
 */
package com.bralatix.sdk.event;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.File;

/**
 * @see FileEvent
 * 
 */
public class FileEditEvent
    extends FileEvent
{
  public FileEditEvent(Context context,
                       EventContext eventContext,
                       String filePath)
  {
    super(context, eventContext, filePath);
  }

  @Override
  public String getEventType()
  {
    return "file_edit";
  }

  public File getEditedFile(CJournalRequest jreq)
  {
    // Null if loading fails, because getTarget logs the exception rather than throwing.
    return getTarget(jreq);
  }
}
