/*
 * Tag that writes the id of the project behind the current operation's target id, converted with
 * String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class PageNameOperation_TargetId_Project_Id extends Tag {
	public PageNameOperation_TargetId_Project_Id (Configuration config) {
		super(config) ;
	}
	/**
	 * If the id is the number 42, String.valueOf yields "42"; a null object reference yields
	 * "null".
	 */
	public final void eval (final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(scope, out, 	() -> String.valueOf(scope.getCurrent(PageNameOperation.class).getTargetId().getProject().getId()));
	}
}
