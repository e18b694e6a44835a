/*
 * Reports whether the current personal draft's post project is active.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PersonalDraft_PostProject_Active extends BooleanTag {

   @Override
   public final boolean isTrue( Scope scope ) {
      PersonalDraft personalDraft = null;
      Project postProject = null;
      boolean active = false;
      try {
         personalDraft = scope.getVariable( "current.PersonalDraft", PersonalDraft.class);
         postProject = personalDraft.getPostProject();
         // A null draft or post project throws here or on the line above, landing in the
         // NullPointerException handler with active still false.
         active = postProject.isActive();         
      } catch ( NullPointerException e ) {
         logMissingObjectWarning( scope, e );
      } catch ( RuntimeException e ) {
         logWarning( scope, e, "Unexpected SDL tag evaluation error" );
      }
      // Any RuntimeException also leaves the default false.
      return active;
   }
}
