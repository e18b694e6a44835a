/*
 * Reports whether the project of the current personal draft's milestone is active, defaulting to
 * false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Milestone;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PersonalDraft_Milestone_Project_Active extends BooleanTag {

   @Override
   public final boolean isTrue( Scope scope ) {
      PersonalDraft personalDraft = null;
      Milestone milestone = null;        
      Project project = null;
      boolean active = false;
      try {
         personalDraft = scope.getVariable( "current.PersonalDraft", PersonalDraft.class);
         milestone = personalDraft.getMilestone();
         // Draft, milestone and project are dereferenced in turn; a null at any step raises
         // NullPointerException, which is handled below, and active remains false.
         project = milestone.getProject();
         active = project.isActive();         
      } catch ( NullPointerException e ) {
         logMissingObjectWarning( scope, e );
      } catch ( RuntimeException e ) {
         logWarning( scope, e, "Unexpected SDL tag evaluation error" );
      }
      // The only true result comes from project.isActive() returning true.
      return active;
   }
}
