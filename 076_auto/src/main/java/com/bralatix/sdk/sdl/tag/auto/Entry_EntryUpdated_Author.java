/*
 * Gives UserTag the author of the current entry's getEntryUpdated result for the current journal
 * request, or null when the lookup throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.UserTag;

public final class Entry_EntryUpdated_Author
extends UserTag
{
  protected final User getUser(Scope scope)
  {
    try
    {
      return scope.getCurrentEntry()
        .getEntryUpdated(scope.getCurrentJournalRequest())
        .getAuthor();
    }
    catch (NullPointerException e)
    {
      // A missing entry or updated object is reported, not thrown.
      logMissingObjectWarning(scope, e);
    }
    catch (RuntimeException e)
    {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
    return null;
  }
}
