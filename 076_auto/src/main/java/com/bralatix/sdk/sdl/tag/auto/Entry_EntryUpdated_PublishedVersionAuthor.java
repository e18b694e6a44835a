/*
 * Supplies the author of the published version of the current entry's updated entry to the UserTag
 * base, or null on failure.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.UserTag;

/**
 * Automatically generated class that implements {@link com.bralatix.sdk.sdl.Tag} for
 * Entry/EntryUpdated/PublishedVersionAuthor
 */
public final class Entry_EntryUpdated_PublishedVersionAuthor extends UserTag
{
    @Override
    protected final User getUser(Scope scope)
   {
      try {
         return scope.getCurrentEntry().getEntryUpdated(scope.getCurrentJournalRequest()).getPublishedVersionAuthor();
      }
      catch (NullPointerException npe) { 
            logMissingObjectWarning(scope, npe); 
      }
      catch (RuntimeException rte) { 
         logWarning(scope, rte, "Unexpected SDL tag evaluation error");
      }
      // Both catch paths end here, so UserTag receives null whether a link was missing or another
      // runtime error occurred.
      return null;
    }
}
