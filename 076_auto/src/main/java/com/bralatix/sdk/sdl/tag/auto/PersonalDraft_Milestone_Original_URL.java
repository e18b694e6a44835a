/*
 * Writes the URL of the original milestone of the current personal draft's milestone, built with
 * the scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Milestone;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PersonalDraft_Milestone_Original_URL extends Tag {

   @Override
   public final void eval( Scope scope, PrintWriter out )
         throws IOException {
      PersonalDraft personalDraft = null;
      Milestone milestone = null;
      Milestone original = null;     
      String URL = null;
      // A null draft, milestone or original makes the next dereference throw NullPointerException
      // before any write. That catch must come before the RuntimeException one, which it
      // subclasses, or the code will not compile.
      try {
         personalDraft = scope.getVariable( "current.PersonalDraft", PersonalDraft.class);
         milestone = personalDraft.getMilestone();
         original = milestone.getOriginal();
         URL = original.getURL( scope.getCurrentUrlGenerator() );         
         write_if_not_null( out, URL );
      } catch ( NullPointerException e ) {
         logMissingObjectWarning( scope, e );
      } catch ( RuntimeException e ) {
         logWarning( scope, e, "Unexpected SDL tag evaluation error" );
      }
   }

}
