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
public final class PageName_TractionId extends Tag {

	/**
	 * Creates a new tag.
	 * 
	 * @param config  the configuration for the tag (never null).
	 * 
	 */
	public PageName_TractionId(final Configuration config) {
		// The configuration is passed to the base tag unchanged. The whole id object is turned
		// into text by concatenation with an empty string, so a null id yields "null" instead of
		// an exception; the text is written only when non-empty, under default error handling.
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
		writeNonEmptyWithDefaultErrorHandling(currentScope, out, () -> "" + currentScope.getCurrent(PageName.class).getTractionId());
	}

}
