/*
 * Template tag that writes the id of the project of the current entry's previous version id.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Implementation of {@link com.bralatix.sdk.Project#getId()}.
 *
 */
public final class Entry_PreviousVersionId_Project_Id extends Tag{
	public Entry_PreviousVersionId_Project_Id(Configuration defaultConfig){
		super(defaultConfig);
	}

	/**
	 * String.valueOf turns the project id into text for the write helper; the chain to reach it
	 * runs inside the lambda, so null links fail there.
	 */
	public final void eval(Scope scope, PrintWriter out)
	{
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> String.valueOf(scope.getCurrentEntry().getPreviousVersionId().getProject().getId()));
	}
}
