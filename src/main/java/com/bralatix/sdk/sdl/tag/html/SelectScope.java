package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.HtmlUtil;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * A tag that outputs HTML to create a scope selection HTML SELECT form
 * element.
 * 
 * The SelectScope tag outputs HTML for a scoping selection between the page
 * view, the current project, or all projects. If no scope is set using the
 * select attribute, this tag will look for a "scope" property stored for the
 * page's URL.  If one is not found, no option is preselected.
 */
@Deprecated
public final class SelectScope extends Tag
{    
    public static final String ATTR_SELECT = "select";
    public static final String ATTR_NAME = "name";
    public static final String ATTR_ATTRIBUTES = "attributes";
    
    public static final String SCOPE_VIEW           = "view";
    public static final String SCOPE_CURRENT_PROJECT = "proj";
    public static final String SCOPE_ALL_PROJECTS   = "all";
    
    public SelectScope(Configuration config) {
        super(config);
    }

    /**
     * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope,
     *      java.io.PrintWriter)
     */
    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        String name = getAttributeValue(ATTR_NAME, scope, "scope");
        String selected = getAttributeValue(ATTR_SELECT, scope, null);
        String attributes = getAttributeValue(ATTR_ATTRIBUTES, scope, "");
        
        // If the scope isn't set, look it up from the properties stored
        // for the current URL.
        if (selected == null)
        {
            // Used only when no select attribute is given; if no stored scope exists either, no
            // option is selected.
            selected = SimpleProperties.loadString(scope.getContext().getUrl(), "scope", null);
        }

        HtmlUtil.printBeginSelect(out, name, attributes);
        
        // Labels are fixed English text, not localized through i18n as the other select tags are.
        HtmlUtil.printOption(out, "Page", SCOPE_VIEW, SCOPE_VIEW.equals(selected));
        HtmlUtil.printOption(out, "Current Project", SCOPE_CURRENT_PROJECT, SCOPE_CURRENT_PROJECT.equals(selected));
        HtmlUtil.printOption(out, "All Projects", SCOPE_ALL_PROJECTS, SCOPE_ALL_PROJECTS.equals(selected));
              
        HtmlUtil.printEndSelect(out);
    }
}
