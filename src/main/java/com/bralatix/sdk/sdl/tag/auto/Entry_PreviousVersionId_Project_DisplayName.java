/*
 * Template tag that writes the display name of the project of the current entry's previous version
 * id.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Implementation of {@link com.bralatix.sdk.Project#getDisplayName()}.
 *
 */
public final class Entry_PreviousVersionId_Project_DisplayName extends Tag{
	public Entry_PreviousVersionId_Project_DisplayName(Configuration defaultConfig){
		super(defaultConfig);
	}

	/**
	 * Entry, previous version id, project and display name are all read inside the lambda, so the
	 * helper sees a failure at any link of the chain.
	 */
	public final void eval(Scope scope, PrintWriter out)
	{
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentEntry().getPreviousVersionId().getProject().getDisplayName());
	}
}
