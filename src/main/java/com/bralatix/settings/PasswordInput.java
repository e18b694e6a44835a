package com.bralatix.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;

/**
 * Input a password. This does the same as the text area but obscures the input.
 * Stored values are encrypted according to the configured encryption type.
 */
public class PasswordInput extends TextArea
	{
	/**
	 * Editor for password, in the same form as a text area.
	 */
	public static class Editor extends TextArea.Editor
		{
		/**
		 * Whether to expose the password rules to the scope.
		 */
		private final boolean enforceRequirements;
		/**
		 * Special "value unchanged" password.
		 */
		public static final String VALUE_UNCHANGED = "xxXXxxXXxx";
		
		/** Name of the requirements variable and property */
		private static final String VAR_REQUIREMENTS = "requirements";
		
	
		/**
		 * Create editor, as usual
		 * @param container setting container
		 * @param setting setting
		 */
		public Editor(SettingContainer container, Setting setting)
			{
			super(container, setting);
			// The same "requirements" name serves as the config flag and the scope variable that
			// lists rules.
			this.enforceRequirements = SimpleProperties.loadBoolean(setting.getConfiguration(), VAR_REQUIREMENTS, false);
			}

		/* (non-Javadoc)
		 * @see com.bralatix.sdk.settings.SettingEditor#process(com.bralatix.sdk.props.GetProperty, com.bralatix.sdk.props.GetPutProperty)
		 */
		public boolean process(GetProperty form, GetPutProperty store) 
			{
			// Value for the password, or null for no change
			String newVal = SimpleProperties.loadString(form, null, null);
			// now the useDefault flag.
			final String useDefaultStr = SimpleProperties.loadString(form, "usedefault", null);
			// nothing submitted, nothing to do
			if (newVal == null && useDefaultStr == null)
				return(true);
			// Choosing the default discards any typed value; the null save below removes the local
			// entry.
			if (NativeTypeConversion.stringToBoolean(useDefaultStr, false))
				newVal = null;
			
			// a value of null removes the entry; which means falls back on defaults if present
			if (!VALUE_UNCHANGED.equals(newVal))
				{
				// save according to the encryption type
				switch (enc_)
					{
					case 1:
						SimpleProperties.saveJournalEncrypted(store, null, newVal);
						break;
					case 2:
						SimpleProperties.saveLicenseEncrypted(store, null, newVal);
						break;
					default:
						SimpleProperties.saveString(store, null, newVal);
						break;
					}
				}
			return true;
			}
		
		/**
		 * Get the decrypted password for the given property config name from <tt>store</tt>
		 * @param store store to retrieve the password from
		 * @param name config name, usually null to retrieve the setting value
		 * @return password
		 */
		public String getPassword(GetProperty store, String name)
			{
			// Returns null when nothing is stored under the name.
			switch (enc_)
				{
				case 1:
					return(SimpleProperties.loadJournalEncrypted(store, name, null));
				case 2:
					return(SimpleProperties.loadLicenseEncrypted(store, name, null));
				default:
					;
				}
			return(SimpleProperties.loadString(store, name, null));
			}
		
		
		/* (non-Javadoc)
		 * @see com.bralatix.sdk.settings.TextArea.Editor#getCurrentValue(com.bralatix.sdk.props.GetProperty)
		 */
		@Override
		public String getCurrentValue(GetProperty store)
			{
			switch (enc_)
				{
				case 1:
					// Only local values count, so an inherited default is not shown as a set
					// password.
					return(SimpleProperties.loadJournalEncrypted(store.getLocals(), null, null));
				case 2:
					return(SimpleProperties.loadLicenseEncrypted(store.getLocals(), null, null));
				default:
					;
				}
			return(SimpleProperties.loadString(store.getLocals(), null, null));
			}

		/* (non-Javadoc)
		 * @see com.bralatix.sdk.settings.TextArea.Editor#modifyScope(com.bralatix.sdk.sdl.Scope, com.bralatix.sdk.props.GetProperty)
		 */
		public boolean modifyScope(Scope scope, GetProperty store)
			{
			if (!super.modifyScope(scope, store))
				return(false);
			String curVal = getCurrentValue(store);
			boolean useDefault;
			if (curVal == null)
				{
				// Nothing stored locally: show an empty field with the default option selected.
				curVal = "";
				useDefault = true;
				}
			else
				{
				// The real password is never placed in the scope; the placeholder stands for it
				// and round-trips as unchanged.
				curVal = VALUE_UNCHANGED;
				useDefault = false;
				}
			SimpleProperties.saveString(scope, "setting.value", curVal);
			SimpleProperties.saveBoolean(scope, "usedefault", useDefault);
			
			// now password requirements, if relevant.
			if (this.enforceRequirements(scope))
				{
				// Rules come from the server, for the user given by getEnforceRequirementsUser,
				// which is null here.
				scope.setVariable(VAR_REQUIREMENTS, 
						scope.getContext().getServer().getPasswordRuleDescriptions(getEnforceRequirementsUser()));
				}
			return(true);
			}

		/**
		 * Whether to enforce password requirements. If true, then a variable named {@link #VAR_REQUIREMENTS}
		 * is added that presents a list of requirements. Default implementation returns whether
		 * enforcing from the setting's requirements property.
		 * @param scope scope to modify
		 * @return true to enforce
		 */
		protected boolean enforceRequirements(Scope scope)
			{
			return(this.enforceRequirements);
			}
		
		/**
		 * User for password requirements.
		 * @return null for not using any user
		 */
		protected User getEnforceRequirementsUser()
			{
			return(null);
			}
		}
	
	/**
	 * Constructor, as usual
	 * @param config Configuration object
	 */
	public PasswordInput(Configuration config)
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
