package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * The &lt;Label.LabelName.ShortName&gt; tag provides access to the short name of the label name.
 */
public final class Label_LabelName_ShortName extends Tag {
	public Label_LabelName_ShortName(final Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter out) {
		// The short name is read inside the lambda, so a failure at any step gets the default
		// error handling.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentLabel().getLabelName().getShortName());
	}
}
