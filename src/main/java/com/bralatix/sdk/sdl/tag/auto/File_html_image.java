/*
 * Supplies AbstractHTMLIconImage with the current file's image, selected for the scope's current
 * journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.html.AbstractHTMLIconImage;

public final class File_html_image extends AbstractHTMLIconImage {
	public File_html_image(final Configuration config) {
		super(config);
	}


	@Override
	protected Icon getIcon(final Scope scope) {
		// The journal request is read from the same scope when the lambda runs, so the image
		// matches this evaluation, and null goes to the helper as its third argument.
		return getObjectWithDefaultErrorHandling(
			scope,
			() -> scope.getCurrentFile().getImage(scope.getCurrentJournalRequest()),
			null);
	}
}
