/*
 * Writes a URL of the label name's project, built from the scope's URL generator and the tag's
 * type attribute.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * The &lt;Label.LabelName.Project.Url&gt; tag provides access to the url of the project.
 */
public final class Label_LabelName_Project_Url extends Tag {
	public Label_LabelName_Project_Url(final Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter out) {
		// The type attribute is read inside the supplier, with null as the last argument to
		// getAttributeValue, so it is resolved against this scope on each call.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentLabel().getLabelName().getProject().getUrl(scope.getCurrentUrlGenerator(),
				getAttributeValue("type", scope, null)));
	}
}
