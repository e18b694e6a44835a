/*
 * Supplies the sort date of the current entry's updated entry, fetched for the current journal
 * request, to the DateTag base.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

/**
 * Automatically generated class that implements {@link com.bralatix.sdk.sdl.Tag} for
 * Entry/EntryUpdated/SortDate
 */
public final class Entry_EntryUpdated_SortDate extends DateTag
{
    @Override
    protected final Date getDate(Scope scope)
    {
        try {
            return scope.getCurrentEntry().getEntryUpdated(scope.getCurrentJournalRequest()).getSortDate();
        }
        catch (NullPointerException npe) { 
            logMissingObjectWarning(scope, npe); 
        }
        catch (RuntimeException rte) { 
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
        // This null follows a caught, logged exception; a null sort date returns from the try
        // block instead.
        return null;
    }
}
