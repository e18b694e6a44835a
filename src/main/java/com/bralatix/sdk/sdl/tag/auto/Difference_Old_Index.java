/*
 * Outputs the index of the old side of the Difference in scope, converted to text for the
 * non-empty write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.Difference;

import java.io.PrintWriter;

/**
 * Get the index of the value before the change.
 */
public final class Difference_Old_Index
extends Tag {

	public Difference_Old_Index(Configuration aConfiguration) {
		super(aConfiguration);
	}

	@Override
	public final void eval(Scope aScope, PrintWriter aWriter) {
		writeNonEmptyWithDefaultErrorHandling(aScope, aWriter, () -> {
			// If getOld() returns null, getIndex throws inside the supplier, not directly in eval.
			return String.valueOf(aScope.getCurrent(Difference.class).getOld().getIndex());
		});
	}

}
