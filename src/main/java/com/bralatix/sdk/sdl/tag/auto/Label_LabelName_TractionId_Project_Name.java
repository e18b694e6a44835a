package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * The &lt;Label.LabelName.TractionId.Project.Name&gt; tag provides access to the name of the traction id project.
 */
public final class Label_LabelName_TractionId_Project_Name extends Tag {
	public Label_LabelName_TractionId_Project_Name(final Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter out) {
		// The name comes from the traction id's project, not the label name's own project; any
		// failure in the chain gets the default handling.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentLabel().getLabelName().getTractionId().getProject().getName());
	}
}
