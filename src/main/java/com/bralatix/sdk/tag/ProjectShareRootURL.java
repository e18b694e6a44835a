package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <P>Simple tag to get the URL to the root of the in-library sharing web pages. 
 * That is, you use this tag to get the fully qualified form of <tt>/db/share/</tt>.</P>
 * <P>Nothing is written unless the user can read at least one shared project.</P>
 *
 */
public final class ProjectShareRootURL extends Tag {
	
	/**
	 * Gets the base URL for the in-library sharing web pages. 
	 * @param urlgen The URL generator
	 * @return The fully qualified URL for the root of the <tt>/db/share/</tt> directory.
	 */
	public static final String getProjectShareRootURL(TractionUrlGenerator urlgen) {
		// The path keeps its trailing slash, so callers can append page names directly.
		return TractionUrlGenerator.fullyQualify(urlgen, "/db/share/");
	}
	
	/**
	 * Constructs the tag
	 * @param config The configuration
	 */
	public ProjectShareRootURL(Configuration config) {
		super(config);
	}
	
	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException {
		// The share root URL is printed only when the project iterator for SHARE_READ yields at
		// least one project; otherwise the tag writes nothing at all.
		if(scope.getContext().getProjects().getAllIterator(Permission.SHARE_READ).hasNext()) {
			out.print(getProjectShareRootURL(scope.getCurrentUrlGenerator()));
		}
	}
	
}
