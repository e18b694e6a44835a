/*
 * Signals a project name change; the Project is the event source, readable through
 * ProjectEvent.getProject, under the type project_edit_name.
 */
package com.bralatix.sdk.event;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;

/**
 * Event that is generated for project name change
 */
public class ProjectNameEditEvent
    extends ProjectEvent
{
  public ProjectNameEditEvent(Context context,
                              EventContext eventContext,
                              Project source)
  {
    super(context, eventContext, source);
  }

  @Override
  public String getEventType()
  {
    return "project_edit_name";
  }
}
