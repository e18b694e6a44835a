/*
 * Tag that writes a URL of the project behind the current operation's target id, passing along the
 * tag's "type" attribute.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class PageNameOperation_TargetId_Project_Url extends Tag {
	public PageNameOperation_TargetId_Project_Url (Configuration config) {
		super(config) ;
	}
	/**
	 * The "type" attribute is read with null as the third argument and handed to getUrl together
	 * with the scope's current URL generator.
	 */
	public final void eval (final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(scope, out, 	() -> scope.getCurrent(PageNameOperation.class).getTargetId().getProject().getUrl(scope.getCurrentUrlGenerator(),getAttributeValue("type", scope, null) ));
	}
}
