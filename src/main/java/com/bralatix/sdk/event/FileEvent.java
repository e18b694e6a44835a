package com.bralatix.sdk.event;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.File;
import com.bralatix.sdk.file.FileNotFoundException;
import com.bralatix.sdk.util.log.Debug;

/**
 * Base class for all file events. Provides the file path.
 * 
 * 
 */
public abstract class FileEvent
    extends Event<String>
{
  public FileEvent(Context context,
                   EventContext eventContext,
                   String filePath)
  {
    // The file path is the event source, so getPath and eventSource are the same value.
    super(context, eventContext, filePath);
  }

  @Override
  public String toString()
  {
    return getClass().getName() + ":" + getPath();
  }

  /**
   * @return The path of the file that was affected by the event.
   */
  public String getPath()
  {
    return getEventSource();
  }

  /**
   * Get the file loaded from the journal. If there is an exception we log it
   * and return NULL.
   */
  public File getTarget(CJournalRequest jreq)
  {
    File res = null;
    try
    {
      // Every exception, runtime ones included, is logged and turned into a null result, so
      // callers must check for null.
      res = tryToGetTarget(jreq);
    }
    catch (Exception e)
    {
      Debug.logWarning(Debug.event,
          e,
          "[" + getListenerName()
              + "] unable to load " + eventSource
              + " for file event");
    }
    return res;
  }

  /**
   * Inner accessor that leaves some exception checking to the caller.
   */
  public File tryToGetTarget(CJournalRequest jreq)
      throws AuthenticationException,
      DocumentLoadFailedException,
      FileNotFoundException
  {
    // A null jreq means the context's default journal request is used.
    return context.getJournal().getFile(eventSource,
        jreq == null ? context.getDefaultJournalRequest() : jreq);
  }
}
