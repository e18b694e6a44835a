/*
 * Boolean template tag reporting whether the scope's current entry is page style.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Implementation of {@link com.bralatix.sdk.Entry#isPageStyle()}.
 *
 */
public final class Entry_PageStyle extends BooleanTag{

	public Entry_PageStyle(Configuration defaultConfig){
		super(defaultConfig);
	}

	/**
	 * isPageStyle() is evaluated lazily inside the helper, with false as the helper's third
	 * argument to match the boolean result.
	 */
	public final boolean isTrue(Scope scope)
	{
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry().isPageStyle(), false);
	}
}
