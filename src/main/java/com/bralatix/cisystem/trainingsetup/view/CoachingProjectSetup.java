package com.bralatix.cisystem.trainingsetup.view;

import com.bralatix.sdk.view.ViewAssembly;

import com.bralatix.cisystem.trainingsetup.IOIPTrainingSetupUtil;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.event.ProjectCreateEvent;
import com.bralatix.sdk.event.SimpleEventListener;

/**
 * Creates coachee-specific coaching IPs when a Coachee workspace is created.
 */
public final class CoachingProjectSetup extends SimpleEventListener {

  public CoachingProjectSetup(ViewAssembly assembly) {
    super(assembly);
  }
  
  @Override
  public final void projectCreated( ProjectCreateEvent event ) {
    final Project newProject = event.getProject();
    
    // Determine if the assigned Coachee workspace coachee user has been added, and if
    // so, create coachee-specific coaching IPs:
    final User coachee = IOIPTrainingSetupUtil.getCoacheeUser( context, newProject );
    if( coachee != null ) {
      IOIPTrainingSetupUtil.createCoacheeIPs( context, newProject, coachee );
    }
  }

}
