/*
 * Answers whether the current entry's updated entry, fetched for the current journal request, is a
 * separator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Automatically generated class that implements {@link com.bralatix.sdk.sdl.Tag} for
 * Entry/EntryUpdated/Separator
 */
public final class Entry_EntryUpdated_Separator extends BooleanTag
{
    @Override
    public final boolean isTrue(Scope scope)
    {
        try {
            return scope.getCurrentEntry().getEntryUpdated(scope.getCurrentJournalRequest()).isSeparator();
        }
        catch (NullPointerException npe) { 
            // A missing entry or updated entry lands here.
            logMissingObjectWarning(scope, npe); 
        }
        catch (RuntimeException rte) { 
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
        // This line is reached only after a caught exception, so a failure reads as not a
        // separator.
        return false;
    }
}
