/*
 * Resolves the latest version of the current file's entry traction id, then reports whether that
 * version is current in the same context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class File_EntryTractionId_Latest_Current extends BooleanTag {
	public File_EntryTractionId_Latest_Current(Configuration configuration) {
		super(configuration);
	}


	public final boolean isTrue(Scope scope)
	{
		try
		{
			// If getLatest returns null, calling isCurrent on it throws a NullPointerException;
			// the tag then logs a missing-object warning and answers false.
			return scope.getCurrentFile().getEntryTractionId().getLatest(scope.getContext()).isCurrent(scope.getContext());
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

}  // File_EntryTractionId_Latest_Current
