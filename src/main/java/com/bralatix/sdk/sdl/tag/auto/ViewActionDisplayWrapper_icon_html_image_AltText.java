/*
 * Writes the alt text of the Icon on the scope's current ViewActionDisplayWrapper through the
 * inherited write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.view.tag.ViewActionDisplayWrapper;

import java.io.PrintWriter;

public final class ViewActionDisplayWrapper_icon_html_image_AltText extends Tag {

	public ViewActionDisplayWrapper_icon_html_image_AltText(Configuration conf) {
		super(conf);
	}

	public final void eval(Scope scope, PrintWriter writer) {
		ExceptionThrower<String> t = () -> {
			// Wrapper lookup, icon fetch and alt-text read all happen inside the lambda, so
			// anything thrown along the chain surfaces within the helper's call.
			ViewActionDisplayWrapper current = scope.getCurrent(ViewActionDisplayWrapper.class);
			Icon i = current.getIcon();
			return i.getAltText();
		};
		writeNonEmptyWithDefaultErrorHandling(scope, writer, t);
	}
}
