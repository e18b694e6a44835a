package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * The &lt;Label.LabelName.TractionId.Project.DisplayName&gt; tag provides access to the display name of the traction id project.
 */
public final class Label_LabelName_TractionId_Project_DisplayName extends Tag {
	public Label_LabelName_TractionId_Project_DisplayName(final Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter out) {
		// The project is reached through the traction id, not the label name's own project; a
		// failure anywhere in the chain gets the default handling.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentLabel().getLabelName().getTractionId().getProject().getDisplayName());
	}
}
