/*
 * Signals a project deletion; the deleted Project is carried as the event source, exposed by
 * ProjectEvent.getProject, under the type project_delete.
 */
package com.bralatix.sdk.event;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;

/**
 * Event that is generated for project deletion
 * 
 */
public class ProjectDeleteEvent
    extends ProjectEvent
{
  public ProjectDeleteEvent(Context context,
                            EventContext eventContext,
                            Project source)
  {
    super(context, eventContext, source);
  }

  @Override
  public String getEventType()
  {
    return "project_delete";
  }
}
