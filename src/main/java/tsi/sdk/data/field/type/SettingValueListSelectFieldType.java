package tsi.sdk.data.field.type;

import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.StringUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.data.AbstractEntrySource;

/**
 * This SelectFieldType leverages Settings/SettingTypes to provide the option elements for this select list field.
 * <p>
 * If the Setting value contains line breaks, each non-empty trimmed line is taken as one entry; otherwise the
 * value is parsed as accepted by {@link NativeTypeConversion#string2list(String, java.util.Collection, boolean)}.
 * Each entry of the Setting should be entered as {@code optionValue|optionText} where the {@code |optionText} is optional.
 * Furthermore, if the option value is proceeded by an {@code *} (asterisk and no spaces allowed before it) then the adjacent
 * {@code <option>} element will have the SELECTED attribute "pre-checked".
 */
public class SettingValueListSelectFieldType extends SelectFieldType {
    
    /**
     * Names the Setting store type. Without it, no data provider is created.
     */
    private static final String PROP_NAME_STORE_TYPE = "setting_store_type";
    
    /**
     * Names the property read from the Setting store. Without it, no data provider is created.
     */
    private static final String PROP_NAME_PROPERTY_NAME = "setting_property_name";
    
    protected static final String PROPERTY_BLANK_OPTION_TEXT = "blank_option_text";
    
    /**
     * Reads one Setting property for the current project and user and turns each entry into a
     * select option.
     */
    private static final class SettingValueListDataProvider extends AbstractDataProvider {
        
        
        
        private final String storeType;
        
        private final String propertyName;
        
        private final String blankOptionText;
        
        private final Consumer<ViewData> optionModifier;
        
        
        
        private SettingValueListDataProvider(final Context context, final FormDefinition definition, final Field field,
                final String storeType, final String propertyName, final String blankOptionText,
                final Consumer<ViewData> optionModifier) {
            super(context, definition, field);
            this.storeType = storeType;
            this.propertyName = propertyName;
            this.blankOptionText = blankOptionText;
            this.optionModifier = optionModifier;
        }
        
        
        
        @Override
        protected final ArrayList<ViewContent> getFieldData(final GetProperty formValues) {
            // --------------------------------------------------
            // Attempt to get the Setting data
            final List<String> optionMapList = getOptionMapList(formValues);
            // A missing or unparseable Setting yields null data, and no blank option is added
            // either.
            if (optionMapList == null) {
                return null;
            }
            
            // --------------------------------------------------
            // Process the list of values into the map
            //  (It may contain duplicates and therefore the map is more of an element filter)
            final Map<String, String> value2text = new LinkedHashMap<>();
            // Entries are parsed as "value|text". Duplicate values collapse to a single entry, and
            // the first-seen order is kept.
            NativeTypeConversion.list2map(optionMapList, value2text);
            
            // --------------------------------------------------
            // Convert the map of [k,v] to select elements
            final ArrayList<ViewContent> ret = new ArrayList<>();
            
            // The blank option, when configured, always comes first and has an empty value.
            if (blankOptionText != null) {
                ret.add(SelectFieldType.getStandardViewDataForSelectOption("", blankOptionText));
            }
            
            for (final Map.Entry<String, String> e : value2text.entrySet()) {
                ret.add(createOption(e.getKey(), e.getValue()));
            }
            
            return ret;
        }
        
        private final List<String> getOptionMapList(final GetProperty formValues) {
            // The Setting is resolved against the project taken from the form values and the user
            // taken from the form properties.
            final GetProperty props = SimpleProperties.getRequestedObjectProperties(context, storeType,
                    AbstractEntrySource.getStandardProjectSupplier(context, formValues),
                    AbstractEntrySource.getStandardUserSupplier(definition.getFormProperties().toReadOnly()));
            final String propValue = SimpleProperties.loadTrimmedOrNull(props, propertyName);
            if (propValue == null) {
                return null;
            }
            
            // --------------------------------------------------
            // Setting contains line breaks so treat it as a multi-line string
            //  with one entry per non-empty line
            if (StringUtil.LINE_BREAK_MATCHER.matchesAnyOf(propValue)) {
                final List<String> list = new ArrayList<>();
                StringUtil.getTrimmedNonEmptyLines(propValue).forEach(list::add);
                if (list.isEmpty()) {
                    return null;
                }
                return list;
            }
            
            // --------------------------------------------------
            // Setting is assumed to be in an approved string2list format of some kind
            final ArrayList<String> list = new ArrayList<>();
            // A value that string2list rejects yields null instead of a partial list.
            if (!NativeTypeConversion.string2list(propValue, list, true)) {
                return null;
            }
            return list;
        }
        
        private final ViewData createOption(String optionValue, String optionText) {
            // ------------------------------------------------------------
            // Initial processing of the value string to determine if it's a preselected item
            final boolean selected;
            // A leading "*" marks the option as preselected and is removed, so "*a" gives value
            // "a". A lone "*" is kept as a literal value and is not selected.
            if (optionValue.startsWith("*") && optionValue.length() > 1) {
                selected = true;
                optionValue = optionValue.substring(1);
            } else {
                selected = false;
            }
            
            // ------------------------------------------------------------
            // Normalize the text of the select list item
            if (StringUtils.isBlank(optionText)) {
                optionText = optionValue;
            }
            
            // ------------------------------------------------------------
            // Create the base option and apply any selected state if applicable
            final ViewData option = SelectFieldType.getStandardViewDataForSelectOption(optionValue, optionText);
            
            if (selected) {
                SelectFieldType.setSelected(option, true);
            }
            
            // ------------------------------------------------------------
            // Allow the modifier subclass to make additional changes
            if (optionModifier != null) {
                // The modifier runs last, so it can override the value, the text and the selected
                // state.
                optionModifier.accept(option);
            }
            
            // ------------------------------------------------------------
            // Return the option
            return option;
        }
        
    }
    
    
    
    public SettingValueListSelectFieldType(final Configuration config) {
        super(config);
    }
    
    @Override
    protected final DataProvider getDataProvider(final Context context, final FormDefinition definition,
            final Field field) {
        // Check for the Setting store type
        final String storeType = SimpleProperties.loadString(field.getConfiguration(), PROP_NAME_STORE_TYPE, null);
        // Both properties are checked before any provider is built; a missing one is logged and no
        // provider is created.
        if (StringUtils.isBlank(storeType)) {
            logWarning(definition, field, "Missing/empty '" + PROP_NAME_STORE_TYPE + "' property.");
            return null;
        }
        
        // Check for the Setting property name
        final String propertyName = SimpleProperties.loadString(field.getConfiguration(), PROP_NAME_PROPERTY_NAME, null);
        if (StringUtils.isBlank(propertyName)) {
            logWarning(definition, field, "Missing/empty '" + PROP_NAME_PROPERTY_NAME + "' property.");
            return null;
        }
        
        return new SettingValueListDataProvider(context, definition, field, storeType, propertyName,
                getBlankOptionText(context, field, definition),
                getOptionModifier(context, field, definition));
    }
    
    protected String getBlankOptionText(final Context context, final Field field, final FormDefinition definition) {
        // Unlike ProjectSelectFieldType, this defaults to null, which means no blank option at
        // all.
        return SimpleProperties.loadString(field.getConfiguration(), PROPERTY_BLANK_OPTION_TEXT, null);
    }
    
    protected Consumer<ViewData> getOptionModifier(final Context context, final Field field,
            final FormDefinition definition) {
        // The default modifier leaves every option unchanged.
        return (option) -> {/* Do nothing */};
    }
    
}
