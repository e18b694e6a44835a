package com.bralatix.sdk.event;

import com.bralatix.sdk.Context;

/**
 * Handler to generate file events for the journal. When an event occurs
 * the journal calls one of the notification handlers with details about the
 * event. The notification handlers are available from
 * {@link Notifier}.
 * 
 * 
 */
public class FileNotifier
{
  // The event that will be posted.
  public final String event;

  /**
   * The event name is the key the Notifier uses to select the event type.
   */
  public FileNotifier(String event)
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
   * @param context the current authenticated context
   * @param filePath the path of the file
   * 
   */
  public final void notify(Context context,
                           String filePath)
  {
    // Delegates to the context's notifier, so listener dispatch stays in one place.
    context.getNotifier().notify(context,
        event,
        filePath);
  }
}
