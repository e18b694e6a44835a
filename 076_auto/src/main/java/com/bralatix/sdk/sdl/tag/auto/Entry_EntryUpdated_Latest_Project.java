/*
 * Supplies the project of the latest version of the current entry's updated entry through the
 * getProject override that ProjectTag declares.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_EntryUpdated_Latest_Project
extends com.bralatix.sdk.sdl.tag.ProjectTag
{
  protected final Project getProject(Scope scope)
  {

    try
    {
      return scope.getCurrentEntry().getEntryUpdated().getLatest(scope.getContext()).getProject();
     }
    catch(NullPointerException npe)
    {
    	logMissingObjectWarning(scope, npe);
    }
    catch(RuntimeException re)
    {
      logWarning(scope, re, "Unexpected SDL tag evaluation error");
    }

    // Null is returned after any caught exception, so callers of getProject must handle a missing
    // project.
    return null;
  }

}
