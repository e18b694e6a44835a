/*
 * Supplies the published date of the published version of the current entry's updated entry to the
 * DateTag base, fetching the entry for the current journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

/**
 * Automatically generated class that implements {@link com.bralatix.sdk.sdl.Tag} for
 * Entry/EntryUpdated/PublishedVersionPublishedDate
 */
public final class Entry_EntryUpdated_PublishedVersionPublishedDate extends DateTag
{
    @Override
   protected final Date getDate(Scope scope)
    {
        try {
            return scope.getCurrentEntry().getEntryUpdated(scope.getCurrentJournalRequest()).getPublishedVersionPublishedDate();
        }
        catch (NullPointerException npe) { 
            logMissingObjectWarning(scope, npe); 
        }
       catch (RuntimeException rte) { 
           logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
        // The caller gets null both after a caught failure and when the lookup itself returns a
        // null date.
        return null;
    }
}
