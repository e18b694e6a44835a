/*
 * Writes the URL of the current label name's traction id, produced with the URL generator the
 * scope currently holds.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * The &lt;Label.LabelName.TractionId.URL&gt; tag provides access to the url of the traction id.
 */
public final class Label_LabelName_TractionId_URL extends Tag {
	public Label_LabelName_TractionId_URL(final Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter out) {
		// Unlike the project URL tags, this tag reads no type attribute; only the scope's URL
		// generator is passed to getURL.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentLabel().getLabelName().getTractionId().getURL(scope.getCurrentUrlGenerator()));
	}
}
