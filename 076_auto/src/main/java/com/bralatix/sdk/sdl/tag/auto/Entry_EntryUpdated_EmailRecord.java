/*
 * Answers isEmailRecord for the updated entry of the current journal request. Any logged failure
 * also makes the test false, so a template cannot tell an error from a negative answer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_EntryUpdated_EmailRecord extends BooleanTag
{
	public final boolean isTrue(final Scope scope)
    {
		try {
			return scope.getCurrentEntry().getEntryUpdated(scope.getCurrentJournalRequest()).isEmailRecord();
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope,e);
		} catch (RuntimeException e) {
			logWarning(scope,e,"Unexpected SDL tag evaluation error");
		}
        return false;
    }
}
