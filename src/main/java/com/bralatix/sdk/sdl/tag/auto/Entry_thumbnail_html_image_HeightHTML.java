/*
 * Writes the HTML-form height string of the current Entry's thumbnail as returned, unlike the
 * height tag that converts the raw value with String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;

public final class Entry_thumbnail_html_image_HeightHTML extends com.bralatix.sdk.sdl.Tag {
	public Entry_thumbnail_html_image_HeightHTML(Configuration config) {
		super(config);
	}
	public final void eval(Scope scope, PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope,out,()->
			scope.getCurrentEntry().getThumbnail().getHeightHTML());
	}
}
