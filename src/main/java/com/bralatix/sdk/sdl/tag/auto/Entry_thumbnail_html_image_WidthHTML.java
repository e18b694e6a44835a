/*
 * Writes the HTML-form width string of the current Entry's thumbnail as returned, rather than
 * converting the raw width like the plain width tag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;

public final class Entry_thumbnail_html_image_WidthHTML extends com.bralatix.sdk.sdl.Tag {
	public Entry_thumbnail_html_image_WidthHTML(Configuration config) {
		super(config);
	}
	public final void eval(Scope scope, PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope,out,()->
			scope.getCurrentEntry().getThumbnail().getWidthHTML());
	}
}
