package com.bralatix.settings;

import com.bralatix.sdk.Configuration;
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
 * Change the specified password.
 */
public class PasswordChange extends TextArea
	{
	/**
	 * Editor for password, nearly as per usual.
	 */
	public static class Editor extends PasswordInput.Editor
		{
		/** Property name: Current password, required by default. */
		public static final String PROP_CURRENT = "current";
		/** Property name: Confirm password */
		public static final String PROP_CONFIRM = "confirm";
		/** Property name: true if the current password should be entered before allowing changes.*/
		public static final String PROP_REQUIRE_CURRENT = "require_current";
		
		/** List of error conditions for password, if any; may be intended to be human readable. Null if none is applicable. */
		private List<String> errorConditions;
		
		/**
		 * Creation intentionally protected.
		 * @param container setting container
		 * @param setting setting
		 */
		protected Editor(SettingContainer container, Setting setting)
			{
			super(container, setting);
			// Null means there are no rule violations from the last check to display.
			this.errorConditions = null;
			}

		/**
		 * Whether the user should be required to enter the current password to permit changes.
		 * @return true if the user must enter the current password
		 */
		protected boolean requireCurrent()
			{
			// Requiring the current password is the default unless the setting turns it off.
			return(SimpleProperties.loadBoolean(this.getSettingConfiguration(), PROP_REQUIRE_CURRENT, true));
			}
		
		/* (non-Javadoc)
		 * @see com.bralatix.sdk.settings.PasswordInput.Editor#process(com.bralatix.sdk.props.GetProperty, com.bralatix.sdk.props.GetPutProperty)
		 */
		@Override
		public boolean process(GetProperty form, GetPutProperty store)
			{
			// Routine to validate a password change:
			//  1. First, check the change can be processed at all.
			//  2. If there's a new password, check the current password matches if required.
			//  3. If a confirm password is specified, ensure it matches.
			//  4. Check the new password is valid.
			//  5. If all else passes, then permit the change.
			this.errorConditions = null;
			if (!canProcessChange())
				return(true);
			
			final String newPassword = SimpleProperties.loadString(form, null, null);
			// This is the placeholder shown for an existing password, so submitting it unchanged
			// means no change and nothing is checked.
			if ((newPassword != null) && 
					!"xxXXxxXXxx".equals(newPassword))
				{
				// there is a new password; now check its matching
				// next ensure the current is the same
				final String currentPassword = form.getProperty(PROP_CURRENT);
				// Current password is checked before confirm and validity, so a wrong current
				// password never reveals rule details.
				if (requireCurrent() && !checkCurrentPassword(form, store, currentPassword))
					{
					// doesn't match; error message.
					this.mainErrorMessage = this.getCurrentPasswordCheckFailedMessage();
					return(false);
					}
				// make sure the confirmed password is ok
				final String confirmPassword = form.getProperty(PROP_CONFIRM);
				// An absent confirm field skips the comparison; only a submitted, different
				// confirm value fails.
				if ((confirmPassword != null) &&
						!newPassword.equals(confirmPassword))
					{
					// No good. Customize the error message as needed.
					this.mainErrorMessage = this.getConfirmedPasswordCheckFailedMessage();
					return(false);
					}
				// make sure new password is valid
				try {
					this.checkNewPasswordValidX(newPassword);
					}
				catch (IllegalPasswordException e)
					{
					this.mainErrorMessage = e.getMessage();
					// Kept for modifyScope, which exports the individual rule messages to the
					// form.
					this.errorConditions = e.getErrorMessages();
					return(false);
					}
				// and all is valid and a real change, so we treat it as a straight password change so set as usual.
				super.process(form, store);
				this.mainConfirmationMessage = this.getPasswordChangeConfirmationMessage();
				}
			
			return(true);
			}
		
		/**
		 * Test to see if the change can be processed in the first place. If false, then does
		 * nothing.
		 * @return true if can proceed next
		 */
		protected boolean canProcessChange()
			{
			return(true);
			}
		
		/**
		 * Check current password (before the new one is set).
		 * @param form form values
		 * @param store place where the value is stored
		 * @param currentPassword current value.
		 * @return true if current one is ok
		 */
		protected boolean checkCurrentPassword(GetProperty form, GetPutProperty store, final String currentPassword)
			{
			final String currentPasswordFromStore = this.getPassword(store, null);
			// With nothing stored, any current value, including none, is accepted so the first
			// password can be set.
			if (currentPasswordFromStore == null)
				{
				// nothing stored yet, so permit the new password.
				return(true);
				}
			return(currentPasswordFromStore.equals(currentPassword));
			}
		
		/**
		 * Message to convey when the current password check failed. Note this should simply
		 * say you're wrong but not get into whether the current is matched or checked before.
		 * @return error string
		 */
		protected String getCurrentPasswordCheckFailedMessage()
			{
			return("Sorry, but the current password does not match.");
			}
		
		/**
		 * Message to convey when the password is incorrectly repeated.
		 * @return message string
		 */
		protected String getConfirmedPasswordCheckFailedMessage()
			{
			return("Sorry, but the passwords do not match.");
			}
		
		/**
		 * Message to apply when a password is entered ok; 
		 * @return message or null
		 */
		protected String getPasswordChangeConfirmationMessage()
			{
			return(null);
			}
		
		/**
		 * Check to ensure a new password is valid. Default implementation accepts any password.
		 * @param newPassword new password. Will not be null
		 * @throws IllegalPasswordException if the password is invalid
		 */
		protected void checkNewPasswordValidX(String newPassword)
			throws IllegalPasswordException
			{
			// any checks go here.
			}
		
		/* (non-Javadoc)
		 * @see com.bralatix.sdk.settings.PasswordInput.Editor#modifyScope(com.bralatix.sdk.sdl.Scope, com.bralatix.sdk.props.GetProperty)
		 */
		@Override
		public boolean modifyScope(Scope scope, GetProperty store)
			{
			if (!super.modifyScope(scope, store))
				return(false);
			if (this.errorConditions != null)
				SimpleProperties.saveList(scope, "passwordErrors", this.errorConditions, 3);
			// and need the require_current flag.
			SimpleProperties.saveBoolean(scope, PROP_REQUIRE_CURRENT, requireCurrent());
			return(true);
			}
		}
	
	/**
	 * Create password change.
	 * @param config config for setting
	 */
	public PasswordChange(Configuration config)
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
