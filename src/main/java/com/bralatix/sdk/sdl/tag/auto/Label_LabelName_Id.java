package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * The &lt;Label.LabelName.Id&gt; tag provides access to the identifier of the label name.
 */
public final class Label_LabelName_Id extends Tag {
	public Label_LabelName_Id(final Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter out) {
		// String.valueOf turns the id into text before the non-empty write; a null reference would
		// become the text "null".
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> String.valueOf(scope.getCurrentLabel().getLabelName().getId()));
	}
}
