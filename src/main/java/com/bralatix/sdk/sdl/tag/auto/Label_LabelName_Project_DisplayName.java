/*
 * Writes the display name of the project reached from the current label's label name to the tag
 * output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * The &lt;Label.LabelName.Project.DisplayName&gt; tag provides access to the display name of the project.
 */
public final class Label_LabelName_Project_DisplayName extends Tag {
	public Label_LabelName_Project_DisplayName(final Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter out) {
		// The whole chain from scope to project runs inside the supplier, so any exception it
		// throws is raised within the helper's call to the supplier.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentLabel().getLabelName().getProject().getDisplayName());
	}
}
