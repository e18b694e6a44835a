/*
 * Template tag that writes the name from the current entry's previous version id.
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
public final class Entry_PreviousVersionId_Name extends Tag{
	public Entry_PreviousVersionId_Name(Configuration defaultConfig){
		super(defaultConfig);
	}

	/**
	 * getName() is handed to the helper as is, without the String.valueOf conversion that the
	 * Entry and Fqid tags apply; a null id fails inside the lambda.
	 */
	public final void eval(Scope scope, PrintWriter out)
	{
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentEntry().getPreviousVersionId().getName());
	}
}
