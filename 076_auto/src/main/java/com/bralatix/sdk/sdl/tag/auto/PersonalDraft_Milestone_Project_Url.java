/*
 * Writes the URL of the project that the current personal draft's milestone returns, using the
 * scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Milestone;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PersonalDraft_Milestone_Project_Url extends Tag {

   @Override
   public final void eval( Scope scope, PrintWriter out )
         throws IOException {
      PersonalDraft personalDraft = null;
      Milestone milestone = null;
      Project project = null;     
      
      String url = null;
      try {
         personalDraft = scope.getVariable( "current.PersonalDraft", PersonalDraft.class);
         milestone = personalDraft.getMilestone();
         project = milestone.getProject();
         url = project.getUrl( scope.getCurrentUrlGenerator() );         
         // Runs last, so only a URL obtained after draft, milestone and project all resolved
         // reaches the writer. A NullPointerException earlier in the chain skips this line and is
         // handled before the broader RuntimeException catch.
         write_if_not_null( out, url );
      } catch ( NullPointerException e ) {
         logMissingObjectWarning( scope, e );
      } catch ( RuntimeException e ) {
         logWarning( scope, e, "Unexpected SDL tag evaluation error" );
      }
   }

}
