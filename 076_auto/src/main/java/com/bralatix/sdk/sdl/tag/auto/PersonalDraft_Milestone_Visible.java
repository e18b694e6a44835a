/*
 * Tests whether the current personal draft's milestone is visible in the scope's context,
 * returning false on failure.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Milestone;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PersonalDraft_Milestone_Visible extends BooleanTag {

   @Override
   public final boolean isTrue( Scope scope ) {
      PersonalDraft personalDraft = null;
      Milestone milestone = null;       
      boolean visible = false;
      try {
         personalDraft = scope.getVariable( "current.PersonalDraft", PersonalDraft.class);
         milestone = personalDraft.getMilestone();
         visible = milestone.isVisible( scope.getContext() );         
      } catch ( NullPointerException e ) {
         logMissingObjectWarning( scope, e );
      } catch ( RuntimeException e ) {
         logWarning( scope, e, "Unexpected SDL tag evaluation error" );
      }
      // False when the draft or milestone is null or evaluation threw a RuntimeException; true
      // only when isVisible returned true.
      return visible;
   }
}
