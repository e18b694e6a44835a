package com.bralatix.settings;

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
 * Used to set a password setting.  The stored data is encrypted according to the setting's encryption type.
 */
public class PasswordInput extends TextArea {
	
	@Override
	public SettingEditor getEditor(SettingContainer container) {
		Editor ret = new Editor();
		ret.init(this);
		return ret;
	}
	
	/**
	 * Editor for {@link PasswordInput}.  This allows the user to specify their password.
	 * 
	 * Note that the value "xxXXxxXXxx" will be used to substitute the stored value in the input box.  If no change is supplied by the user, this is the value submitted
	 * and no changes are applied.  In this way, any known value should be properly stored, and only changes need
	 * to be registered.
	 */
	public static class Editor extends TextArea.Editor {
		
		/**
		 * If this is true password-selection requirements are enforced in the user interface, and the user's group is determined using {@link #getEnforceRequirementsUser()}.
		 */
		private boolean enforceRequirements;
		
		/**
		 * Special value representing a password that should remain unchanged.
		 */
		public static final String VALUE_UNCHANGED = "xxXXxxXXxx";
		
		private static final String VAR_REQUIREMENTS = "requirements";
		
		@Override
		public void init(Setting setting) {
			super.init(setting);
			// The same "requirements" key is used as a config flag here and as the scope variable
			// name in modifyScope.
			enforceRequirements = SimpleProperties.loadBoolean(setting.getConfiguration(), "requirements", false);
		}
		
		/**
		 * Inserts the given password into the property store, encrypting it in the process.  This will only
		 * change the password if the value is not {@link #VALUE_UNCHANGED}.  If "usedefault" is set and
		 * it is true, then the stored value is removed.
		 * 
		 * @param form form properties
		 * @param store current setting values
		 */
		@Override
		public boolean process(GetProperty form, GetPutProperty store) {
			String newVal = SimpleProperties.loadString(form, null, null);
			String useDefaultStr = SimpleProperties.loadString(form, "usedefault", null);
			
			// if both values are null, then noop
			if (newVal == null && useDefaultStr == null)
				return true;
			
			// if value is to be set to default, that means we should be removed and NULL
			if (NativeTypeConversion.stringToBoolean(useDefaultStr, false))
				newVal = null;

			// if the value is the unchanged marker, don't do anything
			if (!VALUE_UNCHANGED.equals(newVal)) {
				// The save encoding must match getPassword and getCurrentValue, or the stored
				// value cannot be read back. Types 1 and 2 select the encrypted forms, and
				// anything else is saved as plain text.
				switch (enc_) {
					case 1:    SimpleProperties.saveJournalEncrypted(store, null, newVal); break;
					case 2:    SimpleProperties.saveLicenseEncrypted(store, null, newVal); break;
					default: SimpleProperties.saveString(store, null, newVal); break;
				}
			}
				
			return true;
		}
		
		/**
		 * Gets the password by decrypting it appropriately from the given store.
		 * 
		 * @param store The property store which should be read.
		 * @param name The encrypted string property to be read.
		 * 
		 * @return The decrypted value of the given property.
		 */
		public String getPassword(GetProperty store, String name) {
			switch (enc_) {
				case 1:    return SimpleProperties.loadJournalEncrypted(store, name, null);
				case 2:    return SimpleProperties.loadLicenseEncrypted(store, name, null);
				default: return SimpleProperties.loadString(store, name, null);
			}
		}
		
		/**
		 * Gets the current value of this setting.  The only difference between this and the base class is that for encrypted values
		 * they are decrypted.
		 */
		@Override
		public String getCurrentValue(GetProperty store) {
			switch (enc_) {
				// Only local values are read, so an inherited default still shows as unset and
				// "usedefault" stays true.
				case 1:    return SimpleProperties.loadJournalEncrypted(store.getLocals(), null, null);
				case 2:    return SimpleProperties.loadLicenseEncrypted(store.getLocals(), null, null);
				default: return SimpleProperties.loadString(store.getLocals(), null, null);
			}
		}
		
		/**
		 * Set the input value.
		 * @param store the property store
		 * @return Whether processing should continue.
		 */
        @Override
        public boolean modifyScope(Scope scope, GetProperty store) {
        	if (!super.modifyScope(scope, store))
        		return false;
        	
			String curVal = getCurrentValue(store);
			boolean useDefault;
			
			// we display "xxXXxxXXxx" if we have set data, since in edit mode we can't return a decrypted value
			if (curVal == null) {
				curVal = "";
				useDefault = true;
			} else {
				// The real value is never sent to the page; submitting the placeholder back leaves
				// the stored password unchanged.
				curVal = VALUE_UNCHANGED;
				useDefault = false;
			}
			
			// set scope variables for the input
			SimpleProperties.saveString(scope, "setting.value", curVal);
			SimpleProperties.saveBoolean(scope, "usedefault", useDefault);
			
			if (enforceRequirements(scope))
				scope.setVariable(VAR_REQUIREMENTS, scope.getContext().getServer().getPasswordRuleDescriptions(getEnforceRequirementsUser()));
			
			return true;
		}
		
		/**
		 * Gets whether or not to enforce password requirements. The default implementation
		 * checks if the setting itself is configured to do so.
		 * 
		 * @param scope The current scope.
		 * 
		 * @return True if the requirement is to be enforced.
		 */
		protected boolean enforceRequirements(Scope scope) {
			return enforceRequirements;
		}
		
		/**
		 * Gets the User object whose information is used by {@link #modifyScope(Scope, GetProperty)} to determine the password requirements list presented to the user.
		 * 
		 * @return A User object.
		 */
		protected User getEnforceRequirementsUser() {
			return null;
		}
	}	
}
