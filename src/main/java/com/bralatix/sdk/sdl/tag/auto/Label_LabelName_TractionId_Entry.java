/*
 * Writes the entry of the current label name's traction id, converted to text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * The &lt;Label.LabelName.TractionId.Entry&gt; tag provides access to the entry of the traction id.
 */
public final class Label_LabelName_TractionId_Entry extends Tag {
	public Label_LabelName_TractionId_Entry(final Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter out) {
		// String.valueOf runs inside the lambda, so the entry is read and converted only when the
		// writer helper calls the supplier, and every link of the chain comes from this scope.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> String.valueOf(scope.getCurrentLabel().getLabelName().getTractionId().getEntry()));
	}
}
