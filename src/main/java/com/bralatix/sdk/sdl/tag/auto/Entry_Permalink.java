/*
 * Template tag that writes the permalink of the scope's current entry.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Implementation of {@link com.bralatix.sdk.Entry#getPermalink(com.bralatix.sdk.UrlGenerator)}.
 *
 */
public final class Entry_Permalink extends Tag{
	public Entry_Permalink(Configuration defaultConfig){
		super(defaultConfig);
	}

	/**
	 * Both the entry and the URL generator are taken from the same scope inside the lambda, so the
	 * link is built with whichever generator is current when eval runs.
	 */
	public final void eval(Scope scope, PrintWriter out)
	{
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentEntry().getPermalink(scope.getCurrentUrlGenerator()));
	}
}
