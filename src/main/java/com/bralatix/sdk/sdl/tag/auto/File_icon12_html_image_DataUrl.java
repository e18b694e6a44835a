/*
 * Template tag that writes the data URL of the current file's getIcon12 icon.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_icon12_html_image_DataUrl extends Tag {
	public File_icon12_html_image_DataUrl(final Configuration config) {
		super(config);
	}

	@Override
	public void eval(final Scope scope, final PrintWriter out) {
		// The icon is fetched again on each evaluation, and the chain runs within the helper
		// through the lambda.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentFile().getIcon12().getDataUrl());
	}
}
