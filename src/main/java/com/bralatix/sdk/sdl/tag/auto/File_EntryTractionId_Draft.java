/*
 * Reports whether the current file's entry traction id is a draft in the scope's context, and
 * falls back to false on failure.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class File_EntryTractionId_Draft extends BooleanTag {
	public File_EntryTractionId_Draft(Configuration configuration) {
		super(configuration);
	}


	public final boolean isTrue(Scope scope)
	{
		try
		{
			return scope.getCurrentFile().getEntryTractionId().isDraft(scope.getContext());
		}
		catch (NullPointerException e)
		{
			// Triggered when the current file or its entry traction id is null; a warning is
			// logged and the tag evaluates false.
			logMissingObjectWarning(scope, e);
		}
		catch (RuntimeException e)
		{
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		return false;
	}

}  // File_EntryTractionId_Draft
