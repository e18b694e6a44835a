/*
 * Writes the filename of the current Entry's thumbnail by handing the inherited write helper a
 * lambda that walks Scope, Entry and thumbnail in that order.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;

public final class Entry_thumbnail_html_image_Filename extends com.bralatix.sdk.sdl.Tag {
	public Entry_thumbnail_html_image_Filename(Configuration config) {
		super(config);
	}
	public final void eval(Scope scope, PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope,out,()->
			scope.getCurrentEntry().getThumbnail().getFilename());
	}
}
