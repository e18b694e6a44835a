/*
 * Outputs the unique identifier of the custom label action in scope. eval passes the writer and a
 * lookup lambda to Tag's writeNonEmptyWithDefaultErrorHandling.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.CustomLabelAction;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Get the unique identifier of the custom action.
 */
public final class CustomLabelAction_UniqueId
extends Tag {

	public CustomLabelAction_UniqueId(Configuration aConfiguration) {
		super(aConfiguration);
	}

	@Override
	public final void eval(Scope aScope, PrintWriter aWriter) {
		writeNonEmptyWithDefaultErrorHandling(aScope, aWriter, () -> {
			// The scope lookup runs only when the helper invokes this lambda.
			return aScope.getCurrent(CustomLabelAction.class).getUniqueId();
		});
	}

}
