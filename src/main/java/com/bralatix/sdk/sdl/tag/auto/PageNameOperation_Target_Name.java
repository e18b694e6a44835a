/*
 * Tag that writes the name of the current operation's target, passing the returned string through
 * unchanged.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class PageNameOperation_Target_Name extends Tag {
	public PageNameOperation_Target_Name (Configuration config) {
		super(config) ;
	}
	/**
	 * No String.valueOf wrap here, so a null name reaches the helper as null.
	 */
	public final void eval (final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(scope, out, 	() -> scope.getCurrent(PageNameOperation.class).getTarget().getName());
	}
}
