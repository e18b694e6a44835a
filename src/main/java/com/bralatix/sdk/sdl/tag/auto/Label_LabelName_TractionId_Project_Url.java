/*
 * Writes a URL of the traction id's project, built from the scope's URL generator and the tag's
 * type attribute.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * The &lt;Label.LabelName.TractionId.Project.Url&gt; tag provides access to the url of the traction id project.
 */
public final class Label_LabelName_TractionId_Project_Url extends Tag {
	public Label_LabelName_TractionId_Project_Url(final Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter out) {
		// getAttributeValue reads the type attribute against this scope, with null as its last
		// argument, inside the supplier, so the attribute is resolved afresh each time eval runs.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentLabel().getLabelName().getTractionId().getProject().getUrl(
				scope.getCurrentUrlGenerator(), getAttributeValue("type", scope, null)));
	}
}
