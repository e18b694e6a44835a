/*
 * Writes the current project's URL, built with the scope's current URL generator. The tag's type
 * attribute is passed through to getUrl, with null as the attribute default.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Project_Url extends Tag {
	public Project_Url(Configuration config) {
		super(config);
	}

	@Override
	public void eval(Scope scope, PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentProject().getUrl(scope.getCurrentUrlGenerator(), getAttributeValue("type", scope, null)));
	}
}
