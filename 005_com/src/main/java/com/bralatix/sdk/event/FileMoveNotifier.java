package com.bralatix.sdk.event;

import com.bralatix.sdk.Context;

/**
 * Handler to generate file move events for the journal. When an event occurs
 * the journal calls one of the notification handlers with details about the
 * event. The notification handlers are available from
 * {@link Notifier}.
 * 
 * 
 */
public class FileMoveNotifier
{
  // The event that will be posted.
  public final String event;

  /**
   * The event name is passed as-is to the Notifier, which routes it to listeners.
   */
  public FileMoveNotifier(String event)
  {
    this.event = event;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    return getClass() + ":" + event;
  }

  /**
   * Method called by a Journal to report an event.
   * 
   * @param context the current request context
   * @param sourcePath the original path of the file
   * @param destinationPath the new path of the file
   * @param isDirectory whether the affected file is a directory
   * 
   */
  public final void notify(Context context,
                           String sourcePath,
                           String destinationPath,
                           boolean isDirectory)
  {
    // Goes through the context's notifier rather than calling listeners directly, so configured
    // listeners decide the handling.
    context.getNotifier().notify(context,
        event,
        sourcePath,
        destinationPath,
        isDirectory);
  }
}
