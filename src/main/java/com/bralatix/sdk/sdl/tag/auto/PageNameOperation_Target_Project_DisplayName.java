/*
 * Tag that writes the display name of the project reached through the current operation's target.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class PageNameOperation_Target_Project_DisplayName extends Tag {
	public PageNameOperation_Target_Project_DisplayName (Configuration config) {
		super(config) ;
	}
	/**
	 * The string is handed over unconverted, so null stays null, unlike the id tag's
	 * String.valueOf wrap.
	 */
	public final void eval (final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(scope, out, 	() -> scope.getCurrent(PageNameOperation.class).getTarget().getProject().getDisplayName());
	}
}
