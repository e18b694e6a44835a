/*
 * Writes the name of the project attached to the current label's label name to the tag output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * The &lt;Label.LabelName.Project.Name&gt; tag provides access to the name of the project.
 */
public final class Label_LabelName_Project_Name extends Tag {
	public Label_LabelName_Project_Name(final Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter out) {
		// Each eval call reads the current label from the scope afresh, so one tag instance serves
		// whatever label the scope holds at that moment.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentLabel().getLabelName().getProject().getName());
	}
}
