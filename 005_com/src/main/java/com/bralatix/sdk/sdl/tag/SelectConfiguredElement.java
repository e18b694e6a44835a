/*
 * Base for tags that write a select of configured elements supplied by a subclass through
 * getConfiguredElements. eval sorts them unless sort is false, writes an optional leading default
 * option, then writes one option per element, valued by its name and shown by its display name.
 * Every attribute falls back to a Defaults object built once in the constructor. Those defaults
 * come from properties under the defaults namespace of the tag configuration.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropNamespace;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;

public abstract class SelectConfiguredElement<C extends ConfiguredElement> extends Tag {

    public static final String ATTR_NAME = "name";
    public static final String ATTR_SELECTED = "selected";
    public static final String ATTR_ATTRIBUTES = "attributes";
    public static final String ATTR_DEFAULT_VALUE = "defaultvalue";
    public static final String ATTR_DEFAULT_TEXT = "defaulttext";
    public static final String ATTR_SORT = "sort";
    public static final String ATTR_USE_DEFAULT = "usedefault";

    public static final String PROP_NAME_DEFAULTS = "defaults";

    /**
     * Set once in the constructor and shared by every evaluation of this tag.
     */
    private Defaults defaults;

    @Override
    public final void eval(Scope scope, PrintWriter out)
            throws IOException {

        // get the list of the elements
        List<C> options = getConfiguredElements(scope);

        // ensure they are sorted by name (by default = optional)
        if (NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_SORT, scope, null), true)) {
            // Sorts the list in place, so getConfiguredElements must return a modifiable list.
            // Elements are ordered by their own compareTo.
            Collections.sort(options);
        }

        // setup up the options and selected default value
        // - any attributes should be passed to begin select
        String name = getAttributeValue(ATTR_NAME, scope, defaults.getName());
        String attributes = getAttributeValue(ATTR_ATTRIBUTES, scope, defaults.getAttributes());
        // Falls back to the configured default, which is an empty string when unset. With
        // usedefault on and no configured or given default value, both sides are empty and the
        // leading option is marked selected.
        String selected = getAttributeValue(ATTR_SELECTED, scope, defaults.getSelectedValue());

        // write the select
        HtmlUtil.writeBeginSelect(out, name, attributes);

        // optionally start with the aggregated option
        if (NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_USE_DEFAULT, scope, null), true)) {
            String defValue = getAttributeValue(ATTR_DEFAULT_VALUE, scope, defaults.getDefaultValue());
            String defText = getAttributeValue(ATTR_DEFAULT_TEXT, scope, defaults.getDefaultText());
            HtmlUtil.writeOption(out, defText, defValue, selected.equals(defValue));
        }

        // write each options
        for (C option : options) {
            // Option values and the selection test both use getName, so selected must hold an
            // element name, not a display name.
            String val = option.getName();
            HtmlUtil.writeOption(out, option.getDisplayName(), val, selected.equals(val));
        }
        HtmlUtil.writeEndSelect(out);
    }

    /**
     * getDefaults runs inside this constructor, before any subclass field initializers, so an
     * override must not depend on subclass fields.
     */
    public SelectConfiguredElement(Configuration config) {
        super(config);
        defaults = getDefaults();
    }

    protected Defaults getDefaults() {
        return new Defaults(getConfiguration());
    }

    protected abstract List<C> getConfiguredElements(Scope scope);

    /**
     * Immutable bundle of fallback strings. Each value loaded from configuration becomes an empty
     * string when its property is missing.
     */
    public static final class Defaults {
        private final String name;
        private final String attrs;
        private final String selectedValue;
        private final String defValue;
        private final String defText;

        public Defaults(GetProperty get) {
            this(
                    SimpleProperties.loadString(get, PropNamespace.ns(PROP_NAME_DEFAULTS, ATTR_NAME), ""),
                    SimpleProperties.loadString(get, PropNamespace.ns(PROP_NAME_DEFAULTS, ATTR_ATTRIBUTES), ""),
                    SimpleProperties.loadString(get, PropNamespace.ns(PROP_NAME_DEFAULTS, ATTR_SELECTED), ""),
                    SimpleProperties.loadString(get, PropNamespace.ns(PROP_NAME_DEFAULTS, ATTR_DEFAULT_VALUE), ""),
                    SimpleProperties.loadString(get, PropNamespace.ns(PROP_NAME_DEFAULTS, ATTR_DEFAULT_TEXT), "")
            );
        }

        protected Defaults(String name, String attrs, String selectedValue, String defValue, String defText) {
            this.name = name;
            this.attrs = attrs;
            this.selectedValue = selectedValue;
            this.defValue = defValue;
            this.defText = defText;
        }

        public String getName() {
            return this.name;
        }

        public String getAttributes() {
            return this.attrs;
        }

        public String getSelectedValue() {
            return this.selectedValue;
        }

        public String getDefaultValue() {
            return this.defValue;
        }

        protected String getDefaultText() {
            return this.defText;
        }

    }
}
