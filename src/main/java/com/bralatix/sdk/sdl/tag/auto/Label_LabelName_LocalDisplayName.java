package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * The &lt;Label.LabelName.LocalDisplayName&gt; tag provides access to the local display name of the label name.
 */
public final class Label_LabelName_LocalDisplayName extends Tag {
	public Label_LabelName_LocalDisplayName(final Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter out) {
		// The local display name is resolved against the current journal request, so the same
		// label name may render differently per request.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentLabel().getLabelName().getLocalDisplayName(scope.getCurrentJournalRequest()));
	}
}
