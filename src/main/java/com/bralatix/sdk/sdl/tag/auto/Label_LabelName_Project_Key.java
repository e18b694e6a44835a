/*
 * Writes the key of the project reached through the current label's label name.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * The &lt;Label.LabelName.Project.Key&gt; tag provides access to the key of the project.
 */
public final class Label_LabelName_Project_Key extends Tag {
	public Label_LabelName_Project_Key(final Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter out) {
		// The key is read lazily: no getter in the chain is called until the helper invokes the
		// supplier with this scope's state.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentLabel().getLabelName().getProject().getKey());
	}
}
