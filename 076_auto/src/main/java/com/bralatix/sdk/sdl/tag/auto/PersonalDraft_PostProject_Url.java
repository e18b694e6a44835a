/*
 * Writes the URL of the current personal draft's post project, built with the scope's current URL
 * generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PersonalDraft_PostProject_Url extends Tag {

   @Override
   public final void eval( Scope scope, PrintWriter out )
         throws IOException {
      PersonalDraft personalDraft = null;
      Project postProject = null;     
      
      String url = null;
      try {
         personalDraft = scope.getVariable( "current.PersonalDraft", PersonalDraft.class);
         postProject = personalDraft.getPostProject();
         url = postProject.getUrl( scope.getCurrentUrlGenerator() );         
         // Reached only after the URL was computed; failures above skip this line.
         // NullPointerException is caught before RuntimeException because the reverse order would
         // leave the narrower catch unreachable and fail to compile.
         write_if_not_null( out, url );
      } catch ( NullPointerException e ) {
         logMissingObjectWarning( scope, e );
      } catch ( RuntimeException e ) {
         logWarning( scope, e, "Unexpected SDL tag evaluation error" );
      }
   }

}
