/*
 * Writes the current project's share URL, built with the scope's current URL generator, through
 * the base helper that writes non-empty values and handles errors.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Project_ShareURL extends Tag {
	public Project_ShareURL(Configuration config) {
		super(config);
	}

	@Override
	public void eval(Scope scope, PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentProject().getShareURL(scope.getCurrentUrlGenerator()));
	}
}
