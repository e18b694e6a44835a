/*
 * Tag that writes the permalink of the project behind the current operation's target id, built
 * with the scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class PageNameOperation_TargetId_Project_Permalink extends Tag {
	public PageNameOperation_TargetId_Project_Permalink (Configuration config) {
		super(config) ;
	}
	/**
	 * The generator is fetched from scope.getCurrentUrlGenerator() on each evaluation, so it is
	 * whichever generator the scope holds at that moment.
	 */
	public final void eval (final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(scope, out, 	() -> scope.getCurrent(PageNameOperation.class).getTargetId().getProject().getPermalink(scope.getCurrentUrlGenerator()));
	}
}
