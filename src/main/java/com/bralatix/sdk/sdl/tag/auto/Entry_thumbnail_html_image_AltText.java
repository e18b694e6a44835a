/*
 * Writes the alt text of the current Entry's thumbnail. The getter chain sits in a lambda, so it
 * runs only when the inherited helper calls it.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;

public final class Entry_thumbnail_html_image_AltText extends com.bralatix.sdk.sdl.Tag {
	public Entry_thumbnail_html_image_AltText(Configuration config) {
		super(config);
	}
	public final void eval(Scope scope, PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope,out,()->scope.getCurrentEntry().getThumbnail().getAltText());
	}
}
