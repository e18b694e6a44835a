/*
 * True when the current entry's getEntryUpdated result for the current journal request has
 * comments; it checks presence, where Entry_EntryUpdated_CommentCount prints the number.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_EntryUpdated_Comments
extends BooleanTag
{
  public final boolean isTrue(Scope scope)
  {
    try
    {
      return scope.getCurrentEntry()
        .getEntryUpdated(scope.getCurrentJournalRequest())
        .hasComments();
    }
    catch (NullPointerException e)
    {
      logMissingObjectWarning(scope, e);
    }
    catch (RuntimeException e)
    {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
    // False doubles as the answer when the lookup failed.
    return false;
  }
}
