/*
 * Reports whether the current file's entry traction id is entry-unlocked in the scope's context,
 * and returns false on any caught runtime failure.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class File_EntryTractionId_EntryUnlocked extends BooleanTag {
	public File_EntryTractionId_EntryUnlocked(Configuration configuration) {
		super(configuration);
	}


	public final boolean isTrue(Scope scope)
	{
		try
		{
			return scope.getCurrentFile().getEntryTractionId().isEntryUnlocked(scope.getContext());
		}
		catch (NullPointerException e)
		{
			logMissingObjectWarning(scope, e);
		}
		catch (RuntimeException e)
		{
			// Runtime failures other than a null dereference are logged as unexpected, and the
			// method then falls through to return false.
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		return false;
	}

}  // File_EntryTractionId_EntryUnlocked
