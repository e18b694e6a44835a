/*
 * Reports whether the current file's entry traction id counts as current in the scope's context,
 * and answers false when evaluation fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class File_EntryTractionId_Current extends BooleanTag {
	public File_EntryTractionId_Current(Configuration configuration) {
		super(configuration);
	}


	public final boolean isTrue(Scope scope)
	{
		try
		{
			return scope.getCurrentFile().getEntryTractionId().isCurrent(scope.getContext());
		}
		catch (NullPointerException e)
		{
			logMissingObjectWarning(scope, e);
		}
		catch (RuntimeException e)
		{
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		// This is reached only after a caught exception, so a missing file or id reads as false
		// rather than aborting the evaluation.
		return false;
	}

}  // File_EntryTractionId_Current
