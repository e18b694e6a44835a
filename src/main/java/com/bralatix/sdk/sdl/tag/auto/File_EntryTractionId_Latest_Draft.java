/*
 * Resolves the latest version of the current file's entry traction id, and reports whether that
 * version is a draft in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class File_EntryTractionId_Latest_Draft extends BooleanTag {
	public File_EntryTractionId_Latest_Draft(Configuration configuration) {
		super(configuration);
	}


	public final boolean isTrue(Scope scope)
	{
		try
		{
			// The context is read twice: once to pick the latest version, and once to judge its
			// draft state.
			return scope.getCurrentFile().getEntryTractionId().getLatest(scope.getContext()).isDraft(scope.getContext());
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

}  // File_EntryTractionId_Latest_Draft
