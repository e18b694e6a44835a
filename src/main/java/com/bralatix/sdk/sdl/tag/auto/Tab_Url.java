/*
 * Template tag that writes the URL of the tab currently in scope, resolved with the scope's
 * context, through an inherited write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.view.Tab;

import java.io.PrintWriter;

//#type sdk
public final class Tab_Url extends Tag {
	
	public Tab_Url(final Configuration configuration) {
		super(configuration);
	}

	
	@Override
	public final void eval(final Scope scope, final PrintWriter writer) {
		// The lookup sits in a lambda, so the current tab is fetched only when the helper calls
		// it.
		writeNonEmptyWithDefaultErrorHandling(scope, writer, () -> scope
				.getCurrent(Tab.class).getUrl(scope.getContext()));
	}
	
}
