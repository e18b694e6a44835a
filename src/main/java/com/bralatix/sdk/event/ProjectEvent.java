/*
 * Base for project events: the Project given at construction becomes the event source, and
 * getProject hands that same object back to callers.
 */
package com.bralatix.sdk.event;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;

/**
 * Abstract class for project level events
 * 
 * 
 */
public abstract class ProjectEvent
    extends Event<Project>
{
  public ProjectEvent(Context context,
                      EventContext eventContext,
                      Project eventSource)
  {
    super(context, eventContext, eventSource);
  }

  public Project getProject()
  {
    return getEventSource();
  }
}
