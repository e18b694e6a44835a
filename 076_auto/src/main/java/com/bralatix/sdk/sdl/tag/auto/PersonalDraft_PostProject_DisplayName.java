/*
 * Writes the display name of the current personal draft's post project.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PersonalDraft_PostProject_DisplayName extends Tag {

   @Override
   public final void eval( Scope scope, PrintWriter out )
         throws IOException {
      PersonalDraft personalDraft = null;
      Project postProject = null;     
      String displayName = null;
      try {
         personalDraft = scope.getVariable( "current.PersonalDraft", PersonalDraft.class);
         postProject = personalDraft.getPostProject();         
         displayName = postProject.getDisplayName();         
         // Reached only once the draft and post project have both resolved. The write shares the
         // try block, so a RuntimeException it raises is handled by the general catch rather than
         // escaping eval.
         write_if_not_null( out, displayName );
      } catch ( NullPointerException e ) {
         logMissingObjectWarning( scope, e );
      } catch ( RuntimeException e ) {
         logWarning( scope, e, "Unexpected SDL tag evaluation error" );
      }
   }

}
