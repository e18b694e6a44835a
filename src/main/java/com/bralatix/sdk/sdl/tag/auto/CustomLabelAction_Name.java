package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.CustomLabelAction;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Get the name of the custom action.
 */
public final class CustomLabelAction_Name
extends Tag {

	public CustomLabelAction_Name(Configuration aConfiguration) {
		super(aConfiguration);
	}

	@Override
	public final void eval(Scope aScope, PrintWriter aWriter) {
		writeNonEmptyWithDefaultErrorHandling(aScope, aWriter, () -> {
			// The lookup runs inside the lambda, so a scope without a current custom label action
			// fails inside the helper rather than directly in eval.
			return aScope.getCurrent(CustomLabelAction.class).getName();
		});
	}

}
