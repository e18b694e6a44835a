/*
 * Writes the link text of the LoginMethod.PublishedDetails currently in the scope. The lookup runs
 * lazily inside the base Tag helper, which writes non-empty values and applies the default error
 * handling.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.LoginMethod;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class PublishedDetails_LinkText extends Tag {
	public PublishedDetails_LinkText(Configuration config) {
		super(config);
	}

	@Override
	public void eval(Scope scope, PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrent(LoginMethod.PublishedDetails.class).getLinkText());
	}
}
