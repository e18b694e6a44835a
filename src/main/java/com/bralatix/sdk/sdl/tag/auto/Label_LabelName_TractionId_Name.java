package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * The &lt;Label.LabelName.TractionId.Name&gt; tag provides access to the name of the traction id.
 */
public final class Label_LabelName_TractionId_Name extends Tag {
	public Label_LabelName_TractionId_Name(final Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter out) {
		// The name is read through the traction id inside the lambda, so a failure at any step
		// gets the default handling.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentLabel().getLabelName().getTractionId().getName());
	}
}
