/*
 * Prints the initial GWT history token. If the view assembly configuration holds a value, that
 * value is printed alone. Otherwise the output is a default token, followed by the user's custom
 * start page as an HTML-escaped rs parameter.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringEscapeUtils;

public final class GwtInitialState extends Tag {

	private String defaultBaseStartPageToken;

	public GwtInitialState(final Configuration config) {
		super(config);

		// The default token is read once per tag instance from the tag's own configuration, with
		// "/home" as the fallback.
		defaultBaseStartPageToken = SimpleProperties
				.loadString(
						config,
						"default",
						"/home"
						);
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter out)
			throws IOException {
		final String fromViewConfig = SimpleProperties.loadString(scope
				.getContext().getViewAssembly().getConfiguration(), "", null);
		// A value from the view level replaces the whole output, including the start-page
		// parameter.
		if (fromViewConfig != null) {
			out.print(fromViewConfig);
			return;
		}

		out.print(defaultBaseStartPageToken);

		String startPageRs = scope.getContext().getUser().getUserPreferences()
				.getStartPage();
		// With the default token "/home" and a start page of "projects", the output is
		// "/home&rs=projects". The trimmed copy is used only for this test; the preference is
		// printed as stored.
		if (isValidNonDefaultStartPageRs(startPageRs)) {
			out.print("&rs=");
			out.print(StringEscapeUtils.escapeHtml4(startPageRs));
		}
	}

	private final boolean isValidNonDefaultStartPageRs(String startPageRs) {
		if (startPageRs == null)
			return false;

		// Null, blank and the four default aliases all count as having no custom start page.
		startPageRs = startPageRs.trim();
		if (startPageRs.equals(""))
			return false;

		// Don't do anything when the start page is the default value.
		if (startPageRs.equals("frontpage")
				|| startPageRs.equals("fp")
				|| startPageRs.equals("home")
				|| startPageRs.equals("h"))
			return false;

		// Anything else is treated as a custom start page.
		return true;
	}
}
