/*
 * Prints a URL for the project reached through the current entry's next-version id, using the
 * scope's URL generator and the tag's "type" attribute.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Description of the SDL Tag "entry.nextversionid.project.url".
 * 
 */

public final class Entry_NextVersionId_Project_Url extends Tag {

	public Entry_NextVersionId_Project_Url(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) {
		// The "type" attribute is read on each evaluation with null as its third argument, then
		// passed with the URL generator to getUrl.
		writeNonEmptyWithDefaultErrorHandling(
				scope,
				out,
				() -> scope.getCurrentEntry().getNextVersionId().getProject().getUrl(scope.getCurrentUrlGenerator(), getAttributeValue("type", scope, null)));
	}

}
