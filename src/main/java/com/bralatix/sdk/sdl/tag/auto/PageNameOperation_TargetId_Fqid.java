/*
 * Tag that writes the fqid of the current operation's target id, converted to text with
 * String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class PageNameOperation_TargetId_Fqid extends Tag {
	public PageNameOperation_TargetId_Fqid (Configuration config) {
		super(config) ;
	}
	/**
	 * The chain runs only when the helper invokes the lambda, so any failure in it happens inside
	 * that call.
	 */
	public final void eval (final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(scope, out, 	() -> String.valueOf(scope.getCurrent(PageNameOperation.class).getTargetId().getFqid()));
	}
}
