/*
 * Writes the numeric id of the current personal draft's post project.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PersonalDraft_PostProject_Id extends Tag {

   @Override
   public final void eval( Scope scope, PrintWriter out )
         throws IOException {
      PersonalDraft personalDraft = null;
      Project postProject = null;
      int id = 0;
      try {
         personalDraft = scope.getVariable( "current.PersonalDraft", PersonalDraft.class);
         postProject = personalDraft.getPostProject();
         id = postProject.getId();
         // The int is converted with String.valueOf, so an id of 7 is written as the text 7 and
         // the argument is never null; a null draft or post project skips this line.
         write_if_not_null( out, String.valueOf( id ) );
      } catch ( NullPointerException e ) {
         logMissingObjectWarning( scope, e );
      } catch ( RuntimeException e ) {
         logWarning( scope, e, "Unexpected SDL tag evaluation error" );
      }
   }

}
