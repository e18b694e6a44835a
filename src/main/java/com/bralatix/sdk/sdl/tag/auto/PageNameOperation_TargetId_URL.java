/*
 * Tag that writes the URL of the current operation's target id, built with the scope's current URL
 * generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class PageNameOperation_TargetId_URL extends Tag {
	public PageNameOperation_TargetId_URL (Configuration config) {
		super(config) ;
	}
	/**
	 * Unlike the project URL tag, no "type" attribute is read; only the generator is passed to
	 * getURL.
	 */
	public final void eval (final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(scope, out, 	() -> scope.getCurrent(PageNameOperation.class).getTargetId().getURL(scope.getCurrentUrlGenerator()));
	}
}
