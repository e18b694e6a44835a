/*
 * Writes a select element with three fixed scope options: page, current project and all projects.
 * The option whose value equals the select attribute, or else the URL's "scope" property, is
 * marked selected.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <select:scope>.
 */
public final class SelectScope extends Tag
{
    public static final String ATTR_SELECT = "select";

    public static final String ATTR_NAME = "name";

    public static final String ATTR_ATTRIBUTES = "attributes";

    public static final String SCOPE_VIEW = "view";

    public static final String SCOPE_CURRENT_PROJECT = "proj";

    public static final String SCOPE_ALL_PROJECTS = "all";

    public SelectScope(Configuration config)
    {
        super(config);
    }

    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        // The field name defaults to "scope". The attributes string, empty by default, is handed
        // to HtmlUtil for the select tag itself.
        String name = getAttributeValue(ATTR_NAME, scope, "scope");
        String select = getAttributeValue(ATTR_SELECT, scope, null);
        String attributes = getAttributeValue(ATTR_ATTRIBUTES, scope, "");
        
        // The attribute overrides the URL. When neither is set, select stays null and no option is
        // marked, because equals(null) is false for every constant.
        if(select == null)
            select = SimpleProperties.loadString(scope.getContext().getUrl(),
                                                 "scope", null);
        
        HtmlUtil.writeBeginSelect(out, name, attributes);
        HtmlUtil.writeOption(out, "Page", SCOPE_VIEW, SCOPE_VIEW.equals(select));
        HtmlUtil.writeOption(out, "Current Project", SCOPE_CURRENT_PROJECT,
                              SCOPE_CURRENT_PROJECT.equals(select));
        HtmlUtil.writeOption(out, "All Projects", SCOPE_ALL_PROJECTS,
                              SCOPE_ALL_PROJECTS.equals(select));
        HtmlUtil.writeEndSelect(out);

    }

}
