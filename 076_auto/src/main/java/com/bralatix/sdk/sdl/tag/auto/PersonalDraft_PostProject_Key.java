/*
 * Writes the key of the current personal draft's post project.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PersonalDraft_PostProject_Key extends Tag {

   @Override
   public final void eval( Scope scope, PrintWriter out )
         throws IOException {
      PersonalDraft personalDraft = null;
      Project postProject = null;      
      String key = null;
      try {
         // Draft, post project and key are read in order, each from the previous result. Any null
         // link throws NullPointerException, which the first catch takes before the broader
         // RuntimeException catch can.
         personalDraft = scope.getVariable( "current.PersonalDraft", PersonalDraft.class);
         postProject = personalDraft.getPostProject();         
         key = postProject.getKey();         
         write_if_not_null( out, key );
      } catch ( NullPointerException e ) {
         logMissingObjectWarning( scope, e );
      } catch ( RuntimeException e ) {
         logWarning( scope, e, "Unexpected SDL tag evaluation error" );
      }
   }

}
