/*
 * Renders an HTML select of security principal groups, with one option per group using the group
 * id as its value and the group name as its label. eval first asks getGroups for the list, then
 * reads the display attributes and prints an optional blank option followed by the groups.
 * getGroups is protected, so a subclass can supply a different list.
 */
package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.AdminServiceUtil;
import com.bralatix.sdk.util.HtmlUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

public class SelectGroup extends Tag {

	public static final String ATTR_NAME = "name";
	public static final String ATTR_SELECTED = "selected";
	public static final String ATTR_ATTRIBUTES = "attributes";
	public static final String ATTR_SHOW_BLANK = "showblank";
	public static final String ATTR_BLANK_VALUE = "blankvalue";
	public static final String ATTR_BLANK_TEXT = "blanktext";
	public final static String ATTR_SERVER = "server";
	public final static String ATTR_PROJECTS = "projects";
	public final static String ATTR_INACTIVE = "inactiveProjects";

	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {

		List<Principal> groupOptions = getGroups(scope);

		String name = getAttributeValue(ATTR_NAME, scope, "group");
		String attributes = getAttributeValue(ATTR_ATTRIBUTES, scope, "");
		String selected = getAttributeValue(ATTR_SELECTED, scope, ""); // this will be an id value

		// fall back to true when the attribute is not given
		final boolean showBlank = NativeTypeConversion.stringToBoolean(
				getAttributeValue(ATTR_SHOW_BLANK, scope, null), true);

		// used to provide a default value if none selected
		String blankvalue = getAttributeValue(ATTR_BLANK_VALUE, scope, "");
		String blanktext = getAttributeValue(ATTR_BLANK_TEXT, scope, "");

		HtmlUtil.printBeginSelect(out, name, attributes);
		// The blank option is marked selected when selected equals blankvalue; both default to "",
		// so with neither attribute set the blank option starts selected.
		if(showBlank) {
			final boolean blankselected = selected.equals(blankvalue);
			HtmlUtil.printOption(out, blanktext, blankvalue, blankselected);
		}

		for (Principal group: groupOptions) {
			String val = group.getId();

			// Options are matched by id string, so a group name given as selected marks no option.
			HtmlUtil.printOption(out, group.getName(), val, selected.equals(val));
		}
		HtmlUtil.printEndSelect(out);
	}

	protected List<Principal> getGroups(Scope scope) {
		// Both server and projects fall back to the tag configuration's property of the same name
		// when the attribute is absent; server is false if neither gives a value.
		final boolean server = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_SERVER, scope,
				SimpleProperties.loadString(getConfiguration(), ATTR_SERVER)), false);

		final String projects =
				getAttributeValue(ATTR_PROJECTS, scope,
						SimpleProperties.loadString(getConfiguration(), ATTR_PROJECTS, ""));

		// Unlike the two values above, this one has no configuration fallback: it is true whenever
		// the attribute is absent.
		final boolean inactive =
				NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_INACTIVE, scope), true);

		return AdminServiceUtil.
				getSecurityPrincipalGroups(scope.getContext(), server, projects, inactive);
	}
	
}
