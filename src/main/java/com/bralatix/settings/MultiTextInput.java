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

public class MultiTextInput extends Setting
	{
	/**
	 * Editor for several named text inputs. Takes the values and passes them through,
	 * checking required ones are not blank.
	 */
	public static class Editor extends AbstractSettingEditor
		{
		/** 
		 * Property name: Names of the fields. All become processed.
		 */
		public static final String PROP_NAME_NAMES = "names";
		/**
		 * Property name: Whether required. Required settings must be non-empty and otherwise give an error.
		 * The property name is relative to the field's namespace.
		 */
		public static final String PROP_NAME_NON_EMPTY = "non_empty";
		/**
		 * Property name: Custom display name. Otherwise, the field name is used.
		 */
		public static final String PROP_NAME_DISPLAY_NAME = "display_name";
		/** 
		 * Property name: Error message for missing value. May have a {0} substitution variable for the display name. 
		 */
		public static final String PROP_NAME_ERROR_MESSAGE = "error_message";
		/** Generic error string format. */
		public static final MessageFormat GENERIC_ERROR_FORMAT = new MessageFormat("A value is required for ''{0}''.");
		
		/** Field names. */
		protected ArrayList<String> names;
		/** What to show to the user per setting. */
		protected HashMap<String, String> displayNames;
		/** Whether or not it requires a non-blank entry. */
		protected HashMap<String, Boolean> requireNonEmpty;
		/** Current error messages. */
		protected HashMap<String, String> errorMessages;
		/** Error message formats. */
		protected HashMap<String, MessageFormat> errorMessageFormats;
		
		/**
		 * Creation, as usual
		 * @param container setting container
		 * @param setting setting
		 */
		public Editor(SettingContainer container, Setting setting)
			{
			super(container, setting);
			
			final Configuration config = setting.getConfiguration();
			names = new ArrayList<String>();
			// Field order is kept; the first name also acts as the submitted marker in process.
			SimpleProperties.loadList(config, PROP_NAME_NAMES, names, 1);
			requireNonEmpty = new HashMap<String, Boolean>(names.size());
			displayNames = new HashMap<String, String>();
			errorMessages = new HashMap<String, String>();
			errorMessageFormats = new HashMap<String, MessageFormat>();
			for (String name : names)
				{
				// Per-field properties are namespaced under the field name, e.g. a field "host"
				// reads its required flag from host's non_empty entry.
				requireNonEmpty.put(name, SimpleProperties.loadBoolean(config, SimplePropertyNameMapper.ns(name, PROP_NAME_NON_EMPTY), false));
				final String errorFormat = SimpleProperties.loadString(config, SimplePropertyNameMapper.ns(name, PROP_NAME_ERROR_MESSAGE), null);
				if (errorFormat != null)
					errorMessageFormats.put(name, new MessageFormat(errorFormat));
				displayNames.put(name, SimpleProperties.loadString(config, SimplePropertyNameMapper.ns(name, PROP_NAME_DISPLAY_NAME), name));
				}
			}

		/* (non-Javadoc)
		 * @see com.bralatix.sdk.settings.AbstractSettingEditor#process(com.bralatix.sdk.props.GetProperty, com.bralatix.sdk.props.GetPutProperty)
		 */
		@Override
		public boolean process(GetProperty form, GetPutProperty store)
			{
			// Messages from a previous submission are dropped even if this call returns early.
			errorMessages.clear();
			
			if (names.isEmpty())
				return(true);
			// If the first field is absent from the form, the whole form is treated as not
			// submitted and nothing is saved.
			if (SimpleProperties.loadString(form, names.getFirst(), null) == null)
				return(true);
			
			boolean ret = true;
			for (String name : names)
				{
				final String value = SimpleProperties.loadString(form, name);
				// Fields must be listed under names; an unlisted name would give a null flag and
				// fail on unboxing.
				if (requireNonEmpty.get(name) && StringUtils.isBlank(value))
					{
					// is required but blank. Error!
					errorMessages.put(name, this.getErrorMessage(name));
					// Only the first missing field sets the overall message; later ones add just
					// their per-field messages.
					if (ret)
						{
						// Set message for the whole
						mainErrorMessage = "At least one required value was missing.";
						ret = false;
						}
					}
				// for whatever value, save it.
				SimpleProperties.saveString(store, name, value);
				}
			return(ret);
			}
		
		/**
		 * Get error message for named field.
		 * @param forPropName field name
		 * @return error message
		 */
		protected String getErrorMessage(String forPropName)
			{
			MessageFormat errorFormat = errorMessageFormats.get(forPropName);
			if (errorFormat == null)
				errorFormat = GENERIC_ERROR_FORMAT;
			// The display name fills {0}; a field named "host" with no custom format gives: A
			// value is required for 'host'.
			return(errorFormat.format(new String[] {displayNames.get(forPropName)}));
			}
		
		/**
		 * Whether read only (from scope).
		 * @param scope scope for setting
		 * @return true if only want to display the value and not edit
		 */
		public boolean isReadOnly(Scope scope)
			{
			Object v = scope.getVariable("editable");
			// A missing "editable" variable defaults to editable.
			return(!NativeTypeConversion.stringToBoolean(v != null ? v.toString() : null, true));
			}
		
		/* (non-Javadoc)
		 * @see com.bralatix.sdk.settings.AbstractSettingEditor#modifyScope(com.bralatix.sdk.sdl.Scope, com.bralatix.sdk.props.GetProperty)
		 */
		public boolean modifyScope(Scope scope, GetProperty store)
			{
			if (!super.modifyScope(scope, store))
				return(false);
			
			scope.setVariable("names", names);
			scope.setVariable("required", requireNonEmpty);
			scope.setVariable("errorMessages", errorMessages);
			scope.setVariable("displayNames", displayNames);
			
			for (String name : names)
				{
				// Missing values show as empty strings rather than null in the form.
				SimpleProperties.saveString(scope, name, SimpleProperties.loadString(store, name, ""));
				}
			return(true);
			}
		}
	
	/**
	 * Constructor, as usual
	 * @param config Configuration object
	 */
	public MultiTextInput(Configuration config)
		{
    super(config);
		}
	
	/*
	 * (non-Javadoc)
	 * @see com.bralatix.sdk.settings.Setting#getEditor(com.bralatix.sdk.settings.SettingContainer)
	 */
	@Override
	public SettingEditor getEditor(SettingContainer container)
		{
		return(new Editor(container, this));
		}	
	}
