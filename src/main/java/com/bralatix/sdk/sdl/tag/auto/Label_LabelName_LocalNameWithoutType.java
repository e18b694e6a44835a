package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * The &lt;Label.LabelName.LocalNameWithoutType&gt; tag provides access to the local name without type of the label name.
 */
public final class Label_LabelName_LocalNameWithoutType extends Tag {
	public Label_LabelName_LocalNameWithoutType(final Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter out) {
		// The lookup is deferred through a lambda so the wrapper can apply its default error
		// handling to any failure in the chain.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentLabel().getLabelName().getLocalNameWithoutType());
	}
}
