/*
 * Tests isDraft, with the scope's context, on the getLatest result of the updated entry. Unlike
 * the plain draft tag, no journal request is passed; failures return false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_EntryUpdated_Latest_Draft extends BooleanTag
{
	public final boolean isTrue(final Scope scope)
    {
		try {
			return scope.getCurrentEntry().getEntryUpdated().getLatest(scope.getContext()).isDraft(scope.getContext());
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope,e);
		} catch (RuntimeException e) {
			logWarning(scope,e,"Unexpected SDL tag evaluation error");
		}
        return false;
    }
}
