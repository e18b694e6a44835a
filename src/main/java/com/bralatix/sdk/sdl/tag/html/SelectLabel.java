/*
 * Renders a select of the active label names of one project, with an optional leading blank
 * option. getLabelNameSet picks the project and returns its labels only when the project exists,
 * is active and passes the permission check, and eval then writes one option per active label.
 * When neither a blank option nor any label is written, a single empty selected option is written
 * instead.
 */
package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.Configuration;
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

public class SelectLabel extends Tag {

    public static final String ATTR_NAME = "name";

    public static final String ATTR_ATTRIBUTES = "attributes";

    public static final String ATTR_SELECTED = "selected";

    public static final String ATTR_PROJ = "project";

    public static final String ATTR_BLANK_VALUE = "blankvalue";

    public static final String ATTR_BLANK_TEXT = "blanktext";

    /**
     * Constructor
     * 
     * @param config -- the node configuration for this tag
     */

    public SelectLabel(Configuration config) {
        super(config);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        LabelNameSet set = getLabelNameSet(scope);

        String name = getAttributeValue(ATTR_NAME, scope, "rs");
        String attributes = getAttributeValue(ATTR_ATTRIBUTES, scope, "");
        HtmlUtil.printBeginSelect(out, name, attributes);

        String selected = getAttributeValue(ATTR_SELECTED, scope, null);
        String blankvalue = getAttributeValue(ATTR_BLANK_VALUE, scope, null);
        if (blankvalue != null) {
            // The blank option's text defaults to its value, so a blankvalue attribute alone is
            // enough to add it.
            String blanktext = getAttributeValue(ATTR_BLANK_TEXT, scope, blankvalue);
            HtmlUtil.printOption(out, blanktext, blankvalue, blanktext.equals(selected));
        }

        if (set != null) {
            LabelNameIterator iter = set.getActive();
            if (iter.hasNext()) {
                while (iter.hasNext()) {
                    LabelName cur = iter.next();
                    String t = cur.getShortName();
                    String v = ":" + cur;

                    // A label counts as selected when the selected attribute equals either its
                    // short name or ":" followed by its string form.
                    boolean s = (v.equals(selected) || t.equals(selected));

                    // The text shown is the short name, but the submitted value is the rapid
                    // selector format.
                    HtmlUtil.printOption(out, t, cur.getRapidSelectorFormat(), s);
                }
            } else {
                // The empty placeholder is written only when there is no blank option, so the
                // select never ends up with zero options.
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
        String projectName = getAttributeValue(ATTR_PROJ, scope);
        Project proj;

        if (projectName == null) {
            // Without a project attribute, the current request's only project is used, and a null
            // result is handled by the check below.
            proj = scope.getCurrentJournalRequest().getOnlyProject();
        } else {
            proj = context.getSdkFactory().createProject(projectName);
        }

        // The required permission comes from the tag's own attributes through PermissionTag, with
        // ACCESS as the default.
        Permission perm = PermissionTag.getPermission(this, scope, Permission.ACCESS, "char", "perm");

        if (proj != null && proj.isActive()
                && context.getSecurityManager().checkPermissionQ(proj, perm)) {
            // note that the "active only" check here that matters is for the
            // project. if the project is not active, the resulting list of
            // labels will be NULL.
            return proj.getLabelNames(context);
        }

        return null;
    }

}
