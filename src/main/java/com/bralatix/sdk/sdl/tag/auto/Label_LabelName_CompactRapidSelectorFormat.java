package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * The &lt;Label.LabelName.CompactRapidSelectorFormat&gt; tag provides access to the compact rapid selector format of the label name.
 */
public final class Label_LabelName_CompactRapidSelectorFormat extends Tag {
	public Label_LabelName_CompactRapidSelectorFormat(final Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter out) {
		// Supplying the value as a lambda defers the chained lookup until the error-handling
		// wrapper runs it, so a failure anywhere in the chain is handled there.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentLabel().getLabelName().getCompactRapidSelectorFormat());
	}
}
