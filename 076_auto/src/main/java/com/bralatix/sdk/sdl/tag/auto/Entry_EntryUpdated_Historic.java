/*
 * Answers isHistoric on the updated entry for the current journal request. Nulls are handled by
 * catching NullPointerException, which logs a missing-object warning before false is returned.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_EntryUpdated_Historic extends BooleanTag
{
	public final boolean isTrue(final Scope scope)
    {
		try {
			return scope.getCurrentEntry().getEntryUpdated(scope.getCurrentJournalRequest()).isHistoric();
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope,e);
		} catch (RuntimeException e) {
			logWarning(scope,e,"Unexpected SDL tag evaluation error");
		}
        return false;
    }
}
