/*
 * Template tag that writes the name of the project of the current entry's previous version id.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Implementation of {@link com.bralatix.sdk.Project#getName()}.
 *
 */
public final class Entry_PreviousVersionId_Project_Name extends Tag{
	public Entry_PreviousVersionId_Project_Name(Configuration defaultConfig){
		super(defaultConfig);
	}

	/**
	 * The lookup chain sits in the lambda, so it runs only when the write helper calls it, and a
	 * null id or project fails inside the helper.
	 */
	public final void eval(Scope scope, PrintWriter out)
	{
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentEntry().getPreviousVersionId().getProject().getName());
	}
}
