/*
 * Base for tags that render a select list of configured elements supplied by a subclass through
 * getConfiguredElements. Fallback values are read once from the tag's configuration properties
 * when the tag is built and kept in a Defaults object, and at eval time any attribute given on the
 * tag overrides its matching fallback. Eval sorts the elements unless told not to, writes an
 * optional default option, then writes one option per element, marking every option whose value
 * equals the selected string.
 */
package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.HtmlUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;

/**
 * Base class for lookup tags that generate select/option lists.
 * 
 */
public abstract class SelectConfiguredElement <C extends ConfiguredElement> extends Tag {
	public static final String ATTR_NAME = "name";
	public static final String ATTR_SELECTED = "selected";
	public static final String ATTR_ATTRIBUTES = "attributes";
	public static final String ATTR_DEFAULT_VALUE = "defaultvalue";
	public static final String ATTR_DEFAULT_TEXT = "defaulttext";
	public static final String ATTR_SORT = "sort";
	public static final String ATTR_USE_DEFAULT = "usedefault";

	public static final String PROP_NAME_DEFAULTS = "defaults";
	
	/**
	 * Built once in the constructor and shared by every eval of this tag instance.
	 */
	private final Defaults defaults;
	
	/**
	 * Property-level fallbacks, each loaded from a key namespaced under PROP_NAME_DEFAULTS with
	 * the matching attribute name; a missing property yields an empty string.
	 */
	public static final class Defaults {
        private final String name;
        private final String attrs;
        private final String selectedValue;
        private final String defValue;
        private final String defText;

		/**
         * Constructor
         * 
         * @param get -- standard property provider
         */
		public Defaults(GetProperty get) {
            this(	SimpleProperties.loadString(get, SimplePropertyNameMapper.ns(PROP_NAME_DEFAULTS, ATTR_NAME),""),
					SimpleProperties.loadString(get, SimplePropertyNameMapper.ns(PROP_NAME_DEFAULTS, ATTR_ATTRIBUTES),""),
					SimpleProperties.loadString(get, SimplePropertyNameMapper.ns(PROP_NAME_DEFAULTS, ATTR_SELECTED),""),
					SimpleProperties.loadString(get, SimplePropertyNameMapper.ns(PROP_NAME_DEFAULTS, ATTR_DEFAULT_VALUE),""),
					SimpleProperties.loadString(get, SimplePropertyNameMapper.ns(PROP_NAME_DEFAULTS, ATTR_DEFAULT_TEXT),"")
            );
        }
		
		private Defaults(String name, String attrs, String selectedValue, String defValue, String defText) {
			this.name = name;
			this.attrs = attrs;
			this.selectedValue = selectedValue;
			this.defValue = defValue;
			this.defText = defText;
		}
		
		public String getName() {
			return name;
		}

		public String getAttributes() {
			return attrs;
		}
		
		public String getSelectedValue() {
			return selectedValue;
		}
		
		public String getDefaultValue() {
			return defValue;
		}
		
		private String getDefaultText() {
			return defText;
		}
	}
	
	/**
	 * Constructor
	 *
	 * @param config -- the node configuration for this tag
	 */
	public SelectConfiguredElement(Configuration config) {
		super(config);
		
		// load up the defaults for this object using the various
		// properties to initialize stuff like Name, selected value, etc
		this.defaults = new Defaults(config); 
	}
	
	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		List<C> options = getConfiguredElements(scope);
		
		//Sort - defaults true
		String sort = getAttributeValue(ATTR_SORT, scope,null);
		// The sort attribute is treated as true when absent. Sorting uses the elements' natural
		// ordering and reorders the list returned by the subclass in place.
		if (NativeTypeConversion.stringToBoolean(sort, true)){
			Collections.sort (options);
		}
		
		// load attributes/properties for rendering the tag:
		
		String name = this.getAttributeValue(ATTR_NAME, scope, defaults.getName());
		String attributes = this.getAttributeValue(ATTR_ATTRIBUTES, scope, defaults.getAttributes());
		// With no selected attribute and no matching defaults property, selected is the empty
		// string, so the default option below is marked only when its value is also empty.
		String selected = this.getAttributeValue(ATTR_SELECTED, scope, defaults.getSelectedValue());
	
		HtmlUtil.printBeginSelect(out, name, attributes);

		//Handle default value -- if requested do that 
		//usedefault - defaults true
		String selectDefault = getAttributeValue(ATTR_USE_DEFAULT, scope,null);
		// usedefault is also true when absent, so the leading default option is written unless the
		// attribute says false. Its value and text come from the defaultvalue and defaulttext
		// attributes, or else from the property fallbacks.
		if (NativeTypeConversion.stringToBoolean(selectDefault, true)){
			// do the default - either the value passed in the attributes or the property default:
			String val = getAttributeValue(ATTR_DEFAULT_VALUE, scope, defaults.getDefaultValue());
			String text = getAttributeValue(ATTR_DEFAULT_TEXT, scope, defaults.getDefaultText());
			HtmlUtil.printOption(out, text, val, selected.equals(val));
		}
		//Loop through options
		for (C option:options) {
			// Each element supplies its name as the option value and its display name as the text.
			// If the default value equals an element name, both of those options are marked
			// selected.
			String val = option.getName();
			HtmlUtil.printOption(out,option.getDisplayName(),val,selected.equals(val));				
		}   
		HtmlUtil.printEndSelect(out);
    }

	protected abstract List<C> getConfiguredElements (Scope scope);
}
