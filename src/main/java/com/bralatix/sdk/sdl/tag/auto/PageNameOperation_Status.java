/*
 * Tag that writes the status of the PageNameOperation current in the scope, turned into text by
 * String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class PageNameOperation_Status extends Tag {
	public PageNameOperation_Status (Configuration config) {
		super(config) ;
	}
	/**
	 * A null object status becomes the four-character text "null" before the helper receives it.
	 */
	public final void eval (final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(scope, out, 	() -> String.valueOf(scope.getCurrent(PageNameOperation.class).getStatus()));
	}
}
