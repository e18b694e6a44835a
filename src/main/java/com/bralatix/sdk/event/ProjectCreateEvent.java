/*
 * Signals that a project was created; the new Project travels as the event source, readable
 * through ProjectEvent.getProject, under the type project_create.
 */
package com.bralatix.sdk.event;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;

/**
 * Event that is generated for project creation
 * 
 */
public class ProjectCreateEvent
    extends ProjectEvent
{
  public ProjectCreateEvent(Context context,
                            EventContext eventContext,
                            Project source)
  {
    super(context, eventContext, source);
  }

  @Override
  public String getEventType()
  {
    return "project_create";
  }
}
