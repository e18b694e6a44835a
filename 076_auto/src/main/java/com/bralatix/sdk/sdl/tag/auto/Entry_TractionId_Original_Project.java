/*
 * Supplies the project of the current entry's traction id's original to ProjectTag, returning null
 * after logging when the lookup throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.ProjectTag;

public final class Entry_TractionId_Original_Project extends ProjectTag
{
  @Override
  protected final Project getProject(Scope scope)
  {
    try
    {
      return scope.getCurrentEntry().getTractionId().getOriginal().getProject();
    }
    catch (NullPointerException leaf)
    {
      logMissingObjectWarning(scope, leaf);
    }
    catch (RuntimeException bomb)
    {
      logWarning(scope, bomb, "Unexpected SDL tag evaluation error");
    }
    
    // Reached only after a caught exception; a null project from the getter itself is returned
    // from inside the try.
    return null;
  }
}
