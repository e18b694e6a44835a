package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * The &lt;Label.LabelName.DisplayName&gt; tag provides access to the display name of the label name.
 */
public final class Label_LabelName_DisplayName extends Tag {
	public Label_LabelName_DisplayName(final Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter out) {
		// The display name is resolved against the current journal request, so output can vary
		// with the request in the scope.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentLabel().getLabelName().getDisplayName(scope.getCurrentJournalRequest()));
	}
}
