/*
 * Supplies the current personal draft's post project to the logic inherited from ProjectTag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.ProjectTag;

public final class PersonalDraft_PostProject extends ProjectTag {

   @Override
   protected final Project getProject( Scope scope ) {
      PersonalDraft personalDraft = null;
      Project postProject = null;
      try {
         personalDraft = scope.getVariable( "current.PersonalDraft", PersonalDraft.class);
         postProject = personalDraft.getPostProject();
      } catch ( NullPointerException e ) {
         logMissingObjectWarning( scope, e );
      } catch ( RuntimeException e ) {
         logWarning( scope, e, "Unexpected SDL tag evaluation error" );
      }
      // Null when getVariable yields no draft, when getPostProject returns null, or when a runtime
      // failure occurred; callers must accept null.
      return postProject;
   }

}
