/*
 * Supplies AbstractHTMLIconImage with the current file's icon, selected for the scope's current
 * journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.html.AbstractHTMLIconImage;

public final class File_icon_html_image extends AbstractHTMLIconImage {
	public File_icon_html_image(final Configuration config) {
		super(config);
	}


	@Override
	protected Icon getIcon(final Scope scope) {
		// The request comes from the same scope when the lambda runs, so the icon fits this
		// evaluation, and null is the helper's third argument.
		return getObjectWithDefaultErrorHandling(
			scope,
			() -> scope.getCurrentFile().getIcon(scope.getCurrentJournalRequest()),
			null);
	}
}
