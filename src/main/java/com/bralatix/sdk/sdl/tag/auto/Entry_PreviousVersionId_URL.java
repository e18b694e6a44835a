/*
 * Template tag that writes the URL of the current entry's previous version id.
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
public final class Entry_PreviousVersionId_URL extends Tag{
	public Entry_PreviousVersionId_URL(Configuration defaultConfig){
		super(defaultConfig);
	}

	/**
	 * getURL is given the scope's current URL generator; both it and the id are looked up inside
	 * the lambda, so they are read at write time.
	 */
	public final void eval(Scope scope, PrintWriter out)
	{
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentEntry().getPreviousVersionId().getURL(scope.getCurrentUrlGenerator()));
	}
}
