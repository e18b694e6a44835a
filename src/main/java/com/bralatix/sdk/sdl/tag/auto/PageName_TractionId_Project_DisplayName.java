package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * An automatically generated tag for a property of a {@link PageName} object.
 * 
 * This tag will be available where a <code>PageName</code> object is the current one on the stack.
 * 
 */
public final class PageName_TractionId_Project_DisplayName extends Tag {

	/**
	 * Creates a new tag.
	 * 
	 * @param config  the configuration for the tag (never null).
	 * 
	 */
	public PageName_TractionId_Project_DisplayName(final Configuration config) {
		// The configuration goes to the base tag unchanged. The display name needs the page's id
		// and its project; a null at either link throws inside the lambda and goes to the default
		// error handling. The value is written without concatenation, and only when it is
		// non-empty.
		super(config);
	}

	/**
	 * Evaluate this tag in the current scope, outputting a string (if
	 * any) directly to the print writer.
	 *
	 * @param currentScope  the current scope (never <code>null</code>).
	 * @param out  the print writer for any output (never <code>null</code>).
	 *
	 */
	@Override
	public final void eval(final Scope currentScope, final PrintWriter out) {
		
		// write the result of calling the method on the current object.
		writeNonEmptyWithDefaultErrorHandling(currentScope, out, () -> currentScope.getCurrent(PageName.class).getTractionId().getProject().getDisplayName());
	}

}
