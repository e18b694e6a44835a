/*
 * Boolean template tag answering whether the current entry's permissions allow reading drafts.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Implementation of {@link com.bralatix.sdk.Permissions#canReadDrafts()}.
 *
 */
public final class Entry_Permissions_ReadDrafts extends BooleanTag{

	public Entry_Permissions_ReadDrafts(Configuration defaultConfig){
		super(defaultConfig);
	}

	/**
	 * The chain to canReadDrafts() runs inside the helper, so a missing entry or permissions
	 * object fails there; false is passed as the helper's third argument.
	 */
	public final boolean isTrue(Scope scope)
	{
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry().getPermissions().canReadDrafts(), false);
	}
}
