/*
 * Writes the current project's rapid selector format string, through the base Tag helper that
 * writes non-empty values and applies the default error handling.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Project_RapidSelectorFormat extends Tag {
	public Project_RapidSelectorFormat(Configuration config) {
		super(config);
	}

	@Override
	public void eval(Scope scope, PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentProject().getRapidSelectorFormat());
	}
}
