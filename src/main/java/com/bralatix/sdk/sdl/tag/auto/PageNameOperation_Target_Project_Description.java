/*
 * Tag that writes the description of the project behind the current operation's target, requested
 * with the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class PageNameOperation_Target_Project_Description extends Tag {
	public PageNameOperation_Target_Project_Description (Configuration config) {
		super(config) ;
	}
	/**
	 * The scope's context is passed to getDescription, as in the target-id variant; the other
	 * project text tags take no argument.
	 */
	public final void eval (final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(scope, out, 	() -> scope.getCurrent(PageNameOperation.class).getTarget().getProject().getDescription(scope.getContext()));
	}
}
