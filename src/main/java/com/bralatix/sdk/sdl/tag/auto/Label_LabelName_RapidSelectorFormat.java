package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * The &lt;Label.LabelName.RapidSelectorFormat&gt; tag provides access to the rapid selector format of the label name.
 */
public final class Label_LabelName_RapidSelectorFormat extends Tag {
	public Label_LabelName_RapidSelectorFormat(final Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter out) {
		// Supplying the format through a lambda means a failed lookup is handled by the wrapper
		// rather than thrown from eval.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentLabel().getLabelName().getRapidSelectorFormat());
	}
}
