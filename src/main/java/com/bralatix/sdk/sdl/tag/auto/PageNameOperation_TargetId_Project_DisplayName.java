/*
 * Tag that writes the display name of the project reached through the current operation's target
 * id.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class PageNameOperation_TargetId_Project_DisplayName extends Tag {
	public PageNameOperation_TargetId_Project_DisplayName (Configuration config) {
		super(config) ;
	}
	/**
	 * The string goes to the helper unconverted, so null stays null; the project id tag, by
	 * contrast, wraps its value in String.valueOf.
	 */
	public final void eval (final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(scope, out, 	() -> scope.getCurrent(PageNameOperation.class).getTargetId().getProject().getDisplayName());
	}
}
