/*
 * Tag that writes the description of the project behind the current operation's target id,
 * requested with the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class PageNameOperation_TargetId_Project_Description extends Tag {
	public PageNameOperation_TargetId_Project_Description (Configuration config) {
		super(config) ;
	}
	/**
	 * scope.getContext() is the argument to getDescription; the name, key and display-name tags
	 * pass no argument at all.
	 */
	public final void eval (final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(scope, out, 	() -> scope.getCurrent(PageNameOperation.class).getTargetId().getProject().getDescription(scope.getContext()));
	}
}
