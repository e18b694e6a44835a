/*
 * Writes the status of the current personal draft's milestone, evaluated in the scope's context,
 * as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Milestone;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PersonalDraft_Milestone_Status extends Tag {

   @Override
   public final void eval( Scope scope, PrintWriter out )
         throws IOException {
      PersonalDraft personalDraft = null;
      Milestone milestone = null;        
      Object status = null;
      try {
         personalDraft = scope.getVariable( "current.PersonalDraft", PersonalDraft.class);
         milestone = personalDraft.getMilestone();
         status = milestone.getStatus( scope.getContext() );         
         // String.valueOf uses the object's toString and turns a null status into the text null,
         // so the value passed to the writer is never null.
         write_if_not_null( out, String.valueOf( status ) );
      } catch ( NullPointerException e ) {
         logMissingObjectWarning( scope, e );
      } catch ( RuntimeException e ) {
         logWarning( scope, e, "Unexpected SDL tag evaluation error" );
      }
   }

}
