/*
 * Renders a fixed three-option select for choosing a scope (page, current project or all
 * projects), posted under the name "scope" by default.
 */
package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.HtmlUtil;

import java.io.IOException;
import java.io.PrintWriter;

@Deprecated
public final class SelectScope extends Tag {

	public static final String ATTR_SELECT = "select";
	public static final String ATTR_NAME = "name";
	public static final String ATTR_ATTRIBUTES = "attributes";

	public static final String SCOPE_VIEW = "view";
	public static final String SCOPE_CURRENT_PROJECT = "proj";
	public static final String SCOPE_ALL_PROJECTS = "all";

	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {

		String name = getAttributeValue(ATTR_NAME, scope, "scope");
		String selected = getAttributeValue(ATTR_SELECT, scope, null);
		String attributes = getAttributeValue(ATTR_ATTRIBUTES, scope, "");

		// Without a select attribute, the choice is read from the "scope" property of the context
		// URL. If neither gives a value, or the value is not one of view, proj or all, no option
		// is marked selected.
		if (selected == null) {
			selected = SimpleProperties.loadString(scope.getContext().getUrl(),
					"scope", null);
		}

		HtmlUtil.printBeginSelect(out, name, attributes);
		// Option labels are fixed English text, while the values are the SCOPE_ constants, which
		// selected must match exactly.
		HtmlUtil.printOption(out, "Page", SCOPE_VIEW, SCOPE_VIEW.equals(selected));
		HtmlUtil.printOption(out, "Current Project", SCOPE_CURRENT_PROJECT,
				SCOPE_CURRENT_PROJECT.equals(selected));
		HtmlUtil.printOption(out, "All Projects", SCOPE_ALL_PROJECTS,
				SCOPE_ALL_PROJECTS.equals(selected));
		HtmlUtil.printEndSelect(out);
	}

}
