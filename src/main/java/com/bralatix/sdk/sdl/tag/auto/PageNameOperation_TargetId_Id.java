/*
 * Tag that writes the id held by the current operation's target id, as text from String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class PageNameOperation_TargetId_Id extends Tag {
	public PageNameOperation_TargetId_Id (Configuration config) {
		super(config) ;
	}
	/**
	 * Same two-hop chain as the sibling entry and fqid tags; only the final getter differs.
	 */
	public final void eval (final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(scope, out, 	() -> String.valueOf(scope.getCurrent(PageNameOperation.class).getTargetId().getId()));
	}
}
