/*
 * Tests isHidden on the getLatest result of the updated entry, with both calls given the scope's
 * context. A NullPointerException logs a missing-object warning, other runtime errors log a
 * generic one, and false is then returned.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_EntryUpdated_Latest_Hidden extends BooleanTag
{
	public final boolean isTrue(final Scope scope)
    {
		try {
			return scope.getCurrentEntry().getEntryUpdated().getLatest(scope.getContext()).isHidden(scope.getContext());
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope,e);
		} catch (RuntimeException e) {
			logWarning(scope,e,"Unexpected SDL tag evaluation error");
		}
        return false;
    }
}
