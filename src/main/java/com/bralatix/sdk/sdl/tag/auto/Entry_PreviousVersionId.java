/*
 * Template tag that writes the current entry's previous version id as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Implementation of {@link com.bralatix.sdk.Entry#getPreviousVersionId()}.
 *
 */
public final class Entry_PreviousVersionId extends Tag{
	public Entry_PreviousVersionId(Configuration defaultConfig){
		super(defaultConfig);
	}

	/**
	 * String.valueOf calls the id's toString, and turns a null id into the four-letter text null
	 * rather than an empty string.
	 */
	public final void eval(Scope scope, PrintWriter out)
	{
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> String.valueOf(scope.getCurrentEntry().getPreviousVersionId()));
	}
}
