/*
 * Template tag that writes the alt text of the current file's getIcon12 icon.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_icon12_html_image_AltText extends Tag {
	public File_icon12_html_image_AltText(final Configuration config) {
		super(config);
	}

	@Override
	public void eval(final Scope scope, final PrintWriter out) {
		// Both calls sit in the lambda, so an exception from getIcon12 or getAltText arises inside
		// the helper.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentFile().getIcon12().getAltText());
	}
}
