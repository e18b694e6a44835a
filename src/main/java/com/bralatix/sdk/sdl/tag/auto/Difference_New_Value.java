/*
 * Outputs the value of the new side of the Difference in scope through the non-empty write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.Difference;

import java.io.PrintWriter;

/**
 * Get the resulting value of the change.
 */
public final class Difference_New_Value
extends Tag {

	public Difference_New_Value(Configuration aConfiguration) {
		super(aConfiguration);
	}

	@Override
	public final void eval(Scope aScope, PrintWriter aWriter) {
		writeNonEmptyWithDefaultErrorHandling(aScope, aWriter, () -> {
			// Unlike the new-side and index variants, getValue() is returned without
			// String.valueOf, so its result goes to the helper as it is.
			return aScope.getCurrent(Difference.class).getNew().getValue();
		});
	}

}
