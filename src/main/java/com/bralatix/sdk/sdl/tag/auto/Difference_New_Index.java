/*
 * Outputs the index of the new side of the Difference in scope, converted to text for the
 * non-empty write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.Difference;

import java.io.PrintWriter;

/**
 * Get the index of the value after the change.
 */
public final class Difference_New_Index
extends Tag {

	public Difference_New_Index(Configuration aConfiguration) {
		super(aConfiguration);
	}

	@Override
	public final void eval(Scope aScope, PrintWriter aWriter) {
		writeNonEmptyWithDefaultErrorHandling(aScope, aWriter, () -> {
			// If getNew() returns null, the getIndex call throws inside the supplier rather than
			// in eval.
			return String.valueOf(aScope.getCurrent(Difference.class).getNew().getIndex());
		});
	}

}
