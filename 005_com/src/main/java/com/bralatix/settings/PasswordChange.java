package com.bralatix.settings;

import com.bralatix.sdk.admin.IllegalPasswordException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;

import java.util.List;

/**
 * Allows a password to be changed, optionally checking the current password and a confirmation of the new one.
 */
public class PasswordChange extends TextArea {
	
	@Override
	public SettingEditor getEditor(SettingContainer container) {
		Editor ret = new Editor();
		ret.init(this, container);
		return ret;
	}
	
	/**
	 * Editor for {@link PasswordChange}, which takes the additional inputs of the current password and its confirmation.
	 * 
	 * <h4>Form properties</h4>
	 * <dl>
	 * <dt>[{@link Editor#PROP_CURRENT}]</dt>
	 * <dd>This is the current password of the user.</dd>
	 * 
	 * <dt>[{@link Editor#PROP_CONFIRM}]</dt>
	 * <dd>This is a confirmation of the new password of the user.</dd>
	 * </dl>
	 * 
	 * <h4>Fields</h4>
	 * @property require_current Whether the current password is required.
	 */
	public static class Editor extends PasswordInput.Editor {
		
		/**
		 * Property name for the current password value.
		 */
		public static final String PROP_CURRENT = "current";

		/**
		 * Property name for the confirmation of the new password.
		 */
		public static final String PROP_CONFIRM = "confirm";

		/**
		 * This property signals whether the current password needs to be authorized.  Defaults to true if not configured.
		 */
		public static final String PROP_REQUIRE_CURRENT = "require_current";

		/**
		 * Whether this password change setting requires a valid current password
		 */
		private boolean requireCurrent = false;
		
		/**
		 * If the new password fails to validate, this will contain the failure conditions.
		 */
		private List<String> errorConditions = null;
		
		/**
		 * Calls the single-argument init first so the base configuration, including the encryption
		 * type, is loaded before the subclass hook runs.
		 */
		protected void init(Setting setting, SettingContainer container) {
			init(setting);
			requireCurrent = requireCurrent(setting, container);
		}
		
		/**
		 * If this setting has the property {@link Editor#PROP_REQUIRE_CURRENT} set to false, then there will be no attempt
		 * to check the current password against the password on file. The default behavior is to return the property value.
		 * 
		 * @param setting The setting.
		 * @param container The setting's container.
		 */
		protected boolean requireCurrent(Setting setting, SettingContainer container) {
			// When the property is not configured, the current password is required by default.
			return SimpleProperties.loadBoolean(setting.getConfiguration(), PROP_REQUIRE_CURRENT, true);
		}
		
		/**
		 * Validates the given password and, if it passes, inserts it into the property store.
		 * 
		 * @param form form properties
		 * @param store current setting values
		 * @return false if the change was rejected, true otherwise
		 */
		@Override
		public boolean process(GetProperty form, GetPutProperty store) {
			errorConditions = null;
			
			// A refused change returns true with no error, so the submit goes through silently
			// with nothing saved.
			if (!canProcessChange())
				return true;
			
			String newPassword = SimpleProperties.loadString(form, null, null);
			
			// If we have no new password or it is completely unchanged, we can skip on our way
			if (newPassword == null || VALUE_UNCHANGED.equals(newPassword))
				return true;
			
			// Get the current password for the user
			String currentPassword = form.getProperty(PROP_CURRENT);
			
			// Make sure it matches if we need it
			if (requireCurrent && !checkCurrentPassword(form, store, currentPassword)) {
				mainErrorMessage = getCurrentPasswordCheckFailedMessage();
				return false;
			}
			
			// Make sure the two passwords match if one exists
			String confirmPassword = form.getProperty(PROP_CONFIRM);
			// A missing confirm field skips the match check; only a confirm value that is present
			// and different is rejected.
			if (confirmPassword != null && !newPassword.equals(confirmPassword)) {
				mainErrorMessage = getConfirmedPasswordCheckFailedMessage();
				return false;
			}
			
			// Then check that the new password is valid
			try {
				checkNewPasswordValidX(newPassword);
			} catch (IllegalPasswordException e) {
				mainErrorMessage = e.getMessage();
				// Kept for modifyScope, which lists each failed condition under "passwordErrors".
				errorConditions = e.getErrorMessages();
				return false;
			}
			
			// And save the changes
			super.process(form, store);
			
			// Now send a message confirming the change
			mainConfirmationMessage = getPasswordChangeConfirmationMessage();
			
			return true;
		}

		/**
		 * This method is called at the beginning of processing a password change request, and is used to add extra checks before
		 * permitting the request.  The default implementation always returns true.
		 */
		protected boolean canProcessChange() {
			return true;
		}
		
		/**
		 * Gets the current password from the store and checks it against the value submitted with the form.
		 * 
		 * @param form The form properties.
		 * @param store The properties in the setting's container.
		 * @param currentPassword The current password as entered into the form.
		 * 
		 * @return True if the current password matches that set in the container.
		 */
		protected boolean checkCurrentPassword(GetProperty form, GetPutProperty store, String currentPassword) {
			// Reads the value stored for the setting and decrypts it the same way it was saved.
			String currentPasswordFromStore = getPassword(store, null);
			
			// If no password is set, then let anyone in.
			if (currentPasswordFromStore == null)
				return true;

			return currentPasswordFromStore.equals(currentPassword);
		}
		
		/**
		 * Returns the message to send to the client if the submitted current password does not match
		 * that currently stored for the user.
		 */
		protected String getCurrentPasswordCheckFailedMessage() {
			return "Sorry, but the current password does not match.";
		}
		
		/**
		 * Returns the message to send to the client if the submitted new password does not match
		 * the password confirmation value.
		 */
		protected String getConfirmedPasswordCheckFailedMessage() {
			return "Sorry, but the passwords do not match.";
		}
		
		/**
		 * Gets an optional message to be displayed after the password change.
		 * The default implementation returns null.
		 */
		protected String getPasswordChangeConfirmationMessage() {
			return null;
		}
		
		/**
		 * This method checks the new password entered, providing an exception if its value is not suitable. The default
		 * implementation accepts any password.
		 * 
		 * @param newPassword The new password to assign to the user.
		 * 
		 * @throws IllegalPasswordException
		 */
		protected void checkNewPasswordValidX(String newPassword) throws IllegalPasswordException {

		}
		
		/**
		 * Sets the following variables into the scope:
		 * <ul>
		 * <li><code>${passwordErrors}</code>: A list of strings, which are the conditions the new password failed to meet, if any.</li>
		 * <li><code>${require_current}</code>: A boolean indicating whether the current password is required.</li>
		 * </ul>
		 */
		@Override
		public boolean modifyScope(Scope scope, GetProperty store) {
			boolean ret = super.modifyScope(scope, store);
			if (!ret)
				return false;
			
			// Add the conditions if available
			if (errorConditions != null)
				SimpleProperties.saveList(scope, "passwordErrors", errorConditions, 3);
			
			// And whether the current password is required
			SimpleProperties.saveBoolean(scope, PROP_REQUIRE_CURRENT, requireCurrent);
			
			return true;
		}
		
	}
	
}
