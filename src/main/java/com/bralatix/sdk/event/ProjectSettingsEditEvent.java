/*
 * Signals a change to project settings; the Project is the event source, readable through
 * ProjectEvent.getProject, under the type project_edit_settings.
 */
package com.bralatix.sdk.event;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;

/**
 * Event that is generated for project settings changes
 */
public class ProjectSettingsEditEvent
    extends ProjectEvent
{
  public ProjectSettingsEditEvent(Context context,
                                  EventContext eventContext,
                                  Project source)
  {
    super(context, eventContext, source);
  }

  @Override
  public String getEventType()
  {
    return "project_edit_settings";
  }
}
