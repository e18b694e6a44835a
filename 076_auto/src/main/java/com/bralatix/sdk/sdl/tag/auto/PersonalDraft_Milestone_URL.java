/*
 * Writes the URL of the current personal draft's milestone, built with the scope's current URL
 * generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Milestone;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PersonalDraft_Milestone_URL extends Tag {

   @Override
   public final void eval( Scope scope, PrintWriter out )
         throws IOException {
      PersonalDraft personalDraft = null;
      Milestone milestone = null;        
      String URL = null;
      try {
         personalDraft = scope.getVariable( "current.PersonalDraft", PersonalDraft.class);
         milestone = personalDraft.getMilestone();
         // A null draft or milestone fails before any write. NullPointerException is caught ahead
         // of RuntimeException, its superclass, as Java requires, because the reverse order would
         // leave the narrower catch unreachable.
         URL = milestone.getURL( scope.getCurrentUrlGenerator() );         
         write_if_not_null( out, URL );
      } catch ( NullPointerException e ) {
         logMissingObjectWarning( scope, e );
      } catch ( RuntimeException e ) {
         logWarning( scope, e, "Unexpected SDL tag evaluation error" );
      }
   }

}
