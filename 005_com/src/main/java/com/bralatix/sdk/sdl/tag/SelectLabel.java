package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelNameSet;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.FormUtil;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Emit HTML <select> elements for a label.
 * <p>
 * Optionally, a blank option may be inserted.
 * <p>
 * The label set which is used is that of the project given by the
 * project attribute or, if none is given, that of the project set
 * in the current journal request.  If the current journal request
 * does not have exactly one project, no labels are listed.
 * <p>
 * If no blank value is given and no labels are available, an
 * empty selected option is written.
 * <p>
 * Example:
 * <pre>
 *   &lt;t:select.label attributes="class=form_select"
 *                   selected="&#47;Priority" /&gt;
 * </pre>
 */
public class SelectLabel extends Tag {
	public SelectLabel(Configuration config) {
		super(config);
	}

    public static final String ATTR_NAME = "name";
    public static final String ATTR_ATTRIBUTES = "attributes";
    public static final String ATTR_SELECTED = "selected";
    public static final String ATTR_PROJ = "project";
    public static final String ATTR_BLANK_VALUE = "blankvalue";
    public static final String ATTR_BLANK_TEXT = "blanktext";

    public final void eval(final Scope scope, final PrintWriter out)
		throws IOException {
	// The label set is fetched first; it is null when the project is missing, inactive or not
	// permitted.
	LabelNameSet set = getLabelNameSet(scope);

	String name = getAttributeValue(ATTR_NAME, scope, "rs");
	String attributes = getAttributeValue(ATTR_ATTRIBUTES, scope, "");

        HtmlUtil.writeBeginSelect(out, name, attributes);

	String selected = getAttributeValue(ATTR_SELECTED, scope, null);
	String blankvalue = getAttributeValue(ATTR_BLANK_VALUE, scope, null);
	if (blankvalue != null) {
	     String blanktext = getAttributeValue(ATTR_BLANK_TEXT, scope,
						  blankvalue);
	     // The blank option is selected by comparing its display text, not its value, with the
	     // selected attribute.
	     HtmlUtil.writeOption(out, blanktext, blankvalue,
				  blanktext.equals(selected));
	}

	if (set != null) {
	    final LabelNameIterator iter = set.getActive();
	    if (iter.hasNext()) {
		for (; iter.hasNext();) {
		    final LabelName cur = iter.nextLabelName();
		    final String t = cur.getShortName();
		    // Labels are preselected by either their short name or their full name prefixed with
		    // ':'.
		    final String v = ":" + cur.toString();
		    final boolean s = v.equals(selected) || t.equals(selected);
		    HtmlUtil.writeOption(out, t,
					 FormUtil.cvtForXML
					 (cur.getRapidSelectorFormat()), s);
		}
	    } else {
		// An empty selected option is written only when no blank option exists, so the select
		// never ends up with no options.
		if (blankvalue == null) {
		    HtmlUtil.writeOption(out, "", "", true);
		} 
	    }
	} else {
	    if (blankvalue == null) {
		HtmlUtil.writeOption(out, "", "", true);
	    } 
	}

        HtmlUtil.writeEndSelect(out);
    }

    /**
     * Get the LabelNameSet that this select is to emit options for.
     *
     * This method is protected so subclasses can specify how to
     * choose a set of labels.
     *
     * @param scope the current scope.
     * @return the option set (may be null if none was found).
     */
    protected LabelNameSet getLabelNameSet(final Scope scope) {
	Context context = scope.getContext();

	Project proj = null;
	String projectName = getAttributeValue(ATTR_PROJ, scope, null);
	if (projectName != null) {
	    proj = context.getSdkFactory().createProject(context, projectName);
	} else {
	    Project[] projs = scope.getCurrentJournalRequest().getProjects();
	    // With zero or several projects in the request no single project can be chosen, so no
	    // labels are listed.
	    if (projs != null && projs.length == 1) {
		proj = projs[0];
	    }
	}

	final Permission perm =
	    SecurityTag.getPermission(this, scope,
				      Permission.ACCESS, "char", "perm");

	if (proj != null &&
	    proj.isActive() &&
	    context.getSecurityManager().checkPermissionQ(proj, perm)) {
	    return proj.getLabels(context);
	}

	return null;
    }
}
