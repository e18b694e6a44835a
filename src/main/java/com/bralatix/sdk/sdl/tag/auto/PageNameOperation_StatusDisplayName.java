/*
 * Tag that writes the status display name of the current PageNameOperation, handing over the
 * getter's string as returned.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class PageNameOperation_StatusDisplayName extends Tag {
	public PageNameOperation_StatusDisplayName (Configuration config) {
		super(config) ;
	}
	/**
	 * No String.valueOf wrap here, so a null name reaches the helper as null rather than as the
	 * text "null".
	 */
	public final void eval (final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(scope, out, 	() -> scope.getCurrent(PageNameOperation.class).getStatusDisplayName());
	}
}
