/*
 * Writes the identifier of the project belonging to the current label's label name as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * The &lt;Label.LabelName.Project.Id&gt; tag provides access to the identifier of the project.
 */
public final class Label_LabelName_Project_Id extends Tag {
	public Label_LabelName_Project_Id(final Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter out) {
		// The identifier is converted with String.valueOf inside the lambda, so the conversion
		// runs only when the helper invokes the supplier.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> String.valueOf(scope.getCurrentLabel().getLabelName().getProject().getId()));
	}
}
