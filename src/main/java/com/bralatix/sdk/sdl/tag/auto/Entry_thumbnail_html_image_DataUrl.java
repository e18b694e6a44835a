/*
 * Writes the data URL of the current Entry's thumbnail, read through a lambda that the inherited
 * helper evaluates, so any lookup failure arises inside that call.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;

public final class Entry_thumbnail_html_image_DataUrl extends com.bralatix.sdk.sdl.Tag {
	public Entry_thumbnail_html_image_DataUrl(Configuration config) {
		super(config);
	}
	public final void eval(Scope scope, PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope,out,()->scope.getCurrentEntry().getThumbnail().getDataUrl());
	}
}
