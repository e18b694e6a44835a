/*
 * Reports whether the current file's entry traction id is historic in the scope's context, and
 * yields false when the check cannot be completed.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class File_EntryTractionId_Historic extends BooleanTag {
	public File_EntryTractionId_Historic(Configuration configuration) {
		super(configuration);
	}


	public final boolean isTrue(Scope scope)
	{
		try
		{
			return scope.getCurrentFile().getEntryTractionId().isHistoric(scope.getContext());
		}
		catch (NullPointerException e)
		{
			logMissingObjectWarning(scope, e);
		}
		catch (RuntimeException e)
		{
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		// This is the shared fallback for both catch blocks; a successful check returns from
		// inside the try instead.
		return false;
	}

}  // File_EntryTractionId_Historic
