/*
 * Writes the current Entry's thumbnail width as text. String.valueOf runs inside the lambda, so a
 * width of 640 reaches the helper as "640".
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;

public final class Entry_thumbnail_html_image_Width extends com.bralatix.sdk.sdl.Tag {
	public Entry_thumbnail_html_image_Width(Configuration config) {
		super(config);
	}
	public final void eval(Scope scope, PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope,out,()->
			String.valueOf(scope.getCurrentEntry().getThumbnail().getWidth()));
	}
}
