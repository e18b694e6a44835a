/*
 * Tag that writes the key of the project reached through the current operation's target id.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class PageNameOperation_TargetId_Project_Key extends Tag {
	public PageNameOperation_TargetId_Project_Key (Configuration config) {
		super(config) ;
	}
	/**
	 * Three getters are chained inside the lambda, so a null target id or project throws when the
	 * helper calls it.
	 */
	public final void eval (final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(scope, out, 	() -> scope.getCurrent(PageNameOperation.class).getTargetId().getProject().getKey());
	}
}
