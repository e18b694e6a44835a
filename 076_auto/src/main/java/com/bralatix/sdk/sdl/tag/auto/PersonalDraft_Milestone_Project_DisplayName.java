/*
 * Writes the display name of the project belonging to the current personal draft's milestone.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Milestone;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PersonalDraft_Milestone_Project_DisplayName extends Tag {

   /**
    * IOException is checked and is not a RuntimeException, so neither handler catches it and it
    * passes to the caller.
    */
   @Override
   public final void eval( Scope scope, PrintWriter out )
         throws IOException {
      PersonalDraft personalDraft = null;
      Milestone milestone = null;     
      Project project = null;
      String displayName = null;
      try {
         personalDraft = scope.getVariable( "current.PersonalDraft", PersonalDraft.class);
         milestone = personalDraft.getMilestone();
         project = milestone.getProject();
         displayName = project.getDisplayName();         
         // Reached only after every link resolved; a null earlier in the chain jumps straight to
         // the NullPointerException handler and skips the write.
         write_if_not_null( out, displayName );
      } catch ( NullPointerException e ) {
         logMissingObjectWarning( scope, e );
      } catch ( RuntimeException e ) {
         logWarning( scope, e, "Unexpected SDL tag evaluation error" );
      }
   }

}
