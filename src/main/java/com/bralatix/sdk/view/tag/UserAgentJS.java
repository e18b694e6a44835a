package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * prints the url of the javascript file for the current user agent.
 */
public final class UserAgentJS
		extends Tag {

	public UserAgentJS(Configuration config) {
		super(config);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		// Prints the url only, not a script element.
		out.print(scope.getContext().getUserAgent().getJavaScriptURL());
	}

}
