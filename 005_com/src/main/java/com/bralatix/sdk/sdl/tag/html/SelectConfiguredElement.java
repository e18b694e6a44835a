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
 * Generates a &lt;SELECT&gt; html element based on 
 * a configured set of ConfiguredElement instances.
 * 
 * @param <C> the configured type of element
 */
public abstract class SelectConfiguredElement<C extends ConfiguredElement> extends Tag {

    /** name of element in select pulldown */
    public static final String ATTR_NAME = "name";
    
    /** the value to match selected */
    public static final String ATTR_SELECTED = "selected";
    
    /** other attributes to include in the select tag */
    public static final String ATTR_ATTRIBUTES = "attributes"; 
    
    /** default value if usedefault is true */
    public static final String ATTR_DEFAULT_VALUE = "defaultvalue";
    
    /** default text if usedefault is true */
    public static final String ATTR_DEFAULT_TEXT = "defaulttext";
    
    /** sort and display with sorted values */
    public static final String ATTR_SORT = "sort";
    
    /** include the default value in the options */
    public static final String ATTR_USE_DEFAULT = "usedefault";

    /** prefix for defaults from config */
    public static final String PROP_NAME_DEFAULTS = "defaults";
    
    /**
     * Defaults for this select tag
     */
    private Defaults defaults;
    
    /**
     * Prints the select element with an option for each configured element.
     * 
     * @param scope the scope in which to evaluate this Node
     * @param out the PrintWriter to which output should be printed
     */
    @Override
    public final void eval(Scope scope,PrintWriter out) throws IOException {
        
        List<C> options = getConfiguredElements(scope);
        // Sorting is on by default and uses the elements' natural ordering, and it sorts the list
        // returned by getConfiguredElements in place.
        if (NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_SORT,scope,null),true)) {
            Collections.sort(options);
        }
        
        // Defaults are set only in setConfiguration, which must run before eval, or these calls
        // fail on a null defaults.
        String name = getAttributeValue(ATTR_NAME,scope,defaults.getName()); 
        String attributes = getAttributeValue(ATTR_ATTRIBUTES,scope,defaults.getAttributes());
        // The selected value is never null, since the configured default falls back to an empty
        // string, so equals below cannot fail on it.
        String selected = getAttributeValue(ATTR_SELECTED,scope,defaults.getSelectedValue());

        HtmlUtil.printBeginSelect(out, name, attributes);
        
        // The default option is included unless usedefault is explicitly false, and it always
        // comes first, ahead of the sorted elements.
        if (NativeTypeConversion.stringToBoolean(
            getAttributeValue(ATTR_USE_DEFAULT,scope,null),true)) {
            String defValue = getAttributeValue(ATTR_DEFAULT_VALUE,scope,defaults.getDefaultValue());
            String defText = getAttributeValue(ATTR_DEFAULT_TEXT,scope,defaults.getDefaultText());
            // If the default value equals an element name, both options are marked selected.
            HtmlUtil.printOption(out, defText, defValue,selected.equals(defValue));
        }
        
        for (C option:options) {
            
            String val = option.getName();
            HtmlUtil.printOption(out, option.getDisplayName(), val,selected.equals(val));
            
        }

        HtmlUtil.printEndSelect(out);
    }
    
    /**
     * Loads the defaults once the configuration is set.
     */
    @Override
    public void setConfiguration(Configuration config) {
        super.setConfiguration(config);
        // Defaults are loaded once per configuration and reused for every eval.
        defaults = getDefaults();
    }
    
    /**
     * Extract the defaults to use for this select element.
     * 
     * @return the defaults to use
     */
    protected Defaults getDefaults() {
        return new Defaults(getConfiguration());
    }
    
    /**
     * Returns the elements to put into the select element.
     * 
     * @param scope the scope to use if necessary
     * @return list of classes which are selectable
     */
    protected abstract List<C> getConfiguredElements(Scope scope);
    
    /**
     * Immutable defaults for this select element.
     */
    public static final class Defaults {

        private final String name;
        private final String attrs;
        private final String selectedValue;
        private final String defValue;
        private final String defText;
        
        /**
         * Get defaults for this SelectConfiguredElement from the configuration.
         * 
         * @param get the get to load from
         */
        public Defaults(final GetProperty get) {
            // Each property is read under the "defaults" namespace with an attribute name, and a
            // missing value becomes an empty string.
            this(SimpleProperties.loadString(get,SimplePropertyNameMapper.ns(PROP_NAME_DEFAULTS,ATTR_NAME),""),
                    SimpleProperties.loadString(get,SimplePropertyNameMapper.ns(PROP_NAME_DEFAULTS,ATTR_ATTRIBUTES),""),
                    SimpleProperties.loadString(get,SimplePropertyNameMapper.ns(PROP_NAME_DEFAULTS,ATTR_SELECTED),""),
                    SimpleProperties.loadString(get,SimplePropertyNameMapper.ns(PROP_NAME_DEFAULTS,ATTR_DEFAULT_VALUE),""),
                    SimpleProperties.loadString(get,SimplePropertyNameMapper.ns(PROP_NAME_DEFAULTS,ATTR_DEFAULT_TEXT),""));
        }
        
        private Defaults(String name,String attrs,String selectedValue,
                String defValue,String defText) {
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
    
}
