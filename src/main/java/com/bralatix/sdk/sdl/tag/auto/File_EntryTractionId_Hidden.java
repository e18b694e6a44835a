/*
 * Reports whether the current file's entry traction id is hidden in the scope's context, and falls
 * back to false when evaluation fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class File_EntryTractionId_Hidden extends BooleanTag {
	public File_EntryTractionId_Hidden(Configuration configuration) {
		super(configuration);
	}


	public final boolean isTrue(Scope scope)
	{
		try
		{
			return scope.getCurrentFile().getEntryTractionId().isHidden(scope.getContext());
		}
		catch (NullPointerException e)
		{
			// Reached when the current file or its entry traction id is null; after the warning
			// the method returns false.
			logMissingObjectWarning(scope, e);
		}
		catch (RuntimeException e)
		{
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		return false;
	}

}  // File_EntryTractionId_Hidden
