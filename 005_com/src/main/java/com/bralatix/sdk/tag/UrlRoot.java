package com.bralatix.sdk.tag;

import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <p>Renders the base application URL. Generates and fully qualifies a URL
 * generator so the current server and port is represented.
 *
 */
public class UrlRoot extends Tag {

	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		
		// the url generator for the current scope
		TractionUrlGenerator urlgen = scope.getCurrentUrlGenerator();
		
		// if the url isn't fully qualified, fully qualify it
		TractionUrl u = urlgen.getUrl(scope.getContext()).copy();
		if (!u.getFullyQualified()) {
			u.setFullyQualifyMode(getDefaultFullyQualifyMode(scope));
			urlgen = u.getUrlGenerator();
		}
		
		// render url of root context
		out.print(urlgen.fullyQualify("/"));

	}

	/**
	 * <p>The default fully qualify mode to use if the base URL isn't already
	 * fully qualified.
	 * <p>By default this returns mode 1.
	 * @param scope
	 * @return
	 */
	protected int getDefaultFullyQualifyMode(final Scope scope) {
		return 1;
	}

}
