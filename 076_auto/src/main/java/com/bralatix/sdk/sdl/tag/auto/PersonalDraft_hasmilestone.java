/*
 * Reports whether the current personal draft has a milestone, defaulting to false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PersonalDraft_hasmilestone extends BooleanTag {

   @Override
   public final boolean isTrue( Scope scope ) {
      PersonalDraft personalDraft = null;
      boolean hasMilestone = false;
      try {
         personalDraft = scope.getVariable( "current.PersonalDraft", PersonalDraft.class);
         // A null draft throws NullPointerException here, so hasMilestone keeps false; the result
         // is true only when the draft reports a milestone.
         hasMilestone = personalDraft.hasMilestone();         
      } catch ( NullPointerException e ) {
         logMissingObjectWarning( scope, e );
      } catch ( RuntimeException e ) {
         logWarning( scope, e, "Unexpected SDL tag evaluation error" );
      }
      return hasMilestone;
   }
}
