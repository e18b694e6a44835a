/*
 * Writes the type string of the current personal draft.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PersonalDraft_Type extends Tag {

   @Override
   public final void eval( Scope scope, PrintWriter out )
         throws IOException {
      PersonalDraft personalDraft = null;
      String type = null;
      try {
         personalDraft = scope.getVariable( "current.PersonalDraft", PersonalDraft.class);
         // The draft is the only object dereferenced, so when the scope supplies no draft this
         // call throws NullPointerException and nothing is written; other runtime failures reach
         // the general handler.
         type = personalDraft.getType();         
         write_if_not_null( out, type );
      } catch ( NullPointerException e ) {
         logMissingObjectWarning( scope, e );
      } catch ( RuntimeException e ) {
         logWarning( scope, e, "Unexpected SDL tag evaluation error" );
      }
   }

}
