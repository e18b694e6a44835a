package com.bralatix.sdk.token;

import java.util.Map;
import java.util.Set;

/**
 * Interface for widget which renders HTML to edit entry properties.
 */
public interface WidgetForHtmlEdit {
    /**
     * Gets the name of the (SDL) template which should be used for HTML
     * type properties when the template (HTML token renderer) configuration
     * does not specify one. The (SDL) template may not support all types
     * of properties.
     */
    public static final String DEFAULT_HTMLEDIT_TEMPLATE = "com.bralatix.sdl.token.htmledit"; //$NON-NLS-1$

    /**
     * The prefix for editing settings HTML <pre>name</pre> attributes.
     * Note that the name and value is not encoded at present, so using
     * any typical setting names should avoid being problematic.
     */
    public static final String PROP_SETTINGS = "settings"; //$NON-NLS-1$

    /**
     * The prefix for required editing settings HTML <pre>name</pre>
     * attributes expressed as a comma separated list. Note that the name
     * and value is not encoded at present, so using any typical setting
     * names should avoid being problematic.
     */
    public static final String PROP_REQUIRED_SETTINGS = "requiredsettings"; //$NON-NLS-1$

    /**
     * Prefix for widget attribute HTML name attributes, used alongside the settings prefixes.
     */
    public static final String PROP_ATTRIBUTES = "attributes"; //$NON-NLS-1$

    /**
     * The name/alias associated with the the next unused widget scoped attribute name.
     */
    public static final String NEXT_UNNAMED_ATTRIBUTE_NAME_ALIAS = "=n"; //$NON-NLS-1$

    /**
     * Extracts the editing settings from the attributes set. At a minimum,
     * this method the extracts from property "settings" and the
     * required settings from property "requiredsettings".
     * The return map will map setting names to values.
     */
    public Map<String, String> getSettingsFromAttributes(Map<String, String> attributes);

    /**
     * Gets the set of required setting names.
     * <p>
     * Note that widgets which return settings read from a template specification
     * do not have this information within the context of rendering but can
     * still return values (or an empty set).
     * </p>
     */
    public Set<String> getRequiredSettingNames();

    /**
     * Maps an input name to the attribute name the widget prefers to use for it.
     */
    public String getPreferredAttributeName(String input);
}
