package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * The &lt;Label.LabelName.TractionId.Project.Id&gt; tag provides access to the id of the traction id project.
 */
public final class Label_LabelName_TractionId_Project_Id extends Tag {
	public Label_LabelName_TractionId_Project_Id(final Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter out) {
		// The id is read from the traction id's project and converted with String.valueOf; a null
		// reference would print as "null".
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> String.valueOf(scope.getCurrentLabel().getLabelName().getTractionId().getProject().getId()));
	}
}
