/*
 * Writes the description of the current label's label name to the tag output, resolved against the
 * journal request that the scope currently holds.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * The &lt;Label.LabelName.Description&gt; tag provides access to the description of the label name.
 */
public final class Label_LabelName_Description extends Tag {
	public Label_LabelName_Description(final Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter out) {
		// The getter chain sits inside a lambda, so it is evaluated only when the helper invokes
		// the supplier, not before the helper is called.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentLabel().getLabelName().getDescription(scope.getCurrentJournalRequest()));
	}
}
