/*
 * Template tag that writes the data URL of the current file's icon, looked up for the current
 * journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_icon_html_image_DataUrl extends Tag {
	public File_icon_html_image_DataUrl(final Configuration config) {
		super(config);
	}

	@Override
	public void eval(final Scope scope, final PrintWriter out) {
		// The icon is looked up again on each evaluation, and because the chain is in the lambda,
		// its errors surface inside the helper.
		writeNonEmptyWithDefaultErrorHandling(
			scope,
			out,
			() -> scope.getCurrentFile()
				.getIcon(scope.getCurrentJournalRequest())
				.getDataUrl());
	}
}
