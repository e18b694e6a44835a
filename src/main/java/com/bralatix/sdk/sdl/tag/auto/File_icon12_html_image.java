/*
 * Feeds the current file's getIcon12 result to AbstractHTMLIconImage as its icon.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.html.AbstractHTMLIconImage;

public final class File_icon12_html_image extends AbstractHTMLIconImage {
	public File_icon12_html_image(final Configuration config) {
		super(config);
	}


	@Override
	protected Icon getIcon(final Scope scope) {
		// Unlike the journal-request variants, getIcon12 takes no argument, so nothing but the
		// current file is drawn from the scope.
		return getObjectWithDefaultErrorHandling(
			scope,
			() -> scope.getCurrentFile().getIcon12(),
			null);
	}
}
