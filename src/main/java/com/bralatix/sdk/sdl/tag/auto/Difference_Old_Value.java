/*
 * Outputs the value of the old side of the Difference in scope through the non-empty write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.Difference;

import java.io.PrintWriter;

/**
 * Get the value before the change.
 */
public final class Difference_Old_Value
extends Tag {

	public Difference_Old_Value(Configuration aConfiguration) {
		super(aConfiguration);
	}

	@Override
	public final void eval(Scope aScope, PrintWriter aWriter) {
		writeNonEmptyWithDefaultErrorHandling(aScope, aWriter, () -> {
			// getValue() is returned without String.valueOf, unlike the old-side and index
			// variants, so the helper gets it as it is.
			return aScope.getCurrent(Difference.class).getOld().getValue();
		});
	}

}
