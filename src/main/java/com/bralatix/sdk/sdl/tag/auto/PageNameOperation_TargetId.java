/*
 * Tag that writes the current operation's target id, converted with String.valueOf, so its
 * toString output is written.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class PageNameOperation_TargetId extends Tag {
	public PageNameOperation_TargetId (Configuration config) {
		super(config) ;
	}
	/**
	 * A null id becomes the four-character text "null" before the helper sees it.
	 */
	public final void eval (final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(scope, out, 	() -> String.valueOf(scope.getCurrent(PageNameOperation.class).getTargetId()));
	}
}
