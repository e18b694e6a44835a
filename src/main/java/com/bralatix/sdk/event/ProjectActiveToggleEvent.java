package com.bralatix.sdk.event;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;

/**
 * Event that is generated when a project's activation state (active flag) is toggled
 * 
 */
public class ProjectActiveToggleEvent
    extends ProjectEvent
{
  public ProjectActiveToggleEvent(Context context,
                                  EventContext eventContext,
                                  Project source)
  {
    // The source is the project whose active flag changed.
    super(context, eventContext, source);
  }

  @Override
  public String getEventType()
  {
    return "project_toggle_active";
  }
}
