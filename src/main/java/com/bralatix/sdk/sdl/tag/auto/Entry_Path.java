/*
 * Template tag that writes the current entry's path to the output writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Implementation of {@link com.bralatix.sdk.Entry#getPath()}.
 *
 */
public final class Entry_Path extends Tag{
	public Entry_Path(Configuration defaultConfig){
		super(defaultConfig);
	}

	/**
	 * The path comes from a lambda, so it is read from the scope's current entry only when the
	 * write helper invokes it.
	 */
	public final void eval(Scope scope, PrintWriter out)
	{
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentEntry().getPath());
	}
}
