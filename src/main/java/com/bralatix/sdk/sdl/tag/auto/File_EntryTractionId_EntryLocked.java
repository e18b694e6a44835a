/*
 * Reports whether the current file's entry traction id is entry-locked in the scope's context, and
 * answers false if evaluation fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class File_EntryTractionId_EntryLocked extends BooleanTag {
	public File_EntryTractionId_EntryLocked(Configuration configuration) {
		super(configuration);
	}


	public final boolean isTrue(Scope scope)
	{
		try
		{
			// The scope's context is passed along because the lock check is evaluated against it
			// rather than read from the id alone.
			return scope.getCurrentFile().getEntryTractionId().isEntryLocked(scope.getContext());
		}
		catch (NullPointerException e)
		{
			logMissingObjectWarning(scope, e);
		}
		catch (RuntimeException e)
		{
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		return false;
	}

}  // File_EntryTractionId_EntryLocked
