/*
 * Boolean template tag reporting whether the scope's current entry is a preview.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Implementation of {@link com.bralatix.sdk.Entry#isPreview()}.
 *
 */
public final class Entry_Preview extends BooleanTag{

	public Entry_Preview(Configuration defaultConfig){
		super(defaultConfig);
	}

	/**
	 * isPreview() is evaluated lazily inside the helper, so the entry tested is the one current in
	 * scope when isTrue runs.
	 */
	public final boolean isTrue(Scope scope)
	{
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry().isPreview(), false);
	}
}
