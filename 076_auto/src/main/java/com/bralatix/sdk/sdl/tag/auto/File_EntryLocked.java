/*
 * Tests whether the current file is entry-locked, for use as a boolean template condition.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class File_EntryLocked extends BooleanTag {

	public final boolean isTrue(Scope scope)
	{
		try
		{
			return scope.getCurrentFile().isEntryLocked();
		}
		catch (NullPointerException e)
		{
			logMissingObjectWarning(scope, e);
		}
		catch (RuntimeException e)
		{
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		// This is reached only after a caught exception, so a missing current file gives the same
		// false as a file that is not entry-locked.
		return false;
	}

}  // File_EntryLocked
