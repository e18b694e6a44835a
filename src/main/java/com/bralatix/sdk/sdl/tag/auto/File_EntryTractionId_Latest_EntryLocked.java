/*
 * Resolves the latest version of the current file's entry traction id, and reports whether that
 * version is entry-locked, using false on any failure.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class File_EntryTractionId_Latest_EntryLocked extends BooleanTag {
	public File_EntryTractionId_Latest_EntryLocked(Configuration configuration) {
		super(configuration);
	}


	public final boolean isTrue(Scope scope)
	{
		try
		{
			// The lock is tested on the resolved latest version, not on the current file's own
			// traction id as the File_EntryTractionId_EntryLocked tag does.
			return scope.getCurrentFile().getEntryTractionId().getLatest(scope.getContext()).isEntryLocked(scope.getContext());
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

}  // File_EntryTractionId_Latest_EntryLocked
