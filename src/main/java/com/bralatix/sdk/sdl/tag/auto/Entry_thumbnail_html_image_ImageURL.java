/*
 * Writes the current Entry's thumbnail image URL. The URL generator comes from the same Scope as
 * the Entry, so the URL is built with whatever generator that scope currently holds.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;

public final class Entry_thumbnail_html_image_ImageURL extends com.bralatix.sdk.sdl.Tag {
	public Entry_thumbnail_html_image_ImageURL(Configuration config) {
		super(config);
	}
	public final void eval(Scope scope, PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope,out,()->
			scope.getCurrentEntry().getThumbnail().getImageURL(scope.getCurrentUrlGenerator()));
	}
}
