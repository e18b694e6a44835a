package com.bralatix.sdk.event;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;

/**
 * Handler to generate project events for the notifier. When an event occurs the journal calls one of
 * the notification handlers with details about the event. The notification handlers are available
 * from {@link Notifier}.
 * 
 */
public class ProjectNotifier
{
  public final String event;

  public ProjectNotifier(String event)
  {
    // The event name is passed to the context notifier, which routes it.
    this.event = event;
  }

  /**
   * Method called by a Journal to report an event.
   * 
   * @param context the request context
   * @param project the source project
   */
  public final void notify(Context context,
                           Project project)
  {
    // Delegates through the context so that configured listeners get the event.
    context.getNotifier().notify(context, event, project);
  }
}
