/*
 * Supplies the project reached through the current personal draft's milestone to the logic
 * inherited from ProjectTag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Milestone;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.ProjectTag;

public final class PersonalDraft_Milestone_Project extends ProjectTag {

   @Override
   protected final Project getProject( Scope scope ) {
      PersonalDraft personalDraft = null;
      Milestone milestone = null;        
      Project project = null;
      try {
         personalDraft = scope.getVariable( "current.PersonalDraft", PersonalDraft.class);
         milestone = personalDraft.getMilestone();
         project = milestone.getProject();
      } catch ( NullPointerException e ) {
         logMissingObjectWarning( scope, e );
      } catch ( RuntimeException e ) {
         logWarning( scope, e, "Unexpected SDL tag evaluation error" );
      }
      // Null when the draft or milestone is null or a runtime failure occurred, since project
      // keeps its initial value; callers of getProject must accept null.
      return project;
   }

}
