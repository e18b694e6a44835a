package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * The &lt;Label.LabelName.TractionId&gt; tag provides access to the traction id of the label name.
 */
public final class Label_LabelName_TractionId extends Tag {
	public Label_LabelName_TractionId(final Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter out) {
		// The traction id object is written through String.valueOf, so its text form comes from
		// that conversion.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> String.valueOf(scope.getCurrentLabel().getLabelName().getTractionId()));
	}
}
