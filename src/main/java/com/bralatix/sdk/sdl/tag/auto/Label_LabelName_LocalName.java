package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * The &lt;Label.LabelName.LocalName&gt; tag provides access to the local name of the label name.
 */
public final class Label_LabelName_LocalName extends Tag {
	public Label_LabelName_LocalName(final Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter out) {
		// Each getter in the chain runs inside the lambda, so a failed lookup goes to the default
		// error handling.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentLabel().getLabelName().getLocalName());
	}
}
