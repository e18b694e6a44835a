/*
 * Contract for widgets edited in the HTML editor: property names and a default template name, plus
 * methods that turn token attributes into settings, list the required settings and name the
 * attribute preferred for each one.
 */
package com.bralatix.sdk.token;

import java.util.List;
import java.util.Map;

public interface WidgetForHtmlEdit
{
    public static final String DEFAULT_HTMLEDIT_TEMPLATE
            = "com.bralatix.sdl.token.htmledit";
    public static final String PROP_SETTINGS
            = "settings";
    public static final String PROP_REQUIRED_SETTINGS
            = "requiredsettings";
    public static final String PROP_ATTRIBUTES
            = "attributes";
    public static final String NEXT_UNNAMED_ATTRIBUTE_NAME_ALIAS
            = "=n";

    public Map<String,String> getSettingsFromAttributes( Map<String,String> attrs );

    public List<String> getRequiredSettingNames();

    public String getPreferredAttributeName( String requiredSettingName );
}
