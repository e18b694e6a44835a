/*
 * Answers isExact on the updated entry for the current journal request. On a NullPointerException
 * or other runtime error, the method logs a warning and returns false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_EntryUpdated_Exact extends BooleanTag
{
	public final boolean isTrue(final Scope scope)
    {
		try {
			return scope.getCurrentEntry().getEntryUpdated(scope.getCurrentJournalRequest()).isExact();
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope,e);
		} catch (RuntimeException e) {
			logWarning(scope,e,"Unexpected SDL tag evaluation error");
		}
        return false;
    }
}
