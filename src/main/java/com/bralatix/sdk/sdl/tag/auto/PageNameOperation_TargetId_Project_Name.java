/*
 * Tag that writes the name of the project behind the current operation's target id, passed through
 * as a string.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class PageNameOperation_TargetId_Project_Name extends Tag {
	public PageNameOperation_TargetId_Project_Name (Configuration config) {
		super(config) ;
	}
	/**
	 * Differs from the key and display-name tags only in the final getter called.
	 */
	public final void eval (final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(scope, out, 	() -> scope.getCurrent(PageNameOperation.class).getTargetId().getProject().getName());
	}
}
