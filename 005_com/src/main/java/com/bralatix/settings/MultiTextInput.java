package com.bralatix.settings;

import com.bralatix.sdk.Configuration;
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

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

/** 
 * A generic input allowing a user to enter multiple independent values.
 * 
 * <h4>Form properties</h4>
 * <dl>
 * <dt>[property_name]</dt>
 * <dd>Each item listed in {@link MultiTextInput.Editor#PROP_NAME_NAMES} encodes a single value entered by the user.  Note that these property names form a dotted hierarchy.</dd>
 * </dl>
 * 
 * <h4>Fields</h4>
 * @property names {@link MultiTextInput.Editor#PROP_NAME_NAMES}
 * @property requireNonEmpty A map object with input names joined with whether each input 
 * requires a value. See {@link MultiTextInput.Editor#PROP_NAME_NON_EMPTY}.
 * @property displayNames A map object with input names joined with their user readable names. 
 * See {@link MultiTextInput.Editor#PROP_NAME_DISPLAY_NAME}.
 */
public class MultiTextInput extends Setting {
	
	@Override
	public SettingEditor getEditor(SettingContainer container) {
		Editor ret = new Editor();
		ret.init(this);
		return ret;
	}

	/**
	 * The editor for {@link MultiTextInput}.  The following configuration is supported for inputs: 
	 * <dl>
	 * <dt>[input_name]</dt>
	 * <dd>Each entry in {@link Editor#names} gives the name of an input.  The input value will have the same name in the resulting
	 * form data.  Note that input_names can be dotted for clustering as per {@link SimplePropertyNameMapper#ns(String, String)}.</dd>
	 * 
	 * <dt>[input_name].[non_empty]</dt>
	 * <dd>Add this to any input to force it to contain some user input</dd>
	 * 
	 * <dt>[input_name].[display_name]</dt>
     * <dd>Add this to make the label for the input more user friendly</dd>
     * 
     * <dt>[input_name].[error_message]</dt>
     * <dd>Add this to customize the error message used for each input if it is required</dd>
	 *</dl>
	 */
	public static class Editor extends AbstractSettingEditor {
		
		/**
		 * Setting config property for the list of input names.
		 */
		public static final String PROP_NAME_NAMES = "names";
		
		/** 
		 * Setting config property for a property name only required to define if an input value is required to be non empty.
		 */
		public static final String PROP_NAME_NON_EMPTY = "non_empty";

		/**
		 * Setting config property for a property name only required to define an alternate display name to the input name 
		 * to be used in error messages
		 */
		public static final String PROP_NAME_DISPLAY_NAME = "display_name";

		/**
		 * Setting config property for a property name only required to define a custom error message if an input is required.
		 * The error message should be a {@link MessageFormat} with one parameter slot ({0}) which will be set to the input's display name. 
		 */
		public static final String PROP_NAME_ERROR_MESSAGE = "error_message";

		/**
		 * A generic error message format to use if none provided
		 */
		public static final MessageFormat GENERIC_ERROR_FORMAT = new MessageFormat("A value is required for ''{0}''.");
		
		/**
		 * The list of variable names for the various inputs
		 */
		protected ArrayList<String> names;
		
		/**
		 * The mapping of property names to display names
		 */
		protected HashMap<String, String> displayNames;
		
		/**
		 * The mapping of property names to required flags 
		 */
		protected HashMap<String, Boolean> requireNonEmpty;
		
		/**
		 * The mapping of property names to error messages
		 */
		protected HashMap<String, String> errorMessages;
		
		/**
		 * The mapping of property names to error message formatters
		 */
		protected HashMap<String, MessageFormat> errorMessageFormats;
		
		@Override
		public void init(Setting setting) {
			super.init(setting);
			final Configuration config = setting.getConfiguration();
			
			// load the list of names
			names = new ArrayList<>();
			// Each configured name becomes an input and a form key; the list order is kept, and
			// the first name acts as the presence marker in process.
			SimpleProperties.loadList(config, PROP_NAME_NAMES, names, 1);
			
			// load the settings for each property
			requireNonEmpty = new HashMap<>(names.size());
			displayNames = new HashMap<>();
			errorMessages = new HashMap<>();
			errorMessageFormats = new HashMap<>();
			for (String name : names) {
				
				// required or not
				requireNonEmpty.put(name, SimpleProperties.loadBoolean(config, SimplePropertyNameMapper.ns(name, PROP_NAME_NON_EMPTY), false));
				
				// custom error messages
				final String errorFormat = SimpleProperties.loadString(config, SimplePropertyNameMapper.ns(name, PROP_NAME_ERROR_MESSAGE), null);
				// The message format is compiled once here, so a malformed pattern fails during
				// init instead of on submit.
				if (errorFormat != null)
					errorMessageFormats.put(name, new MessageFormat(errorFormat));
				
				// custom display names
				displayNames.put(name, SimpleProperties.loadString(config, SimplePropertyNameMapper.ns(name, PROP_NAME_DISPLAY_NAME), name));
			}
		}
		
		@Override
		public boolean process(GetProperty form, GetPutProperty store) {
			// Errors from an earlier submit are cleared so the scope only shows this request's
			// problems.
			errorMessages.clear();
			
			// some error checking to make sure we got all the fields if we have a non empty entry
			if (names.isEmpty())
				return true;
			// If the first input is absent, the form is taken as not submitted for this setting
			// and nothing is stored.
			String entry = SimpleProperties.loadString(form, names.getFirst(), null);
			if (entry == null)
				return true;
			
			// go through each name and store the value, calculating input errors
			boolean ret = true;
			for (String name : names) {
				final String value = SimpleProperties.loadString(form, name);
				
				// Check for non empty required values
				if (requireNonEmpty.get(name) && StringUtils.isBlank(value)) {
					errorMessages.put(name, getErrorMessage(name));
					if (ret) {
						// The main message is set only on the first failure; every missing input
						// still gets its own entry in errorMessages.
						mainErrorMessage = "At least one required value was missing.";
						ret = false;
					}
				}
				
				// Save the value
				SimpleProperties.saveString(store, name, value);
    		}
			
			return ret;
		}
		
		/**
		 * Gets the error message for the given entry, which may be custom
		 * @param forPropName the entry name
		 * @return the error message
		 */
		protected String getErrorMessage(String forPropName) {
			MessageFormat errorFormat = errorMessageFormats.get(forPropName);
			if (errorFormat == null)
				errorFormat = GENERIC_ERROR_FORMAT;
			// The display name fills slot {0}, giving for example "A value is required for
			// 'Email'.".
			return errorFormat.format(new String[]{displayNames.get(forPropName)});
		}
		
		/**
		 * Checks for whether the field(s) should be in read-only mode
		 * @param scope the scope
		 * @return true if read only, false if editable
		 */
		public boolean isReadOnly(Scope scope) {
			final Object v = scope.getVariable("editable");
			// A missing "editable" variable defaults to editable, so only an explicit false-like
			// value makes the fields read-only.
			return !NativeTypeConversion.stringToBoolean(v != null ? v.toString() : null, true);
		}
		
		/** 
		 * Populates the scope with the following:
		 * <ul>
		 * <li>${name} where name is each of the names defined in {@link #PROP_NAME_NAMES}, a string with existing setting value</li>
	     * <li>${names} an arraylist of the names defined in {@link #PROP_NAME_NAMES}</li>
		 * <li>${required} a map keyed by the entry name, a boolean value indicating if an entry needs a non empty value or not</li>
		 * <li>${errorMessages} a map that contains error message strings based on the entry and its required state, keyed by the entry name</li> 
		 * <li>${displayNames} a map of display names, keyed by the entry name</li>
		 * </ul>
		 * 
		 * @param scope the scope to populate
		 * @param store the property store
		 * @return true to continue processing.
		 */
        @Override
        public boolean modifyScope(Scope scope, GetProperty store) {
			if (!super.modifyScope(scope, store))
				return false;
			
			// need the names, required settings, and error messages
			scope.setVariable("names", names);
			scope.setVariable("required", requireNonEmpty);
			scope.setVariable("errorMessages", errorMessages);
			scope.setVariable("displayNames", displayNames);
			
			// create a variable for each of the stored values
			for (String name : names)
				SimpleProperties.saveString(scope, name, SimpleProperties.loadString(store, name, ""));
			
			return true;
		}
	}
	
}
