/*
 * Prints the URL of the project behind the current entry's current published id. The URL is built
 * from the scope's current URL generator and this tag's type attribute, which is read with null as
 * its last argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_CurrentPublishedId_Project_Url extends Tag {

	public Entry_CurrentPublishedId_Project_Url(Configuration _c_) {
		super(_c_);
	}

	@Override
	public final void eval(Scope s, PrintWriter o) {
		writeNonEmptyWithDefaultErrorHandling(s, o, () -> s.getCurrentEntry().getCurrentPublishedId().getProject().getUrl(s.getCurrentUrlGenerator(), getAttributeValue("type", s, null)));
	}

}
