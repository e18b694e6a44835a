/*
 * Writes the name of the project returned by the current personal draft's milestone.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Milestone;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PersonalDraft_Milestone_Project_Name extends Tag {

   @Override
   public final void eval( Scope scope, PrintWriter out )
         throws IOException {
      PersonalDraft personalDraft = null;
      Milestone milestone = null;      
      Project project = null;
      String name = null;
      // The draft is looked up as a PersonalDraft under the fixed scope key current.PersonalDraft.
      // Each later call depends on the result before it, so the steps cannot be reordered, and a
      // missing link ends in the NullPointerException handler without output.
      try {
         personalDraft = scope.getVariable( "current.PersonalDraft", PersonalDraft.class);
         milestone = personalDraft.getMilestone();
         project = milestone.getProject();
         name = project.getName();         
         write_if_not_null( out, name );
      } catch ( NullPointerException e ) {
         logMissingObjectWarning( scope, e );
      } catch ( RuntimeException e ) {
         logWarning( scope, e, "Unexpected SDL tag evaluation error" );
      }
   }

}
