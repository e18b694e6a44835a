/*
 * Writes the permalink of the project behind the current label name's traction id, built with the
 * scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * The &lt;Label.LabelName.TractionId.Project.Permalink&gt; tag provides access to the permalink of the traction id project.
 */
public final class Label_LabelName_TractionId_Project_Permalink extends Tag {
	public Label_LabelName_TractionId_Project_Permalink(final Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter out) {
		// The generator is fetched from the scope inside the supplier, in the same evaluation as
		// the label, so both reflect the scope's state when the helper runs it.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentLabel().getLabelName().getTractionId().getProject().getPermalink(
				scope.getCurrentUrlGenerator()));
	}
}
