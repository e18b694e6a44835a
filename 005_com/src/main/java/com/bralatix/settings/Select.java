/*
 * Defines a select-style setting whose editor is chosen from its configuration and which feeds
 * option lists, labels and the current value into a template scope. getEditor builds the editor:
 * the configured type picks a single, grouped single or one of two multi-select editors, init
 * reads flags from the setting's configuration, then loadOptions fills the option list from the
 * options property. At render time modifyScope sorts options when enabled, may add a
 * default-indicator entry and an unknown-value entry, and publishes a value-to-label table and any
 * descriptions; process writes the submitted form value back to the store. Options are value/label
 * pairs, and groups nest options and contribute their members to the label table. The multi-select
 * editors build on the single editor's scope and add lists of selected and remaining options.
 */
package com.bralatix.settings;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPropertyAt;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.html.SelectOption;
import com.bralatix.sdk.sdl.tag.html.SelectOptionGroup;
import com.bralatix.sdk.settings.AbstractSettingEditor;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * The editor class is decided from the configuration each time getEditor is called, so a change in
 * configuration changes which editor the next call returns.
 */
public class Select extends Setting {
	/**
	 * The SDL template specification for the selection editor for single-selection fields.
	 */
	public static final String SINGLE_SELECT_DEFAULT_EDITOR_SDL_TEMPLATE_SPEC = "com.bralatix.sdl.admin.settings#singleselect";
	
	/**
	 * Configuration key holding the list of option values; each value may have its own option
	 * namespace with value and label overrides, read in getDefaultOption.
	 */
	public static final String KEY_OPTIONS = "options";
	/**
	 * Configuration key choosing the editor type; only TYPE_MULTI is tested, so any other value,
	 * or an absent one falling back to DEFAULT_TYPE, gives a single-value editor.
	 */
	public static final String KEY_TYPE = "selecttype";
	/**
	 * Read only for single-type selects; when true, option values written between dashes become
	 * nested groups.
	 */
	public static final String KEY_GROUPED = "grouped";
    /**
     * Configuration flag; when true, multi-selects use {@link MultiSelectEditor2},
     * which can store either the selected or the unselected options.
     */
    public static final String KEY_SUPPORT_STORE_AVAILABLE = "support_store_available";
	public static String TYPE_SINGLE = "single";
	public static String TYPE_MULTI = "multi";
	
	/**
	 * Combined with an option's value to form the namespace holding that option's value and label
	 * overrides.
	 */
	public static final String PROP_NAMESPACE_OPTION = "option";
	public static final String OPTION_PROP_NAME_VALUE = "value";
	public static final String OPTION_PROP_NAME_LABEL = "label";
	public static final String OPTION_PROP_NAME_DESCRIPTION = "desc";
	
    /**
     * Used when the configuration has no selecttype entry, so by default a single-select editor is
     * built.
     */
    public static String DEFAULT_TYPE = TYPE_SINGLE;
    
    /**
     * Configuration flag, default true, deciding whether a current value that matches no option is
     * still shown with an unknown-value label.
     */
    protected static final String KEY_FORCE_INCLUDE_UNKNOWN = "forceincludeunknown";
    
    /**
     * Configuration key for the label shown when the default value is blank; init falls back to
     * the localized "None" text.
     */
    protected static final String KEY_BLANK_DEFAULT_VALUE_TEXT = "blank_default_value_text";

	/**
	 * Lets each option add its own entries, so a plain option puts its value and label while a
	 * group adds its members instead of itself.
	 */
	protected static final void addOptionsToTable(
			Iterable<? extends Option> options,
			Map<String, String> optiontable) {
		for(Option option: options){
			option.addToTable(optiontable);
		}
	}

	@Override
    public SettingEditor getEditor(SettingContainer container) {
        return getSelectEditor(container);
    }

    /**
     * init runs first so the editor's flags come from this setting; loadOptions then appends
     * configured options straight to the option list without going through addOption(String,
     * String), so multi editors find them through getOptionSlow rather than the value2option map.
     */
    protected SingleSelectEditor getSelectEditor(SettingContainer container) {
        SingleSelectEditor ret = getSelectEditor(SimpleProperties.loadString(
                getConfiguration(), KEY_TYPE, DEFAULT_TYPE));
        ret.init(this);
        ret.loadOptions(getConfiguration(), KEY_OPTIONS);
        return ret;
    }

	/**
	 * For example selecttype=multi with support_store_available=true gives MultiSelectEditor2,
	 * while no selecttype with grouped=true gives GroupedSingleSelectEditor.
	 */
	protected final SingleSelectEditor getSelectEditor(String type) {
		if(TYPE_MULTI.equals(type)){
		    if (SimpleProperties.loadBoolean(getConfiguration(), KEY_SUPPORT_STORE_AVAILABLE, false)) {
		        return new MultiSelectEditor2();
		    } else {
		        return new MultiSelectEditor();
		    }
		} else {
			if (SimpleProperties.loadBoolean(getConfiguration(), KEY_GROUPED, false)) {
				return new GroupedSingleSelectEditor();
			} else {
				return new SingleSelectEditor();
			}
		}
	}
	
    /**
     * Holds the option list and rendering flags for one setting; modifyScope works on a copy of
     * the list, so the default and unknown entries it adds never enter options_.
     */
    public static class SingleSelectEditor extends AbstractSettingEditor {
		/**
		 * Prefix marking the synthetic default option; process treats any submitted value starting
		 * with it as a request to store null.
		 */
		public static final String VAL_DEFAULT = "def-val-";
		/**
		 * Form and scope property name; read by MultiSelectEditor.process and written into the
		 * scope by its modifyScope.
		 */
		public static final String USE_DEFAULT = "usedefault";
	
		
        /**
         * Scope variable names shared with the template: the ordered option list, the
         * value-to-label map, the description map and the current value's description.
         */
        protected static final String VAR_OPTIONS = "setting.options";
		protected static final String VAR_OPTION_TABLE = "setting.optiontable";
		protected static final String VAR_OPTION_DESCRIPTIONS = "setting.descriptions";
        protected static final String VAR_SETTING_VALUE_DESCRIPTION = "setting.value.description";

        /**
         * Kept in insertion order until sortOptionsIfNecessary sorts it in place.
         */
        protected final List<Option> options_ = new ArrayList<Option>();
		//Should only be created lazily when we actually need them
		protected Map<String, String> descriptions_;
		/**
		 * Taken from the sorted configuration flag in init, default true; alreadySorted records
		 * that options_ has been sorted and is cleared by addOption(String, String).
		 */
		protected boolean sorted = false;
		protected boolean alreadySorted = false;
	    protected boolean forceIncludeUnknownValues = true;
		/**
		 * Set in init; returned by getDefaultValueLabel when the default value is blank and
		 * matches no option.
		 */
		protected String blankValueText = null;
		
		@Override
		public void init(Setting setting) {
			super.init(setting);
			Configuration config = setting.getConfiguration();
			sorted = SimpleProperties.loadBoolean(config, "sorted", true);
			
	        forceIncludeUnknownValues = SimpleProperties.loadBoolean(config,
	                                                                 KEY_FORCE_INCLUDE_UNKNOWN,
	                                                                 true);
	        blankValueText = SimpleProperties.loadString(config, KEY_BLANK_DEFAULT_VALUE_TEXT,
	                                                     i18n.core("None"));
		}
		
		/**
		 * Uses the value as its own label.
		 */
		public SingleSelectEditor addOption(String value){
			return addOption(value, value);
		}
		
		/**
		 * Removes all the options currently defined for this object.
		 */
		public SingleSelectEditor clearOptions(){
			options_.clear();
			if(descriptions_ != null){
				descriptions_.clear();
			}
			return this;
		}
		
		/**
		 * Nothing is added when both arguments are null; a missing one copies the other, e.g.
		 * addOption(null, "Red") adds value and label "Red".
		 */
		public SingleSelectEditor addOption(String value, String label){
			if (value == null) {
			    if (label == null) {
			        return this;
			    } else {
			        value = label;
			    }
			} else if (label == null) {
			    label = value;
			}
			options_.add(new Option(value, label));
			// Clearing the flag lets the next modifyScope sort the list again with the new option
			// in it.
			if (alreadySorted) {
			    alreadySorted = false;
			}
			return this;
		}

		public SingleSelectEditor addOptionWithDescription(String value,
															String label,
															String desc){
			// A null desc adds no description and leaves the description map unallocated.
			addOption(value, label);
			if(desc != null){
				if(descriptions_ == null){
					descriptions_ = new HashMap<String, String>();
				}
				// Descriptions are keyed by value, matching the lookup by the current value.
				descriptions_.put(value != null ? value : label, desc);
			}
			return this;
		}
		
		public SingleSelectEditor loadOptions(GetProperty get, String propertyName) {
	        // An absent property adds nothing; otherwise each listed value is appended after any
	        // options already present, which are never cleared here.
	        if (SimpleProperties.loadString(get, propertyName, null) == null) {
	            return this;
	        }
			addOptions(options_, get, propertyName);
			return this;
		}
		
		/**
		 * Takes the target list as a parameter so GroupedSingleSelectEditor can reuse it to fill a
		 * group's member list instead of options_.
		 */
		protected void addOptions(List<Option> addTo, GetProperty props, String propertyName){
            for (String s : SimpleProperties.loadList(props, propertyName)) {
                addOption(addTo, props, s);
            }
		}
		
		protected void addOption(List<Option> addTo, GetProperty props, String value) {
			addTo.add(getDefaultOption(props, value));
		}
		
		/**
		 * Each value may be overridden from its option namespace; e.g. entry "a" with value
		 * override "x" and label "Apple" yields Option("x", "Apple"), and with no overrides both
		 * are "a". The label falls back to the overridden value, not the raw entry.
		 */
		protected final Option getDefaultOption(GetProperty props, String value){
			GetProperty optionProps = props.getNamespace(SimplePropertyNameMapper.ns(PROP_NAMESPACE_OPTION, value));
			value = SimpleProperties.loadString(optionProps, OPTION_PROP_NAME_VALUE, value);
			String label = SimpleProperties.loadString(optionProps, OPTION_PROP_NAME_LABEL, value);
			return new Option(value, label);
		}
		
		/**
		 * Saves the submitted value to the store under the null key, or clears it
		 * if the submitted value corresponds to the default option.  Does nothing
		 * if no value was submitted.
		 * 
		 * @return true.
		 */
		@Override
		public boolean process(GetProperty form, GetPutProperty store) {
			// The null key reads the form field for the setting itself; a null value means it
			// wasn't submitted, so the store stays unchanged.
			String curvalue = SimpleProperties.loadString(form, null, null);
			if (curvalue == null) {
			    return true;
			}
			
			// A value such as VAL_DEFAULT + "blue" stores null in place of a value, which is how
			// choosing the default option is saved.
			if(curvalue.startsWith(VAL_DEFAULT)){
				curvalue = null;
			}
			SimpleProperties.saveString(store, null, curvalue);
			return true;
		}
	
		@Override
		public String getDefaultValue(GetProperty store) {
			// Falls back to getHardCodedDefault, null in this class, when the inherited lookup
			// yields no default.
			String defVal = super.getDefaultValue(store);
			if (defVal == null) {
				return getHardCodedDefault(store);
			}
			return defVal;
		}
	
		/**
		 * Hook for subclasses; null means there is no built-in default. MultiSelectEditor's
		 * getSelectedValues also uses it when the defaults store has no value.
		 */
		public String getHardCodedDefault(GetProperty store) {
			return null;
		}
	
	    /**
	     * Whether an option representing the default value is added to the
	     * list of options.
	     * 
	     * <p>
	     * Subclasses may override this to control that behavior. 
	     * @return true by default
	     */
	    public boolean getIncludeDefaultOption() {
	        return true;
	    }
	
		/**
		 * Returns the value that should be set as the selected option when rendering
		 * the select.  By default returns the return value of {@link #getCurrentValue(GetProperty)},
		 * but subclasses may override.
		 */
		protected String getSelectedValue(GetProperty store) {
			return getCurrentValue(store);
		}
	
		@Override
		public boolean modifyScope(Scope scope, GetProperty store) {
			// Returns false with none of this editor's variables set when the inherited check
			// fails.
			if(!super.modifyScope(scope, store)){
	            return false;
	        }
			
			sortOptionsIfNecessary();
	
			String defValue = getDefaultValue(store);
			String defLabel = getDefaultValueLabel(defValue);
			// Works on a copy, so entries added below exist only for this rendering.
			List<Option> options = new ArrayList<Option>(options_);
			
			Map<String, String> optiontable = new HashMap<String, String>();
			addOptionsToTable(options, optiontable);
			
			// The default entry is offered only when a label exists and both getUseDefault and
			// getIncludeDefaultOption allow it; e.g. default "blue" labelled "Blue" puts
			// VAL_DEFAULT + "blue" first, labelled with the localized indicator followed by "
			// (Blue)".
			if(defLabel != null){
				if(getUseDefault() && getIncludeDefaultOption()){
					Option cur = new Option(VAL_DEFAULT + defValue,
		        					    	i18n.core("default_selection_indicator") + " (" + defLabel + ")");
	                options.addFirst(cur);
					optiontable.put(cur.value, cur.label);
				}
			}
	
			
			// With no selected value, the selection becomes the prefixed default marker, or the
			// bare default value when getUseDefault is false.
			String curval = getSelectedValue(store);
			if(curval == null){
				if(this.getUseDefault()){
					curval = VAL_DEFAULT + defValue;
				} else {
					curval = defValue;
				}
                // Reachable only when getUseDefault is false and there is no default value, since
                // the prefixed form is never null.
                if (curval == null) {
                    curval = "";
                }
				//Ensure that the default's description is in the descriptions table.
				if(descriptions_ != null){
					// Copies the default's description under the key that will be selected, so the
					// description lookup at the end finds it for the prefixed marker.
					String defDesc = descriptions_.get(defValue);
					if(defDesc != null){
						descriptions_.put(curval, defDesc);
					}
				}
			} else {
			    // Only a non-null current value can be unknown; one that matches no option is
			    // placed first with an unknown-value label so the template can still show it as
			    // selected.
			    if (includeUnknownValueOptionForUnknownCurrentValue()) {
		            //If our current value is unrecognized, add it to the
		            //options list with an unknown-value label
		            String curValLabel = optiontable.get(curval);
		            if (curValLabel == null) {
		                // A current value equal to the default is matched through the prefixed
		                // default entry added above, so no unknown entry is added for it when that
		                // entry exists.
		                if (curval.equals(defValue)) {
		                	curValLabel = optiontable.get(VAL_DEFAULT + defValue);
		                }
		                if (curValLabel == null) {
		                	curValLabel = getUnknownValueLabel(scope, curval);
		                	optiontable.put(curval, curValLabel);
		                	options.addFirst(new Option(curval, curValLabel));
		                }
		            }
			    }
			}
			scope.setVariable(VAR_OPTION_TABLE, optiontable);
			scope.setVariable(VAR_OPTIONS, options);
			// setting.value is what the template compares option values against; it may be the
			// prefixed default marker.
			scope.setVariable("setting.value", curval);
	
			// Description variables are set only when at least one description was added, so
			// templates must allow them to be missing.
			if(descriptions_ != null){
				scope.setVariable(VAR_OPTION_DESCRIPTIONS, descriptions_);
				String desc = descriptions_.get(curval);
				scope.setVariable(VAR_SETTING_VALUE_DESCRIPTION,
								  desc != null? desc : "");
			}
			
			return true;
		}


		protected final void sortOptionsIfNecessary() {
			// Sorts options_ in place with Option.compareTo, by label then value, ignoring case.
			if(sorted && !alreadySorted){
				alreadySorted = true;
				Collections.sort(options_);
			}
		}

		/**
	     * Returns the label of the option associated with defValue. If no such
	     * option is located, returns the blank value text for a blank defValue
	     * and the defValue itself otherwise.
	     */
	    protected String getDefaultValueLabel(String defValue) {
	            // Groups are skipped, so a default is matched only against top-level plain
	            // options; e.g. a blank default with no matching option yields blankValueText,
	            // while "teal" with no match yields "teal".
	            for(Option cur: options_){
	                if(cur instanceof SelectOptionGroup){
	                	continue;
	                }
	                if(Objects.equals(cur.getValue(), defValue)){
	                    return cur.getLabel();
	                }
	            }
	            if (StringUtils.isBlank(defValue)) {
	                return this.blankValueText;
	            } else {
	                return defValue;
	            }
	    }
	
	    /**
	     * In situations where we don't recognize the actual value of the setting, add
	     * an option for it.
	     * <p>
	     * Subclasses may override this.  By default returns the configured
	     * force-include-unknown flag.
	     */
	    protected boolean includeUnknownValueOptionForUnknownCurrentValue() {
	    	return this.forceIncludeUnknownValues;
	    }

	    /**
	     * Returns the label used for an option when it includes an
	     * unknown current value.  
	     */
	    protected String getUnknownValueLabel(Scope scope, String value) {
	    	// E.g. value "teal" gives the localized Unknown_Value text followed by " (teal)".
	    	return i18n.core("Unknown_Value") + " (" + value + ")";
	    }
	}
	


	/**
	 * Treats an option whose resolved value is wrapped in dashes as a reference to a group defined
	 * in its own namespace.
	 */
	public static class GroupedSingleSelectEditor extends SingleSelectEditor {
		@Override
		protected void addOption(List<Option> addTo, GetProperty props,	String value) {
			Option opt = getDefaultOption(props, value);
			value = opt.getValue();
			// Checks the resolved value, so the dash marker may come from a value override; e.g.
			// "-fruit-" loads group "fruit".
			if(value.startsWith("-") && value.endsWith("-")){
				opt = addOptionsForGroup(props,
										 value.substring(1, value.length() - 1));
			}
			addTo.add(opt);
		}

		/**
		 * Creates a group from the information at the property scope for the group specified
		 * by the provided value.
		 */
		protected Option addOptionsForGroup(GetProperty props, String value) {
			// Members are read through addOptions and this class's addOption, so member values
			// wrapped in dashes form nested groups; the group label falls back to the name without
			// dashes.
			GetProperty groupNs = props.getNamespace(SimplePropertyNameMapper.ns("group", value));
			List<Option> groupOptions = new ArrayList<Option>();
			addOptions(groupOptions, groupNs, "options");
			return new OptionGroup(value,
								   SimpleProperties.loadString(groupNs, OPTION_PROP_NAME_LABEL, value),
								   groupOptions);
		}
	}
	
	/**
	 * Multi-value editor storing the whole selection as one list-valued string under the null key.
	 */
	public static class MultiSelectEditor extends SingleSelectEditor {
        protected static final String VAR_SETTING_SELECTED_OPTIONS = "setting.selectedoptions";
        protected static final String VAR_SETTING_ALL_OPTIONS = "setting.alloptions";
        protected static final String VAR_SUPPORT_STORE_UNUSED = "support_store_unused";

		/**
		 * When true and sorting is on, selected options keep their stored order instead of being
		 * sorted.
		 */
		protected boolean ordered = false;
		/**
		 * Default true; when set, modifyScope removes each selected option from options_ itself,
		 * not from a copy.
		 */
		protected boolean exclusive = false;
		/**
		 * Created in init and filled only by addOption(String, String), keyed by option value.
		 */
		protected Map<String, Option> value2option = null;
		/**
		 * Read from require_selection; when true, process rejects a blank submission.
		 */
		protected boolean requiresAtLeastOneSelection = false;
		
		@Override
		public void init(Setting setting) {
			super.init(setting);
			Configuration config = setting.getConfiguration();
			ordered = SimpleProperties.loadBoolean(config, "ordered", false);
			exclusive = SimpleProperties.loadBoolean(config, "exclusive", true);
			value2option = new HashMap<String, Option>();
			requiresAtLeastOneSelection = SimpleProperties.loadBoolean(config, "require_selection", false);
		}
		
		@Override
		public boolean process(GetProperty form, GetPutProperty store) {
		    String curvalue = SimpleProperties.loadString(form, null, null);
		    // Stores null when nothing was submitted or the form asks for the default.
		    if ((curvalue == null)
		        || SimpleProperties.loadBoolean(form, USE_DEFAULT, false)) {
		        
		        //If we're using the default or the current value isn't set
	            SimpleProperties.saveString(store, null, null);
		    } else {
	            // The raw value is saved before the required-selection check, so a blank value is
	            // stored even when false is returned with the error message set.
	            SimpleProperties.saveString(store, null, curvalue);
	            
	            if (requiresAtLeastOneSelection && curvalue.isBlank()) {
	            	mainErrorMessage = i18n.core("groupselect_error_message_requires_at_least_one_selected_option");
	            	return false;
	            }
		    }
		    return true;		    
		}
		
		@Override
		public SingleSelectEditor addOption(String value, String label){
			// Records the just-added option for fast lookup; the null test mirrors the parent,
			// which adds nothing when both arguments are null.
			super.addOption(value, label);
			if(value != null || label != null){
				Option o = options_.getLast();
				value2option.put(o.value, o);
			}
			return this;
		}
		
		@Override
		public SingleSelectEditor clearOptions(){
			super.clearOptions();
			if(value2option != null){
				value2option.clear(); //Theoretically shouldn't be null
			}
			return this;
		}
		
		/**
		 * Looks an option up in the option table and returns it.
		 */
		public Option getOption(String value){
			// Misses, including options loaded from configuration, fall through to the linear
			// scan.
			Option o = value2option.get(value);
			if(o != null){
				return o;
			} else {
				return getOptionSlow(value);
			}
		}
		
		/**
		 * Looks up an option using the slow path.  
		 * 
		 * <p>
		 * Please do not make use of this method.  
		 * Instead, use {@link #getOption(String)}.
		 * </p>
		 * @param value The value of the option to retrieve.
		 * @return The Option with the appropriate value, if found, or null otherwise.
		 */
		@Deprecated
		protected Option getOptionSlow(String value){
			if(value == null){ 
				return null;
			} else {
				for(Option cur: options_){
					// Exact, case-sensitive match on the value, unlike Option.equals.
					if(value.equals(cur.value)){
						return cur;
					}
				}
			}
			return null;
		}

		@Override
	    public boolean getIncludeDefaultOption() {
	        // The default-indicator entry is never offered in multi selects.
	        return false;
	    }
		
		protected List<String> getSelectedValues(GetProperty store) {
			ArrayList<String> selectedValues = new ArrayList<String>();
			GetProperty defStore = store.getDefaults();
			// Uses the defaults store only when this store has no value and a defaults store
			// exists; the default string, or getHardCodedDefault if unset, is split into the list
			// by stringToList.
			if (!store.hasProperty(null) && defStore != null) {
				String defVal = SimpleProperties.loadString(defStore, null, getHardCodedDefault(defStore));
				if (defVal != null) {
					NativeTypeConversion.stringToList(defVal,
													  selectedValues);
				}
 			} else {
 			    SimpleProperties.loadList(store, null, selectedValues, 1);
 			}
			return selectedValues;
		}

		@Override
		public boolean modifyScope(Scope scope, GetProperty store) {
			// Runs before super.modifyScope so the parent sees options_ with the selected options
			// already removed when exclusive is set; allOptions keeps the full set taken before
			// any removal.
			List<String> selectedValues = getSelectedValues(store);
			List<Option> selectedOptions = new ArrayList<Option>();
			
			Iterator<String> i = selectedValues.iterator();
			List<Option> allOptions = new ArrayList<Option>(options_);
			while(i.hasNext()) {
				String val = i.next();
				Option opt = getOption(val);
	            if(opt == null){
					// Unknown values are dropped when the force-include flag is off, otherwise
					// shown with the unknown-value label.
					if(!forceIncludeUnknownValues) continue;
					opt = new Option(val, getUnknownValueLabel(scope, val));
				}
				selectedOptions.add(opt);
	            if(exclusive){
	                // Removal relies on Option.equals, so an option whose label and value match
	                // ignoring case is removed.
	                options_.remove(opt);
	            }
			}

			// options_ and the allOptions copy are sorted separately; selected options stay in
			// stored order when ordered is set.
			sortOptionsIfNecessary();
			if(sorted){
				Collections.sort(allOptions);
				if(!ordered){
					Collections.sort(selectedOptions);
	            }
			}
			// The parent adds no unknown or default entries here, because both of its hooks return
			// false in this class.
			if(!super.modifyScope(scope, store)){
			    return false;
			}

			if (getUseDefault()) {
			    // Tells the template whether the local store is empty, using useDefault(store)
			    // rather than getUseDefault.
			    SimpleProperties.saveBoolean(scope, USE_DEFAULT, useDefault(store));
			}
			scope.setVariable(VAR_SETTING_SELECTED_OPTIONS, selectedOptions);
			scope.setVariable(VAR_SETTING_ALL_OPTIONS, allOptions);
			// Marks in the scope that storing unselected options is unavailable;
			// MultiSelectEditor2 sets it to true.
			SimpleProperties.saveBoolean(scope, VAR_SUPPORT_STORE_UNUSED, false);
			return true;
		}
		
		@Override
		protected boolean includeUnknownValueOptionForUnknownCurrentValue() {
			return false;
		}
		
        /**
         * Returns true unless the local store has a value.  This is used instead of getUseDefault().
         */
        protected boolean useDefault(GetProperty store) {
            // Checks only the local layer, so a value inherited from defaults still counts as
            // using the default.
            if (store.getLocals().hasProperty(null)) {
                return false;
            } else {
                return true;
            }
        }
	}
	
	/**
	 * Multi-select that can store either the chosen options or the remaining ones, with a
	 * store_unused flag recording which was stored.
	 */
	public static class MultiSelectEditor2 extends MultiSelectEditor {
	    public static final String DEFAULT_STORE_UNUSED = "default_store_unused";
	    public static final String STORE_UNUSED = "store_unused";

        private static final String VAR_VALUE_USED = "setting_value_used";
        private static final String VAR_VALUE_UNUSED = "setting_value_unused";
        private static final String VAR_STORE_UNUSED_NAME = "store_unused_name";
        
	    /**
	     * Used as the store_unused value when neither the form nor the store gives one.
	     */
	    protected boolean defaultStoreUnused;

        @Override
        public void init(Setting setting) {
            super.init(setting);
            Configuration config = setting.getConfiguration();
            defaultStoreUnused = SimpleProperties.loadBoolean(config, DEFAULT_STORE_UNUSED, false);
        }

	    @Override
	    public boolean process(GetProperty form, GetPutProperty store) {
	        // The form carries both lists, the chosen values under the null key and the others
	        // under unused; if neither list nor the default flag was sent, the store is left
	        // unchanged.
	        String unused = SimpleProperties.loadString(form, "unused", null);
	        String used = SimpleProperties.loadString(form, null, null);
	        String useDefaultStr = SimpleProperties.loadString(form,
	                                                           USE_DEFAULT,
	                                                           null);
	        if ((unused == null) && (used == null) && (useDefaultStr == null)) {
	            return true;
	        }
	        
	        // Choosing the default clears both the list and the flag, so useDefault later sees an
	        // empty local store.
	        if (NativeTypeConversion.stringToBoolean(useDefaultStr, false)) {
	            SimpleProperties.saveString(store, null, null);
	            SimpleProperties.saveString(store, STORE_UNUSED, null);
	        } else {
                // Saves whichever list the flag picks, e.g. storeUnused true with used "a" and
                // unused "b,c" stores "b,c"; the flag itself is written only when the form sent
                // it.
                boolean storeUnused = SimpleProperties.loadBoolean(form, STORE_UNUSED, defaultStoreUnused);
                SimpleProperties.saveString(store, null, storeUnused? unused: used);
                if (SimpleProperties.loadString(form, STORE_UNUSED, null) != null) {
                    SimpleProperties.saveBoolean(store, STORE_UNUSED, storeUnused);
                }
	        }
	        
	        return true;
	    }
	    
	    @Override
	    protected List<String> getSelectedValues(GetProperty store) {
	        // Unlike the parent, the default is chosen through useDefault, and stored values are
	        // read only from the local layer.
	        List<String> selectedValues = new ArrayList<String>();
	        if (this.useDefault(store)) {
	            GetProperty defStore = store.getDefaults();
	            String defVal = SimpleProperties.loadString(defStore, 
	                                                        null, 
	                                                        getHardCodedDefault(defStore));
	            if (defVal != null) {
	                NativeTypeConversion.stringToList(defVal, selectedValues);
	            }
	        } else {
                SimpleProperties.loadList(store.getLocals(), null, selectedValues, 1);
	        }
	        return selectedValues;
	    }
	    
	    /**
	     * Loads the 'store unused' flag from the provided store, falling back
	     * to the configured default.
	     */
	    protected boolean getStoreUnused(GetProperty store) {
	    	return SimpleProperties.loadBoolean(store, 
	                                            STORE_UNUSED, 
	                                            this.defaultStoreUnused);
	    }
	    
	    @Override
	    public boolean modifyScope(Scope scope, GetProperty store) {
	        // The stored values are the unselected ones when storeUnused is set, so the lists and
	        // joined strings built below are swapped afterwards.
	        List<String> selectedValues = getSelectedValues(store);
	        boolean storeUnused = getStoreUnused(store);
	        
	        List<Option> selectedOptions = new ArrayList<Option>();
	        List<Option> availableOptions = new ArrayList<Option>(options_);
	        
	        Iterator<String> i = selectedValues.iterator();
	        StringBuilder valUsed = new StringBuilder();
	        StringBuilder valUnused = new StringBuilder();
	        
	        while(i.hasNext()) {
	            String val = i.next();
	            Option opt = getOption(val);
	            if (opt == null) {
	                if(!forceIncludeUnknownValues){
	                	continue;
	                }
                    // Unknown values here use the raw value as label, not the unknown-value label.
                    opt = new Option(val, val);
	            }
	            if (valUsed.length() > 0) {
	                valUsed.append(',');
	            }
	            valUsed.append(val);
	            selectedOptions.add(opt);
                availableOptions.remove(opt);
	        }

            // Comma-joins the remaining option values; e.g. options a, b, c with stored "b" give
            // valUsed "b" and valUnused "a,c".
            Iterator<Option> o = availableOptions.iterator();
            if (o.hasNext()) {
                valUnused.append(o.next().getValue());
                while (o.hasNext()) {
                    valUnused.append(',');
                    valUnused.append(o.next().getValue());
                }
            }

            // After the swap selectedOptions holds the chosen options whichever list was stored;
            // e.g. with storeUnused and stored "b", selected becomes a and c and valUsed "a,c".
            if (storeUnused) {
                List<Option> tempOptions = availableOptions;
                availableOptions = selectedOptions;
                selectedOptions = tempOptions;
                StringBuilder tempVal = valUnused;
                valUnused = valUsed;
                valUsed = tempVal;
            }

	        if(sorted){
	            Collections.sort(availableOptions);
    	        if (!ordered) {
    	            Collections.sort(selectedOptions);
    	        }
	        }
	        
	        // MultiSelectEditor.modifyScope repeats the lookup through this class's
	        // getSelectedValues, may remove selected values from options_ when exclusive, and sets
	        // its own variables; the lines below then overwrite setting.selectedoptions,
	        // setting.options and support_store_unused with this class's values.
	        if (!super.modifyScope(scope, store)) {
	            return false;
	        }
	        scope.setVariable(VAR_SETTING_SELECTED_OPTIONS, selectedOptions);
	        scope.setVariable(VAR_OPTIONS, availableOptions);

            SimpleProperties.saveString(scope, VAR_VALUE_USED, valUsed.toString());
            SimpleProperties.saveString(scope, VAR_VALUE_UNUSED, valUnused.toString());
            
            SimpleProperties.saveBoolean(scope,  VAR_SUPPORT_STORE_UNUSED, true);
            SimpleProperties.saveString(scope,  VAR_STORE_UNUSED_NAME, STORE_UNUSED);
            
	        // Published under the same name the form posts back, which VAR_STORE_UNUSED_NAME also
	        // gives the template.
	        SimpleProperties.saveBoolean(scope, STORE_UNUSED, storeUnused);
	        
	        return true;
	    }
	    
	    @Override
	    protected boolean useDefault(GetProperty store) {
	        GetProperty local = store.getLocals();
	        // Either key in the local layer counts as a local choice, so a stored flag alone also
	        // stops the default being used.
	        if (!local.hasProperty(null) && !local.hasProperty(STORE_UNUSED)) {
	            return true;
	        } else {
	            return false;
	        }
	    }
	}
	
	/**
	 * Value/label pair that templates read by position: 0 the value, 1 the label, 2 whether it is
	 * a group, which OptionGroup answers true.
	 */
	public static class Option implements GetPropertyAt, SelectOption, Comparable<Option> {
	
		/**
		 * Null Option references sort first; labels compare ignoring case and values break ties.
		 */
		public static final Comparator<Option> LABEL_CASE_INSENSITIVE_ORDER = 
				Comparator.nullsFirst(Comparator.comparing(Option::getLabel,
														   String.CASE_INSENSITIVE_ORDER));
		public static final Comparator<Option> VALUE_CASE_INSENSITIVE_ORDER = 
				Comparator.nullsFirst(Comparator.comparing(Option::getValue,
														   String.CASE_INSENSITIVE_ORDER));
		public static final Comparator<Option> DEFAULT_COMPARATOR = LABEL_CASE_INSENSITIVE_ORDER.thenComparing(VALUE_CASE_INSENSITIVE_ORDER);
		
		/**
		 * Public and read directly by the editors, e.g. as cur.value in getOptionSlow.
		 */
		public String value;
		public String label;
		
		/**
		 * If we only specify one value, it is both the value 
		 * and label.
		 * @param label
		 */
		public Option(String label){
			this(label, label);
		}
		
		public Option(String value, String label){
			this.label = label;
			this.value = value;
		}
		
		@Override
		public String getValue(){
			return this.value;
		}
		
		@Override
		public String getLabel(){
			return this.label;
		}
		
		@Override
		public Object getPropertyAt(int i) {
            // Index 2 is always false for a plain option; any other unlisted index yields null.
            switch (i) {
                case 0: {
                    return this.value;
                }
                case 1: {
                    return this.label;
                }
                case 2:
                    return false;
                default: {
                    return null;
                }
            }
		}
	
		@Override
		public final Set<Integer> getPropertyNumbers(){
			// The indexes answered by getPropertyAt; final, so subclasses report this same set.
			return ImmutableSet.of(0, 1, 2);
		}
	
		@Override
		/**
		 * Note: This is not a strict equality check.  
		 * It simply determines whether an object is a SelectOption, and
		 * then checks for this option's Value and Label as returned by the interface.
		 */
		public boolean equals(Object other){
			// Accepts any SelectOption, not just Option, and compares label and value ignoring
			// case, with two nulls counting as equal.
			if(other instanceof SelectOption otherOption){
				return StringUtils.equalsIgnoreCase(this.getLabel(), 
													otherOption.getLabel())
						&& StringUtils.equalsIgnoreCase(this.getValue(),
														otherOption.getValue());
			}
			return false;
		}
		
		@Override
		public int hashCode(){
			return Objects.hash(this.getLabel(), this.getValue());
		}
		
		@Override
		public int compareTo(Option other){
			// Orders by label then value, ignoring case, as used by Collections.sort in the
			// editors.
			return DEFAULT_COMPARATOR.compare(this, other);
		}
		
		@Override
		public String toString(){
			// E.g. Option("b", "Blue") prints "Blue (b)", while a value equal to its label prints
			// just the label.
			StringBuilder ret = new StringBuilder();
			ret.append(label);
			if(!Objects.equals(this.value, this.label)){
				ret.append(" (");
				ret.append(this.value);
				ret.append(")");
			}
			return ret.toString();
		}
		
		/**
		 * Adds this option to the lookup table, which can be used
		 * to retrieve the label for the option based on its value.
		 * Subclasses can extend this behavior. 
		 * @param table
		 */
		public void addToTable(Map<String, String> table){
			// A later option with the same value replaces an earlier label in the table.
			table.put(this.getValue(), this.getLabel());
		}
	}
	
	/**
	 * Option carrying member options; the template sees true at index 2 and the member list at
	 * index 3.
	 */
	public static class OptionGroup extends Option implements SelectOptionGroup {
	
		private final List<Option> options; 
		
		public OptionGroup(String value, String label, List<Option> options){
			super(value, label);
			// The list is kept as passed in; getOptions hands out a fresh copy on each call.
			this.options = options;
		}
		
		@Override
		public Object getPropertyAt(int i) {
			Object o;
			switch(i){
			case 2: {
				o = true; break;
			}
			case 3: {
				o = this.getOptions(); break;
			}
			default: {
				o = super.getPropertyAt(i); break;
			}
			
			}
			return o;
		}
	
		@Override
		public List<Option> getOptions() {
			return new ArrayList<>(this.options);
		}
	
		@Override
		public int hashCode() {
			// Combines the label/value hash with the member list so groups with different members
			// usually hash apart.
			return ObjectsUtil.getCombinedHash(super.hashCode(), 
											   this.options);
		}
	
		@Override
		public boolean equals(Object other) {
			// Both sides must be groups, with matching label and value and equal member lists,
			// compared element by element with Option.equals.
			if(other instanceof SelectOptionGroup otherGroup){
				return super.equals(other)
						&& Objects.equals(this.getOptions(), otherGroup.getOptions());
			}
			return false;
		}
		
		@Override
		public String toString(){
			// E.g. a group with value "fruit", label "Fruit" and members Apple and Pear prints
			// "Fruit (fruit): [Apple, Pear]".
			StringBuilder ret = new StringBuilder();
			ret.append(label);
			if(!Objects.equals(this.value, this.label)){
				ret.append(" (");
				ret.append(this.value);
				ret.append(")");
			}
			ret.append(": [");
			Iterator<Option> iter = this.options.iterator();
			if(iter.hasNext()){
				ret.append(iter.next());
				while(iter.hasNext()){
					ret.append(", ");
					ret.append(iter.next());
				}
			}
			ret.append("]");
			return ret.toString();
		}
		
		/**
		 * Adds this group to the options table by adding all of the options.
		 * @param table
		 */
		@Override
		public void addToTable(Map<String, String> table){
			// Adds the members, not the group, so the group's own value never appears in the
			// value-to-label table; nested groups recurse through their own addToTable.
			addOptionsToTable(this.getOptions(), table);
		}
		
	}
	
}
