/*
 * Supplies the HTML icon-image base class with the Icon of the scope's current
 * ViewActionDisplayWrapper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.html.AbstractHTMLIconImage;
import com.bralatix.sdk.view.tag.ViewActionDisplayWrapper;

public final class ViewActionDisplayWrapper_icon_html_image extends AbstractHTMLIconImage {

	public ViewActionDisplayWrapper_icon_html_image(Configuration conf) {
		super(conf);
	}

	protected final Icon getIcon(Scope scope) {
		ExceptionThrower<Icon> t = () -> {
			// The wrapper is fetched inside the lambda; the inherited helper invokes it and
			// receives null as the default.
			ViewActionDisplayWrapper current = scope.getCurrent(ViewActionDisplayWrapper.class);
			return current.getIcon();
		};
		return getObjectWithDefaultErrorHandling(scope, t, null);
	}
}
