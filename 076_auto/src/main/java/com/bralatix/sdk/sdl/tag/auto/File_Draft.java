/*
 * Tests whether the current file is a draft, for use as a boolean template condition.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class File_Draft extends BooleanTag {

	public final boolean isTrue(Scope scope)
	{
		try
		{
			return scope.getCurrentFile().isDraft();
		}
		catch (NullPointerException e)
		{
			logMissingObjectWarning(scope, e);
		}
		catch (RuntimeException e)
		{
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		// Both catch paths fall through to here, so a missing file or any runtime error reads as
		// false instead of failing.
		return false;
	}

}  // File_Draft
