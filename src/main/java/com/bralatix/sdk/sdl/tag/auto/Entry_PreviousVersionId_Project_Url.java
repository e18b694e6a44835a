/*
 * Template tag that writes a URL for the project of the current entry's previous version id.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Implementation of {@link com.bralatix.sdk.Project#getUrl}.
 *
 */
public final class Entry_PreviousVersionId_Project_Url extends Tag{
	public Entry_PreviousVersionId_Project_Url(Configuration defaultConfig){
		super(defaultConfig);
	}

	/**
	 * The tag's type attribute is read through getAttributeValue on every evaluation, with null as
	 * its third argument, and passed with the scope's URL generator to getUrl inside the lambda.
	 */
	public final void eval(Scope scope, PrintWriter out)
	{
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentEntry().getPreviousVersionId().getProject().getUrl(scope.getCurrentUrlGenerator(), getAttributeValue("type", scope, null)));
	}
}
