/*
 * Prints the unit name of the request's focus date range, and replaces it with "entry" for
 * navigation output on single-entry and cross-reference views.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class DateRangeUnitName extends Tag {

	public static final String ATTR_TYPE = "type";
	public static final String TYPE_DATE = "date";
	public static final String TYPE_NAV = "navigation";

	public static final String TAGNAME_NAV = "daterange.focus.unit.name.navigation";

	protected static final String getUnitName(int unit) {
		// Codes 10 to 15 map to names; any other code, e.g. 7, prints "slice".
		switch (unit) {
		case 10: return "day";
		case 11: return "week";
		case 12: return "month";
		case 13: return "quarter";
		case 14: return "year";
		case 15: return "all";
		}

		// default
		return "slice";
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		// A missing type attribute becomes the empty string, so unless the tag name is the
		// navigation one, only an explicit type="navigation" in any letter case enables the
		// "entry" substitution.
		String type = getAttributeValue(ATTR_TYPE, scope, "");
		// the navigation tag name forces the navigation type
		if (getConfiguration().getName().toLowerCase().contains(TAGNAME_NAV)) {
			type = TYPE_NAV;
		}

		// get the unit name
		String name = getUnitName(FocusRangeProvider.getInstance().getDateRange(scope).getRangeUnit());

		// for navigation, single entry and cross-reference views use "entry"
		if (TYPE_NAV.equalsIgnoreCase(type)) {
			String view = scope.getContext().getFormParser().getViewType();
			if ("single".equals(view) || "xrefs".equals(view)) {
				name = "entry";
			}
		}

		out.print(name);
	}
}
