/*
 * Boolean tag that is true when the scope's current CIdCollection reports itself empty.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class CIdCollection_Empty extends BooleanTag {

	public CIdCollection_Empty(Configuration configuration) {
		super(configuration);
	}
	
	/**
	 * getCurrent(CIdCollection.class) looks the collection up by type inside the lambda, and false
	 * is the helper's fallback argument.
	 */
	@Override
	public final boolean isTrue(final Scope scope) {
		return isTrueWithDefaultErrorHandling(scope,
			() -> scope.getCurrent(CIdCollection.class).isEmpty(),
			false);
	}

}
