/*
 * Template tag that writes the entry part of the current entry's previous version id.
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
public final class Entry_PreviousVersionId_Entry extends Tag{
	public Entry_PreviousVersionId_Entry(Configuration defaultConfig){
		super(defaultConfig);
	}

	/**
	 * getEntry() is reached through getPreviousVersionId(), so a null id throws inside the helper;
	 * String.valueOf converts the result to text whatever its type.
	 */
	public final void eval(Scope scope, PrintWriter out)
	{
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> String.valueOf(scope.getCurrentEntry().getPreviousVersionId().getEntry()));
	}
}
