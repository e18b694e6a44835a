/*
 * Supplies the current personal draft's entry class to the EntryClassTag base through its
 * protected hook.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.sdl.tag.EntryClassTag;

public final class PersonalDraft_EntryClass extends EntryClassTag
{
  protected final EntryClass getEntryClass(com.bralatix.sdk.sdl.Scope scope)
  {
    try
    {
      return ((com.bralatix.sdk.edit.PersonalDraft)scope.getVariable("current.PersonalDraft",com.bralatix.sdk.edit.PersonalDraft.class)).getEntryClass();
    }
    catch(NullPointerException npe)
    {
      logMissingObjectWarning(scope, npe);
    }
    catch(RuntimeException re)
    {
      logWarning(scope, re, "Unexpected SDL tag evaluation error");
    }
    // Null is returned here only after a caught exception has been logged.
    return null;
  }
}
