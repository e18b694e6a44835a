/*
 * Tests whether the original of the current personal draft's milestone is visible in the scope's
 * context, and answers false when this cannot be evaluated.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Milestone;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PersonalDraft_Milestone_Original_Visible extends BooleanTag {

   @Override
   public final boolean isTrue( Scope scope ) {
      PersonalDraft personalDraft = null;
      Milestone milestone = null;
      Milestone original = null;     
      // Stays false unless the whole chain resolves, so a null draft, milestone or original, or
      // any other runtime failure, yields false once the handler has run.
      boolean visible = false;
      try {
         personalDraft = scope.getVariable( "current.PersonalDraft", PersonalDraft.class);
         milestone = personalDraft.getMilestone();
         original = milestone.getOriginal();
         visible = original.isVisible( scope.getContext() );         
      } catch ( NullPointerException e ) {
         logMissingObjectWarning( scope, e );
      } catch ( RuntimeException e ) {
         logWarning( scope, e, "Unexpected SDL tag evaluation error" );
      }
      return visible;
   }
}
