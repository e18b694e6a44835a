package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * The &lt;Label.LabelName.Name&gt; tag provides access to the name of the label name.
 */
public final class Label_LabelName_Name extends Tag {
	public Label_LabelName_Name(final Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter out) {
		// Deferring the chained lookup through a lambda lets the wrapper handle a failure in any
		// step.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentLabel().getLabelName().getName());
	}
}
