/*
 * Supplies the update author of the current entry's milestone, looked up for the current journal
 * request, as the user that UserTag works on.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.UserTag;

public final class Entry_EntryMilestone_UpdateAuthor
extends UserTag
{
  protected final User getUser(Scope scope)
  {
    try
    {
      return scope.getCurrentEntry()
        .getEntryMilestone(scope.getCurrentJournalRequest())
        .getUpdateAuthor();
    }
    catch (NullPointerException e)
    {
      logMissingObjectWarning(scope, e);
    }
    catch (RuntimeException e)
    {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
    // Reached only after a caught exception, so callers get null.
    return null;
  }
}
