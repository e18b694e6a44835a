/*
 * Template tag that writes the permalink of the project of the current entry's previous version
 * id.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Implementation of {@link com.bralatix.sdk.Project#getPermalink(com.bralatix.sdk.UrlGenerator)}.
 *
 */
public final class Entry_PreviousVersionId_Project_Permalink extends Tag{
	public Entry_PreviousVersionId_Project_Permalink(Configuration defaultConfig){
		super(defaultConfig);
	}

	/**
	 * Both the project and the URL generator are taken from the scope inside the lambda, so the
	 * link reflects the generator current at evaluation; a null id or project fails within the
	 * helper.
	 */
	public final void eval(Scope scope, PrintWriter out)
	{
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentEntry().getPreviousVersionId().getProject().getPermalink(scope.getCurrentUrlGenerator()));
	}
}
