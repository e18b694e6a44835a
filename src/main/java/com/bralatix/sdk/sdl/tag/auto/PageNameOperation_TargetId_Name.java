/*
 * Tag that writes the name of the current operation's target id, handing the string over as
 * returned.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class PageNameOperation_TargetId_Name extends Tag {
	public PageNameOperation_TargetId_Name (Configuration config) {
		super(config) ;
	}
	/**
	 * Unlike the id and fqid tags, there is no String.valueOf wrap, so a null name stays null.
	 */
	public final void eval (final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(scope, out, 	() -> scope.getCurrent(PageNameOperation.class).getTargetId().getName());
	}
}
