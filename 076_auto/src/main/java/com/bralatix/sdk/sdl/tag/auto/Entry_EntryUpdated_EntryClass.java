/*
 * Supplies the entry class of the updated entry for the current journal request to EntryClassTag,
 * which does the rendering. After any caught failure, a warning is logged and null is returned
 * instead.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.EntryClassTag;

public final class Entry_EntryUpdated_EntryClass extends EntryClassTag
{
    protected final EntryClass getEntryClass(final Scope scope)
    {
		try {
			return scope.getCurrentEntry().getEntryUpdated(scope.getCurrentJournalRequest()).getEntryClass();
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope,e);
		} catch (RuntimeException e) {
			logWarning(scope,e,"Unexpected SDL tag evaluation error");
		}
        return null;
    }
}
