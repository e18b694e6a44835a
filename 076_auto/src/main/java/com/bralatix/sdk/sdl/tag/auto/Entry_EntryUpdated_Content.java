/*
 * Tests isContent() on the current entry's getEntryUpdated result for the current journal request,
 * as an SDL condition.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_EntryUpdated_Content
extends BooleanTag
{
  public final boolean isTrue(Scope scope)
  {
    try
    {
      return scope.getCurrentEntry()
        .getEntryUpdated(scope.getCurrentJournalRequest())
        .isContent();
    }
    catch (NullPointerException e)
    {
      // Thrown when the scope has no current entry or getEntryUpdated returns null; the condition
      // then reads false.
      logMissingObjectWarning(scope, e);
    }
    catch (RuntimeException e)
    {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
    return false;
  }
}
