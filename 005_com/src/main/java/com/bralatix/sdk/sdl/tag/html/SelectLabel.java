/*
 * Renders an HTML select, named "rs" by default, of the active labels of one project.
 * getLabelNameSet picks the project and returns null when the project is missing or inactive or
 * the permission check fails. eval then prints an optional blank option and one option per label,
 * or a single empty option when nothing else would appear.
 */
package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelNameSet;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.tag.PermissionTag;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.HtmlUtil;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Outputs a select element containing Labels from the current project.
 */
public class SelectLabel extends Tag {

	public static final String ATTR_NAME = "name";
	public static final String ATTR_ATTRIBUTES = "attributes";
	public static final String ATTR_SELECTED = "selected";
	public static final String ATTR_PROJ = "project";
	
	public static final String ATTR_BLANK_VALUE = "blankvalue";
	public static final String ATTR_BLANK_TEXT = "blanktext";

	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {

		LabelNameSet set = getLabelNameSet(scope);

		String name = getAttributeValue(ATTR_NAME, scope, "rs");
		String attributes = getAttributeValue(ATTR_ATTRIBUTES, scope, "");
		HtmlUtil.printBeginSelect(out, name, attributes);

		final String selected = getAttributeValue(ATTR_SELECTED, scope, null);

		String blankvalue = getAttributeValue(ATTR_BLANK_VALUE, scope, null);
		// The blank option appears only when blankvalue is given. Its label defaults to that
		// value, and it is marked selected when selected equals the label text rather than the
		// value.
		if (blankvalue != null) {
			String blanktext = getAttributeValue(ATTR_BLANK_TEXT, scope, blankvalue);
			HtmlUtil.printOption(out, blanktext, blankvalue, blanktext.equals(selected));
		}

		if (set != null) {
			LabelNameIterator iter = set.getActive();
			if (iter.hasNext()) {
				while (iter.hasNext()) {
					LabelName cur = iter.nextLabelName();
					String t = cur.getShortName();
					String v = ":" + cur;
					// A label is marked selected when selected equals either its short name or ":"
					// followed by its string form. The option's value, however, is the label's
					// rapid selector format.
					final boolean s = v.equals(selected) || t.equals(selected);
					HtmlUtil.printOption(out, t, cur.getRapidSelectorFormat(), s);
				}
			} else {
				// With no labels and no blank option, an empty selected option is printed so the
				// select is never empty.
				if (blankvalue == null) {
					HtmlUtil.printOption(out, "", "", true);
				}
			}
		} else {
			if (blankvalue == null) {
				HtmlUtil.printOption(out, "", "", true);
			}
		}
		HtmlUtil.printEndSelect(out);
	}

	protected LabelNameSet getLabelNameSet(Scope scope) {

		Context context = scope.getContext();
		Project proj = null;
		String projectName = getAttributeValue(ATTR_PROJ, scope);
		// Without a project attribute, the current journal request's only project is used.
		if (projectName == null) {
			proj = scope.getCurrentJournalRequest().getOnlyProject();
		} else {
			proj = context.getSdkFactory().createProject(context, projectName);
		}

		// only display the labels to users who can see the project
		Permission perm = PermissionTag.getPermission(this, scope, Permission.ACCESS,
				"char", "perm");
		// Labels are returned only for a non-null, active project that passes checkPermissionQ.
		// Otherwise null is returned, and eval treats that the same as an empty label list.
		if (proj != null
				&& proj.isActive()
				&& context.getSecurityManager().checkPermissionQ(proj, perm)) {
			return proj.getLabels(context);
		}
		return null;
	}

}
