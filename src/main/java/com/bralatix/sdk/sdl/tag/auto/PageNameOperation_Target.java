/*
 * Tag that writes the current operation's target as text via String.valueOf, so the target
 * object's toString output is what gets written.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class PageNameOperation_Target extends Tag {
	public PageNameOperation_Target (Configuration config) {
		super(config) ;
	}
	/**
	 * The lambda defers the lookup until the helper calls it, so a missing current operation fails
	 * inside that call.
	 */
	public final void eval (final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(scope, out, 	() -> String.valueOf(scope.getCurrent(PageNameOperation.class).getTarget()));
	}
}
