/*
 * Provides a select setting whose editor lets a user pick one value, or several, from a list of
 * options read from configuration. getEditor chooses the editor class from the select type plus
 * the grouped and support_store_available flags, then loads the configured options into it. Each
 * editor fills a template scope in modifyScope with the options, a value-to-label table, the
 * current value and any descriptions, and writes submitted form values back to the store in
 * process. Editors keep an options_ list that is sorted in place at most once per change, tracked
 * by the alreadySorted flag. The multi-select editors work out the selected options themselves
 * before delegating to the single-select modifyScope.
 */
package com.bralatix.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AbstractSettingEditor;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.html.SelectOptionGroup;
import com.bralatix.sdk.util.html.SimplestSelectOption;
import com.bralatix.sdk.util.html.SimplestSelectOptionGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class Select extends Setting {

    public static final String SINGLE_SELECT_DEFAULT_EDITOR_SDL_TEMPLATE_SPEC = "com.bralatix.sdl.admin.settings#singleselect";

    /**
     * Names the list of option values; each value can have its own option namespace that overrides
     * its value and label, as read by getDefaultOption.
     */
    public static final String KEY_OPTIONS = "options";
    /**
     * The value TYPE_MULTI picks a multi-select editor; any other value, including the default
     * single, picks a single-select editor.
     */
    public static final String KEY_TYPE = "selecttype";
    /**
     * Read only when the type is not multi.
     */
    public static final String KEY_GROUPED = "grouped";
    /**
     * Read only when the type is multi; true picks MultiSelectEditor2 over MultiSelectEditor.
     */
    public static final String KEY_SUPPORT_STORE_AVAILABLE = "support_store_available";

    public static String TYPE_SINGLE = "single";
    public static String TYPE_MULTI = "multi";
    
    /**
     * Combined with an option's value to form the namespace that holds that option's own value and
     * label.
     */
    public static final String PROP_NAMESPACE_OPTION = "option";
    
    public static final String OPTION_PROP_NAME_VALUE = "value";
    public static final String OPTION_PROP_NAME_LABEL = "label";
    public static final String OPTION_PROP_NAME_DESCRIPTION = "desc";
    
    /**
     * Used when the configuration has no selecttype entry.
     */
    public static String DEFAULT_TYPE = TYPE_SINGLE;
    
    /**
     * When true (the SingleSelectEditor default), a stored value that matches no option is shown
     * as an extra unknown-value option instead of being dropped.
     */
    protected static final String KEY_FORCE_INCLUDE_UNKNOWN = "forceincludeunknown";

    /**
     * Key to set the label that will be used when a blank (null or empty) value is
     * selected. Most commonly used for 'None'.
     */
    protected static final String KEY_BLANK_DEFAULT_VALUE_TEXT = "blank_default_value_text";

    public Select(Configuration config) {
        super(config);
    }

    @Override
    public SettingEditor getEditor(SettingContainer container) {
        return getSelectEditor(container);
    }

    /**
     * The two-argument overload only picks the class, so options are loaded here; anyone calling
     * that overload directly must load options themselves.
     */
    protected SingleSelectEditor getSelectEditor(SettingContainer container) {
        SingleSelectEditor ret = getSelectEditor(container, SimpleProperties.loadString(getConfiguration(), KEY_TYPE, DEFAULT_TYPE));
        ret.loadOptions(getConfiguration(), KEY_OPTIONS);
        return ret;
    }

    /**
     * Examples: type multi with support_store_available true gives MultiSelectEditor2; type single
     * with grouped true gives GroupedSingleSelectEditor; grouped is ignored for multi.
     */
    protected final SingleSelectEditor getSelectEditor(SettingContainer container, String type) {
        if (TYPE_MULTI.equals(type)) {
            if (SimpleProperties.loadBoolean(getConfiguration(), KEY_SUPPORT_STORE_AVAILABLE, false)) {
                return new MultiSelectEditor2(container, this);
            }
            return new MultiSelectEditor(container, this);
        }
        if (SimpleProperties.loadBoolean(getConfiguration(), KEY_GROUPED, false)) {
            return new GroupedSingleSelectEditor(container, this);
        }
        return new SingleSelectEditor(container, this);
    }

    public static class SingleSelectEditor extends AbstractSettingEditor {

        /**
         * Prefix of the synthetic default option's value; process stores null for any submitted
         * value that begins with it, so "def-val-blue" is saved as null rather than as the marker
         * string.
         */
        public static final String VAL_DEFAULT = "def-val-";
        public static final String USE_DEFAULT = "usedefault";

        protected static final String VAR_OPTIONS = "setting.options";
        protected static final String VAR_OPTION_TABLE = "setting.optiontable";
        protected static final String VAR_OPTION_DESCRIPTIONS = "setting.descriptions";
        protected static final String VAR_SETTING_VALUE_DESCRIPTION = "setting.value.description";

        /**
         * Kept in insertion order until sortOptionsIfNecessary sorts it in place;
         * MultiSelectEditor may also remove entries from it.
         */
        protected final List<SimplestSelectOption> options_ = new ArrayList<SimplestSelectOption>();
        /**
         * Created lazily on the first description, so it stays null when none are given, and
         * modifyScope checks for that.
         */
        protected Map<String, String> descriptions_;
        protected boolean sorted = false;
        /**
         * Set once options_ is sorted and cleared by addOption(String, String), so options added
         * later are sorted on the next render.
         */
        protected boolean alreadySorted = false;
        protected boolean forceIncludeUnknownValues;
        protected String blankValueText;

        public SingleSelectEditor(SettingContainer container, Setting setting) {
            super(container, setting);
            Configuration config = setting.getConfiguration();
            sorted = SimpleProperties.loadBoolean(config, "sorted", true);
            forceIncludeUnknownValues = SimpleProperties.loadBoolean(config, KEY_FORCE_INCLUDE_UNKNOWN,true);
            // Label shown for a blank default value; falls back to the localized "None".
            blankValueText = SimpleProperties.loadString(config, KEY_BLANK_DEFAULT_VALUE_TEXT, i18n.core("None"));
        }

        public SingleSelectEditor addOption(String value) {
            return addOption(value, value);
        }

        public SingleSelectEditor clearOptions() {
            options_.clear();
            if (descriptions_ != null) {
                descriptions_.clear();
            }
            return this;
        }

        /**
         * When one argument is null it copies the other, so addOption(null, "Red") adds value and
         * label "Red"; when both are null nothing is added.
         */
        public SingleSelectEditor addOption(String value, String label) {
            if (value == null) {
                if (label == null) {
                    return this;
                }
                value = label;
            }
            else if (label == null) {
                label = value;
            }
            options_.add(new SimplestSelectOption(value, label));
            if (alreadySorted) {
                alreadySorted = false;
            }
            return this;
        }

        public SingleSelectEditor addOptionWithDescription(String value, String label, String desc) {
            addOption(value, label);
            if (desc != null) {
                if (descriptions_ == null) descriptions_ = new HashMap<String,String>();
                // Descriptions are keyed by value, matching the lookup by the current value in
                // modifyScope.
                descriptions_.put(value != null ? value : label, desc);
            }
            return this;
        }

        /**
         * Does nothing when the property is absent. Options loaded here go through the
         * addOption(List, ...) hook, not addOption(String, String), so they do not reset
         * alreadySorted and are not entered in MultiSelectEditor's value2option map; getOption
         * finds them by linear search.
         */
        public SingleSelectEditor loadOptions(GetProperty get, String propertyName) {
            if (SimpleProperties.loadString(get, propertyName, null) == null) return this;
            addOptions(options_, get, propertyName);
            return this;
        }

        /**
         * Takes the target list as a parameter so the grouped editor can collect a group's options
         * into that group's own list.
         */
        protected void addOptions(List<SimplestSelectOption> addTo, GetProperty props, String propertyName) {
            for (String s : SimpleProperties.loadList(props, propertyName)) {
                addOption(addTo, props, s);
            }
        }

        protected void addOption(List<SimplestSelectOption> addTo, GetProperty props, String value) {
            addTo.add(getDefaultOption(props, value));
        }

        /**
         * The value may be overridden first, and the label defaults to the final value; for
         * example, entry "r" whose namespace sets value "red" and no label gives option ("red",
         * "red").
         */
        protected final SimplestSelectOption getDefaultOption(GetProperty props, String value) {
            GetProperty optionProps = props.getNamespace(SimplePropertyNameMapper.ns(PROP_NAMESPACE_OPTION, value));
            value = SimpleProperties.loadString(optionProps, OPTION_PROP_NAME_VALUE, value);
            String label = SimpleProperties.loadString(optionProps, OPTION_PROP_NAME_LABEL, value);
            return new SimplestSelectOption(value, label);
        }

       @Override
       public boolean process(GetProperty form, GetPutProperty store) {
           // The null property name reads the setting's own submitted value.
           String curvalue = SimpleProperties.loadString(form, null, null);
           // Nothing submitted leaves the store untouched and still counts as success.
           if (curvalue == null) return true;
           if (curvalue.startsWith(VAL_DEFAULT)) curvalue = null;
           SimpleProperties.saveString(store, null, curvalue);
           return true;
        }

       @Override
       public String getDefaultValue(GetProperty store) {
           // A configured default takes priority; getHardCodedDefault is used only when that is
           // null.
           String defVal = super.getDefaultValue(store);
           if (defVal == null) {
               return getHardCodedDefault(store);
           }
           return defVal;
       }

       /** Provides a default value if none is specified. The default implementation returns null */
       public String getHardCodedDefault(GetProperty store) {
           return null;
       }

       /**
        * Controls whether modifyScope prepends the synthetic default option; MultiSelectEditor
        * turns it off.
        */
       public boolean getIncludeDefaultOption() {
           return true;
       }

       protected String getSelectedValue(GetProperty store) {
           return getCurrentValue(store);
       }

       /**
        * Options are sorted before being copied, so the template gets them in order. The copy lets
        * this render add the default and unknown-value options without changing options_.
        */
       @Override
       public boolean modifyScope(Scope scope, GetProperty store) {
           if (!super.modifyScope(scope, store)) return false;

           sortOptionsIfNecessary();

           String defValue = getDefaultValue(store);
           // Resolves to the label of the matching option, to blankValueText for a blank default,
           // or else to the raw default.
           String defLabel = getDefaultValueLabel(defValue);
           List<SimplestSelectOption> options = new ArrayList<SimplestSelectOption>(options_);
           Map<String, String> optiontable = new HashMap<String, String>();
           SimplestSelectOption.addOptionsToTable(options, optiontable);
           // Example: default "blue" with option ("blue", "Blue") prepends value "def-val-blue"
           // labelled with the default-selection indicator plus " (Blue)". A null default yields
           // "def-val-null" by string concatenation.
           if (defLabel != null && getUseDefault() && getIncludeDefaultOption()) {
               SimplestSelectOption cur = new SimplestSelectOption(VAL_DEFAULT + defValue, i18n.core("default_selection_indicator") + " (" + defLabel + ")");
               options.addFirst(cur);
               optiontable.put(cur.value, cur.label);
           }
           String curval = getSelectedValue(store);
           // With no stored value, the marker option is selected when defaults are in use, and
           // otherwise the default itself; "" is used only when that default is null.
           if (curval == null) {
               if (getUseDefault()) curval = VAL_DEFAULT + defValue;
               else curval = defValue;
               if (curval == null) curval = "";
               // Copies the default's description under the chosen current value so the lookup
               // below finds it; this writes into descriptions_ itself.
               if (descriptions_ != null) {
                   String defDesc = descriptions_.get(defValue);
                   if (defDesc != null) descriptions_.put(curval, defDesc);
               }
           }
           else {
               if (includeUnknownValueOptionForUnknownCurrentValue()) {
                   String curValLabel = optiontable.get(curval);
                   // A stored value equal to a default that is not a real option appears only as
                   // the marker entry, so its label is reused instead of adding an unknown option;
                   // for example, default and stored value "x" take the "def-val-x" label.
                   if (curValLabel == null && curval.equals(defValue)) {
                       curValLabel = optiontable.get(VAL_DEFAULT + defValue);
                   }
                   if (curValLabel == null) {
                       // Prepended so the select can still show the stored value.
                       curValLabel = getUnknownValueLabel(scope, curval);
                       optiontable.put(curval, curValLabel);
                       options.addFirst(new SimplestSelectOption(curval, curValLabel));
                   }
               }
           }

           scope.setVariable(VAR_OPTION_TABLE, optiontable);
           scope.setVariable(VAR_OPTIONS, options);
           scope.setVariable("setting.value", curval);
           if (descriptions_ != null) {
            scope.setVariable(VAR_OPTION_DESCRIPTIONS, descriptions_);
            // The template gets an empty string, not null, when the current value has no
            // description.
            String desc = descriptions_.get(curval);
            scope.setVariable(VAR_SETTING_VALUE_DESCRIPTION, desc != null? desc : "");
            }
            return true;
        }

        /**
         * Sorts the shared list once; later calls skip the sort until addOption(String, String)
         * clears alreadySorted.
         */
        protected final void sortOptionsIfNecessary() {
            if (sorted && !alreadySorted) {
                alreadySorted = true;
                Collections.sort(options_);
            }
        }

        /**
         * Only top-level options are searched; groups are skipped and their children are not
         * looked at, so a default that lives inside a group falls through to blankValueText or the
         * raw value.
         */
        protected String getDefaultValueLabel(String defValue) {
            for (SimplestSelectOption cur : options_) {
                if (cur instanceof SelectOptionGroup) continue;
                if (Objects.equals(cur.getValue(), defValue)) return cur.getLabel();
            }
            if (StringUtils.isBlank(defValue)) {
                return blankValueText;
            }
            return defValue;
        }

        protected boolean includeUnknownValueOptionForUnknownCurrentValue() {
            return forceIncludeUnknownValues;
        }

        /**
         * Example: value "abc" gives the localized Unknown_Value text followed by " (abc)".
         */
        protected String getUnknownValueLabel(Scope scope, String value) {
            return i18n.core("Unknown_Value")+" ("+value+")";
        }
    }

    /**
     * Lets configured option values written as "-name-" become option groups.
     */
    public static class GroupedSingleSelectEditor extends SingleSelectEditor {

        public GroupedSingleSelectEditor(SettingContainer container, Setting setting) {
            super(container, setting);
        }

        @Override
        protected void addOption(List<SimplestSelectOption> addTo, GetProperty props, String value) {
            // Overrides are applied first, so the dash test sees the final value; for example,
            // "-fruit-" becomes group "fruit".
            SimplestSelectOption opt = getDefaultOption(props, value);
            value = opt.getValue();
            // values wrapped in dashes name a group of options
            if (value.startsWith("-") && value.endsWith("-")) {
                opt = addOptionsForGroup(props, value.substring(1, value.length()-1));
            }
            addTo.add(opt);
        }

        /**
         * Reads the group's namespace for its own options list and label, which defaults to the
         * group name. Because it goes through addOptions, entries inside a group that are wrapped
         * in dashes become nested groups.
         */
        protected SimplestSelectOption addOptionsForGroup(GetProperty props, String value) {
            GetProperty groupNs = props.getNamespace(SimplePropertyNameMapper.ns("group", value));
            List<SimplestSelectOption> groupOptions = new ArrayList<SimplestSelectOption>();
            this.addOptions(groupOptions, groupNs, "options");
            return new SimplestSelectOptionGroup(value, SimpleProperties.loadString(groupNs, "label", value), groupOptions);
            
        }

    }

    public static class MultiSelectEditor extends SingleSelectEditor {

        protected static final String VAR_SETTING_SELECTED_OPTIONS = "setting.selectedoptions";
        protected static final String VAR_SETTING_ALL_OPTIONS = "setting.alloptions";
        protected static final String VAR_SUPPORT_STORE_UNUSED = "support_store_unused";

        /**
         * When sorting is on, the selected options are sorted too unless this is true, in which
         * case they keep their stored order.
         */
        protected boolean ordered = false;
        /**
         * When true, selected options are removed from options_ itself, so they are not offered
         * again in the list of choices.
         */
        protected boolean exclusive = false;
        /**
         * Index from value to option, filled only by addOption(String, String).
         */
        protected Map<String, SimplestSelectOption> value2option = null;
        protected boolean requiresAtLeastOneSelection = false;

        public MultiSelectEditor(SettingContainer container, Setting setting) {
            super(container, setting);
            Configuration config = setting.getConfiguration();
            ordered = SimpleProperties.loadBoolean(config, "ordered", false);
            exclusive = SimpleProperties.loadBoolean(config, "exclusive", true);
            value2option = new HashMap<String, SimplestSelectOption>();
            requiresAtLeastOneSelection = SimpleProperties.loadBoolean(config, "require_selection", false);
        }

        @Override
        public boolean process(GetProperty form, GetPutProperty store) {
            // USE_DEFAULT is a separate form flag that asks to fall back to the default.
            String curvalue = SimpleProperties.loadString(form, null, null);
            boolean useDefault = SimpleProperties.loadBoolean(form, USE_DEFAULT, false);
            // Neither a value nor the flag means nothing was submitted, so the store is left as
            // is.
            if (curvalue == null && !useDefault) return true;
            if (useDefault) {
                SimpleProperties.saveString(store, null, null);
            }
            else {
                // The value is saved before the blank check, so a blank selection is stored even
                // when false is returned with the error message.
                SimpleProperties.saveString(store, null, curvalue);
                if (requiresAtLeastOneSelection && curvalue.isBlank()) {
                    mainErrorMessage = i18n.core("groupselect_error_message_requires_at_least_one_selected_option");
                    return false;
                }
            }
            return true;
        }

        /**
         * The null check mirrors the rule in super.addOption, so getLast is the option just added.
         * For duplicate values the map keeps the last option while getOptionSlow returns the
         * first.
         */
        @Override
        public SingleSelectEditor addOption(String value, String label) {
            super.addOption(value, label);
            if (value != null || label != null) {
                SimplestSelectOption o = options_.getLast();
                value2option.put(o.value, o);
            }
            return this;
        }

        @Override
        public SingleSelectEditor clearOptions() {
            super.clearOptions();
            if (value2option != null) value2option.clear();
            return this;
        }

        /**
         * Tries the index first, then falls back to a linear scan for options that were added
         * without being indexed.
         */
        public SimplestSelectOption getOption(String value) {
            SimplestSelectOption o = value2option.get(value);
            if (o != null) return o;
            return getOptionSlow(value);
        }

        /** Searches all {@link SimplestSelectOption} instances one by one instead of using the HashMap */
        @Deprecated
        protected SimplestSelectOption getOptionSlow(String value) {
            if (value == null) return null;
            for (SimplestSelectOption cur : options_) {
                if (value.equals(cur.value)) return cur;
            }
            return null;
        }

        @Override
        public boolean getIncludeDefaultOption() {
            return false;
        }

        /**
         * When the store holds no value of its own and has defaults, the list is parsed from the
         * default value or the hard-coded default; otherwise it is loaded from the store.
         */
        protected List<String> getSelectedValues(GetProperty store) {
            ArrayList<String> selectedValues = new ArrayList<String>();
            GetProperty defStore = store.getDefaults();
            if (!store.hasProperty(null) && defStore != null) {
                String defVal = SimpleProperties.loadString(defStore, null, getHardCodedDefault(defStore));
                if (defVal != null) {
                    NativeTypeConversion.stringToList(defVal, selectedValues);
                }
            }
            else {
                SimpleProperties.loadList(store, null, selectedValues, 1);
            }
            return selectedValues;
        }

        /**
         * Resolves the selection before calling super, so any removals made when exclusive is set
         * already apply to the options super publishes. allOptions is copied first and keeps the
         * full list.
         */
        @Override
        public boolean modifyScope(Scope scope, GetProperty store) {
            List<String> selectedValues = getSelectedValues(store);
            List<SimplestSelectOption> selectedOptions = new ArrayList<SimplestSelectOption>();
            Iterator<String> i = selectedValues.iterator();
            List<SimplestSelectOption> allOptions = new ArrayList<SimplestSelectOption>(options_);
            while (i.hasNext()) {
                String val = i.next();
                SimplestSelectOption opt = getOption(val);
                if (opt == null) {
                    // Unknown stored values become unknown-labelled options when forced on;
                    // otherwise they are skipped.
                    if (forceIncludeUnknownValues) {
                        opt = new SimplestSelectOption(val, getUnknownValueLabel(scope, val));
                    }
                    else continue;
                }
                selectedOptions.add(opt);
                if (exclusive) options_.remove(opt);
            }
            // Sorts options_ now; the call inside super then skips it because alreadySorted is
            // set.
            sortOptionsIfNecessary();
            if (sorted) {
                Collections.sort(allOptions);
                if (!ordered) Collections.sort(selectedOptions);
            }

            if (!super.modifyScope(scope, store)) return false;

            if (getUseDefault()) {
                // Tells the template whether the value comes from defaults, meaning the local
                // store has none of its own.
                SimpleProperties.saveBoolean(scope, USE_DEFAULT, useDefault(store));
            }

            scope.setVariable(VAR_SETTING_SELECTED_OPTIONS, selectedOptions);
            scope.setVariable(VAR_SETTING_ALL_OPTIONS, allOptions);
            // False tells the template this editor has no store-unused mode; MultiSelectEditor2
            // overrides it.
            SimpleProperties.saveBoolean(scope, VAR_SUPPORT_STORE_UNUSED, false);

            return true;
        }

        @Override
        protected boolean includeUnknownValueOptionForUnknownCurrentValue() {
            return false;
        }

        protected boolean useDefault(GetProperty store) {
            if(store.getLocals().hasProperty(null)) return false;
            return true;
        }
    }

    /**
     * Lets the store hold either the selected values or the unselected ones, chosen by the
     * STORE_UNUSED flag.
     */
    public static class MultiSelectEditor2 extends MultiSelectEditor {
        public static final String DEFAULT_STORE_UNUSED = "default_store_unused";
        public static final String STORE_UNUSED = "store_unused";
        private static final String VAR_VALUE_USED = "setting_value_used";
        private static final String VAR_VALUE_UNUSED = "setting_value_unused";
        private static final String VAR_STORE_UNUSED_NAME = "store_unused_name";

        /**
         * Config default for the store-unused flag, used when neither the form nor the store gives
         * one.
         */
        protected boolean defaultStoreUnused;

        public MultiSelectEditor2(SettingContainer container, Setting setting) {
            super(container, setting);
            Configuration config = setting.getConfiguration();
            defaultStoreUnused = SimpleProperties.loadBoolean(config, DEFAULT_STORE_UNUSED, false);
        }

        @Override
        public boolean process(GetProperty form, GetPutProperty store) {
            // The form carries both the unused list and the used list (the main value), so either
            // can be persisted.
            String unused = SimpleProperties.loadString(form, "unused", null);
            String used = SimpleProperties.loadString(form, null, null);
            String useDefaultStr = SimpleProperties.loadString(form, USE_DEFAULT, null);

            if (unused == null && used == null && useDefaultStr == null) {
                return true;
            }

            // Falling back to defaults clears both the value and the flag.
            if (NativeTypeConversion.stringToBoolean(useDefaultStr, false)) {
                SimpleProperties.saveString(store, null, null);
                SimpleProperties.saveString(store, STORE_UNUSED, null);
            }
            else {
                // Example: options a, b and c with a picked gives used "a" and unused "b,c"; with
                // storeUnused true, "b,c" is stored.
                boolean storeUnused = SimpleProperties.loadBoolean(form, STORE_UNUSED, defaultStoreUnused);

                SimpleProperties.saveString(store, null, storeUnused ? unused : used);

                // only store this value if it is non-null. If null (not provided) then it will be inferred as default when loaded again. 
                if (SimpleProperties.loadString(form, STORE_UNUSED, null) != null) {
                    SimpleProperties.saveBoolean(store, STORE_UNUSED, storeUnused);
                }
            }

            return true;
        }

        @Override
        protected List<String> getSelectedValues(GetProperty store) {
            List<String> selectedValues = new ArrayList<String>();
            if (useDefault(store)) {
                GetProperty defStore = store.getDefaults();
                String defVal = SimpleProperties.loadString(defStore, null, getHardCodedDefault(defStore));
                if (defVal != null) {
                    NativeTypeConversion.stringToList(defVal, selectedValues);
                }
            }
            else {
                SimpleProperties.loadList(store.getLocals(), null, selectedValues, 1);
            }
            return selectedValues;
        }

        protected boolean getStoreUnused(GetProperty store) {
            return SimpleProperties.loadBoolean(store, STORE_UNUSED, defaultStoreUnused);
        }

        /**
         * The loop splits options into stored and remaining, and the swap makes selectedOptions
         * hold the picked values. Example: options a, b and c with storeUnused true and stored
         * "b,c": the loop yields [b, c] with remaining [a]; the swap gives selected [a], available
         * [b, c], used "a" and unused "b,c".
         */
        @Override
        public boolean modifyScope(Scope scope, GetProperty store) {
            List<String> selectedValues = getSelectedValues(store);
            boolean storeUnused = getStoreUnused(store);

            List<SimplestSelectOption> selectedOptions = new ArrayList<SimplestSelectOption>();
            List<SimplestSelectOption> availableOptions = new ArrayList<SimplestSelectOption>(options_);
            Iterator<String> i = selectedValues.iterator();
            StringBuilder valUsed = new StringBuilder();
            StringBuilder valUnused = new StringBuilder();
            while (i.hasNext()) {
                String val = i.next();
                SimplestSelectOption opt = getOption(val);
                if (opt == null) {
                    if (forceIncludeUnknownValues) {
                        // Unlike the parent, the raw value serves as the label.
                        opt = new SimplestSelectOption(val, val);
                    }
                    else continue;
                }
                // Builds the comma-joined list of matched stored values.
                if (!valUsed.isEmpty()) valUsed.append(',');
                valUsed.append(val);
                selectedOptions.add(opt);
                availableOptions.remove(opt);
            }

            // The remaining options, those not matched by a stored value, form the other
            // comma-joined list.
            Iterator<SimplestSelectOption> o = availableOptions.iterator();
            if (o.hasNext()) {
                valUnused.append(o.next().getValue());
                while(o.hasNext()) {
                    valUnused.append(',');
                    valUnused.append(o.next().getValue());
                }
            }

            if (storeUnused) {
                List<SimplestSelectOption> tempOptions = availableOptions;
                availableOptions = selectedOptions;
                selectedOptions = tempOptions;

                StringBuilder tempVal = valUnused;
                valUnused = valUsed;
                valUsed = tempVal;
            }

            if (sorted) {
                Collections.sort(availableOptions);
                if (!ordered) Collections.sort(selectedOptions);
            }

            // super runs MultiSelectEditor.modifyScope, which recomputes the selection through the
            // overridden getSelectedValues and may remove options from options_; the variables set
            // below then overwrite its selected options, option list and support_store_unused
            // flag.
            if (!super.modifyScope(scope, store)) return false;

            scope.setVariable(VAR_SETTING_SELECTED_OPTIONS, selectedOptions);
            scope.setVariable(VAR_OPTIONS, availableOptions);
            SimpleProperties.saveString(scope, VAR_VALUE_USED, valUsed.toString());
            SimpleProperties.saveString(scope, VAR_VALUE_UNUSED, valUnused.toString());
            SimpleProperties.saveBoolean(scope, VAR_SUPPORT_STORE_UNUSED, true);
            SimpleProperties.saveString(scope, VAR_STORE_UNUSED_NAME, STORE_UNUSED);
            SimpleProperties.saveBoolean(scope, STORE_UNUSED, storeUnused);
            return true;
        }

        @Override
        protected boolean useDefault(GetProperty store) {
            GetProperty local = store.getLocals();
            if (!local.hasProperty(null) && !local.hasProperty(STORE_UNUSED)) return true;
            return false;
        }
    }
}
