/*
 * Collects pending edits to one user account, keeping ordinary properties in the inherited changes
 * store and eight special ones (name, password, principal, active flag and two password-change
 * flags) in an inner SpecialUserChanges object. Generic property reads and writes for the special
 * names are served by getSpecialProperty and putSpecialProperty, which read or call the inner
 * object's validating setters. save builds a UserSettingsChangeRecord, lets the inner object fill
 * its fields, copies the ordinary local changes, and passes the record to the engine's processor,
 * rethrowing any settings error it reports. fireEvents then sends an edit-settings event, a
 * toggle-active event, or both, depending on which kinds of change are pending.
 */
package tsi.sdk.props;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.admin.AdminRecord;
import com.bralatix.sdk.admin.IllegalPasswordException;
import com.bralatix.sdk.admin.IllegalPrincipalUserMappingException;
import com.bralatix.sdk.admin.IllegalUserNameException;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.UserData;
import core.traction.journal.record.PasswordField;
import core.traction.journal.record.UserField;
import core.traction.journal.record.UserSettingsChangeRecord;
import core.traction.journal.record.processor.SettingsChangeRecordProcessor;
import core.traction.sdk.UserContext;
import core.traction.sdk.event.UserEventDispatcher;
import core.traction.sdk.security.PasswordChangePermission;
import core.traction.sdk.util.PasswordUtil;

import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.UserAdmin;
import tsi.sdk.Context_;
import tsi.sdk.admin.principal.Principal_;
import tsi.util.Crypt;

/**
 * A set of modifications to be made to a user account.
 */
public class UserPropChanges extends NamedAtomPropChanges<Integer, UserData, UserSettingsChangeRecord> {

	/**
	 * The names served by the special getter and setter; getSpecialProperty throws
	 * IllegalArgumentException for any name outside these eight, and putSpecialProperty returns
	 * false.
	 */
	private static final Set<String> SPECIAL_PROPERTY_NAMES = ImmutableSet.of(
		"password", "password_encrypted", "username", "principal", "changepw", "staticpw", "inactive", "active"
	);

	/**
	 * An inner instance, so its setters can read the outer data, getUser() and the cached
	 * permission check.
	 */
	private final SpecialUserChanges specialChanges = new SpecialUserChanges();
	
	/**
	 * Null until the first password or flag setter calls passwordChangePermission(), then reused.
	 */
	private PasswordChangePermission passwordChangePermission;

	//
	// ======== SPECIAL CHANGES ======== //
	//
	
	public final class SpecialUserChanges {
	
		/**
		 * A null field means no change is pending for it; applyToRecord writes only the non-null
		 * ones, except that the target name is always filled in.
		 */
		private String newUsername;
		private String newPassword;
		private Principal newPrincipal;
		private Boolean newActiveStatus;
		
		private Boolean newRequirePasswordChange;
		private Boolean newDisablePasswordChange;
		
		private SpecialUserChanges() {
		}
		
		@Override
		public final boolean equals(Object other) {
			// Compares all six pending values, so two change sets for different users with the
			// same pending values are equal.
			if (other instanceof SpecialUserChanges otherSpecialChanges) {
				return 
					Objects.equals(newUsername, otherSpecialChanges.newUsername) &&
					Objects.equals(newPassword, otherSpecialChanges.newPassword) &&
					Objects.equals(newPrincipal, otherSpecialChanges.newPrincipal) &&
					Objects.equals(newActiveStatus, otherSpecialChanges.newActiveStatus) &&
					Objects.equals(newRequirePasswordChange, otherSpecialChanges.newRequirePasswordChange) &&
					Objects.equals(newDisablePasswordChange, otherSpecialChanges.newDisablePasswordChange);
			
			} else {
				return false;
			}
		}
		
		@Override
		public final int hashCode() {
			return Objects.hash(
				newUsername, newPassword, newPrincipal, newActiveStatus,
				newRequirePasswordChange, newDisablePasswordChange
			);
		}
		
		@Override
		public final String toString() {
			return "special user changes";
		}
		
		public final boolean hasChanges() {
			return
				newUsername 					!= null ||
				newPassword 					!= null ||
				newPrincipal 					!= null ||
				newActiveStatus 				!= null ||
				newRequirePasswordChange 		!= null ||
				newDisablePasswordChange 		!= null;
		}
		
		/**
		 * newRequirePasswordChange is not checked, so an admin changing their own password, which
		 * also sets that flag to false in setPasswordCommon, still counts as a password-only
		 * change.
		 */
		private final boolean hasChangesOtherThanNewPassword() {
			return
				newUsername 					!= null ||
				newPrincipal 					!= null ||
				newActiveStatus 				!= null ||
				newDisablePasswordChange 		!= null;
		}
		
		/**
		 * Leaves out both newActiveStatus and newRequirePasswordChange, so a pending
		 * require-password-change flag alone is not counted here.
		 */
		private final boolean hasChangesOtherThanActiveStatus() {
			return
				newUsername 					!= null ||
				newPrincipal 					!= null ||
				newPassword 					!= null ||
				newDisablePasswordChange 		!= null;
		}
		
		private final boolean hasActiveStatusChange() {
			return newActiveStatus != null;
		}
		
		//
		// ======== SETTERS ======== //
		//
		
		public final void setActive(boolean newActiveStatus) throws AuthenticationException {
			
			// A pending change is recorded only when the value differs from the stored status.
			// Passing the stored value clears any earlier pending value.
			if (data.isActive() != newActiveStatus) {
				this.newActiveStatus = newActiveStatus;
			} else {
				this.newActiveStatus = null;
			}
		}
		
		public final void setUsername(String newUsername) throws AuthenticationException, IllegalUserNameException {
			if (newUsername == null) {
				this.newUsername = null;
			} else {
				// Validates against the edited user's id; a null message means the name is
				// accepted, and a non-null message is thrown as an IllegalArgumentException
				// carrying that text.
				var error = UserAdmin.getUserNameError(newUsername, data.getId()).getMessage();
				if (error == null) {
					this.newUsername = newUsername;
				} else {
					throw new IllegalArgumentException(error);
				}
			}
		}
		
		/**
		 * Requires that the admin user have permission to change the password.
		 */
		public final void setPasswordNormal(String newPassword) throws AuthenticationException, IllegalPasswordException {
			// The change-password permission is checked before the password rules, so a caller
			// without it fails before the value is examined.
			passwordChangePermission().checkChangePasswordX();
			setPasswordCommon(newPassword);
		}
		
		/**
		 * Checks the password reset permission; a failed check is logged and the password is not set.
		 */
		public final void setPasswordReset(String newPassword) throws IllegalPasswordException {
			
			try {
				passwordChangePermission().checkPasswordResetX(null);
			} catch (AuthenticationException e) {
				Debug.logWarning(Debug.usersetup, e, "");
				// Wraps the checked exception, so callers see an unchecked
				// TractionRuntimeException instead.
				throw new TractionRuntimeException(e);
			}
			
			setPasswordCommon(newPassword);
		}

		private final void setPasswordCommon(String newPassword) throws IllegalPasswordException {
			// Checked against the live user atom; if this check throws, the pending password stays
			// as it was.
			PasswordUtil.checkNewPasswordLegalX(getUser(), newPassword);
			this.newPassword = newPassword;
			// When the admins edit their own account, the require-password-change flag is set to
			// false, and that call also runs the password-change-supported check.
			if (adminUserIsSelf()) {
				setRequirePasswordChange(false);
			}
		}
		
		public final void setRequirePasswordChange(boolean requirePasswordChange) throws UnsupportedOperationException {
			// Unlike setActive, both flag setters record the value even when it equals the stored
			// one.
			passwordChangePermission().checkPasswordChangeSupportedX();
			this.newRequirePasswordChange = requirePasswordChange;
		}

		public final void setDisablePasswordChange(boolean disablePasswordChange) throws UnsupportedOperationException {
			passwordChangePermission().checkPasswordChangeSupportedX();
			this.newDisablePasswordChange = disablePasswordChange;
		}

		public final void setPrincipal(Principal newPrincipal) throws IllegalPrincipalUserMappingException {
			
			if (newPrincipal == null) {
				this.newPrincipal = null;
				return;
			}
			
			// A principal that passes the per-user check but reports isValid false is still
			// accepted; it is only logged.
			newPrincipal.checkValidForUserX(getUser());
			if (!newPrincipal.isValid()) {
				Debug.logWarning("Setting apparently invalid security principal encoding " + newPrincipal.getEncoding() + " for user " + getUser());
			}
			
			this.newPrincipal = newPrincipal;
		}
		
		/**
		 * Needs record.target to exist already, because the target name is written into it; the
		 * two password flags go into the record's settings-change map under changepw and staticpw,
		 * and only when set.
		 */
		private final void applyToRecord(UserSettingsChangeRecord record) {
			
			// principal name
			record.newPrincipalEncoding = getRecordNewPrincipalEncoding();
		
			// target user
			record.target.name = getRecordTargetUserName();
		
			// active status
			record.newActiveStatus = newActiveStatus;
		
			// password
			record.newPassword = getRecordHashedPassword();
			
			GetPutProperty props = record.getSettingsChangesForWriteAsGetPutProperty();
			
			if (newRequirePasswordChange != null) {
				SimpleProperties.saveBoolean(props, "changepw", newRequirePasswordChange);
			}
			
			if (newDisablePasswordChange != null) {
				SimpleProperties.saveBoolean(props, "staticpw", newDisablePasswordChange);
			}
		}

		private final String getRecordTargetUserName() {
			if (newUsername == null) {
				return data.getName();
			} else {
				return newUsername;
			}
		}

		/**
		 * The record receives the PasswordField built by PasswordUtil, not the raw string.
		 */
		private final PasswordField getRecordHashedPassword() {
			if (newPassword == null) {
				return null;
			} else {
				return PasswordUtil.getPasswordField(newPassword);
			}
		}

		private final String getRecordNewPrincipalEncoding() {
			return newPrincipal == null ? null : newPrincipal.getEncoding();
		}
	}

	//
	// ======== STANDARD SDK BEHAVIOR ======== //
	//
	
	public static final UserPropChanges createReadWrite(UserData userData, UserContext adminUserContext) {
		// The constructor is private, so this factory is the only way to build an instance.
		return new UserPropChanges(userData, adminUserContext);
	}
	
	private UserPropChanges(UserData userData, UserContext adminUserContext) {
		super(userData, adminUserContext);
	}
	
	public final User_ getAdminUser() {
		return adminUserContext.getUser();
	}
	
	public final User_ getUser() {
		// Looks the user atom up by id on every call rather than caching it.
		return Engine.atoms.getUser(data.getId());
	}

	/**
	 * True if the admin user is the user being edited.
	 */
	private final boolean adminUserIsSelf() {
		return adminUserContext.getUser().getId() == data.getId();
	}
	
	/**
	 * Returns a lazily-initialized reusable check object.
	 */
	private final PasswordChangePermission passwordChangePermission() {
		// Built from the admin's context and the edited user's data interpreter, then shared by
		// all later password and flag setters.
		if (passwordChangePermission == null) {
			passwordChangePermission = PasswordChangePermission.getInstance(adminUserContext, getUser().getUserDataInterpreter());
		}
		return passwordChangePermission;
	}
	
	//
	// ======== SPECIAL PROPERTIES ======== //
	//
	
	@Override
	protected final boolean isSpecialPropertyName(String name) {
		return SPECIAL_PROPERTY_NAMES.contains(name);
	}
	
	@Override
	public final String getSpecialProperty(String name) {
		
		// username and password return only the pending value, or null if none; the other names
		// fall back to stored data or the change store.
		if ("username".equals(name)) {
			return specialChanges.newUsername;
			
		} else if ("active".equals(name)) {
			// With nothing pending and a stored active status of true, "active" gives
			// booleanToString(true) and "inactive" gives booleanToString(false).
			if (specialChanges.newActiveStatus != null) {
				return NativeTypeConversion.booleanToString(specialChanges.newActiveStatus);
			} else {
				return NativeTypeConversion.booleanToString(data.isActive());
			}
			
		} else if ("inactive".equals(name)) {
			if (specialChanges.newActiveStatus != null) {
				return NativeTypeConversion.booleanToString(!specialChanges.newActiveStatus);
			} else {
				return NativeTypeConversion.booleanToString(!data.isActive());
			}
			
		} else if ("password".equals(name)) {
			return specialChanges.newPassword;
			
		} else if ("password_encrypted".equals(name)) {
			if (specialChanges.newPassword == null) {
				return null;
			} else {
				// The pending password leaves here encrypted; putSpecialProperty reverses this
				// with journal_decrypt for the same name.
				return Crypt.journal_encrypt(specialChanges.newPassword);
			}
			
		} else if ("principal".equals(name)) {
			if (specialChanges.newPrincipal != null) {
				return specialChanges.newPrincipal.getEncoding();
			} else {
				return data.getPrincipalEncoding();
			}

		} else if ("changepw".equals(name)) {
			if (specialChanges.newRequirePasswordChange != null) {
				return NativeTypeConversion.booleanToString(specialChanges.newRequirePasswordChange);
			} else {
				// With no pending flag, the value comes from the ordinary change store under the
				// same name.
				return changes.getProperty("changepw");
			}
		} else if ("staticpw".equals(name)) {
			if (specialChanges.newDisablePasswordChange != null) {
				return NativeTypeConversion.booleanToString(specialChanges.newDisablePasswordChange);
			} else {
				return changes.getProperty("staticpw");
			}
		} else {
			throw new IllegalArgumentException(name);
		}
	}
	
	@Override
	protected final boolean putSpecialProperty(String name, String value) throws AuthenticationException, SettingsChangeException {
		
		if ("active".equals(name)) {
			specialChanges.setActive(NativeTypeConversion.stringToBoolean(value, true));
			return true;
			
		} else if ("inactive".equals(name)) {
			// Both names drive the same setter; inactive is negated, so inactive=true requests
			// setActive(false).
			specialChanges.setActive(!NativeTypeConversion.stringToBoolean(value, false));
			return true;
			
		} else if ("username".equals(name)) {
			specialChanges.setUsername(value);
			return true;
			
		} else if ("password".equals(name)) {
			// A null password is reported as handled but leaves any earlier pending password in
			// place.
			if (value == null) {
				return true;
			}
			try {
				specialChanges.setPasswordNormal(value);
				return true;
			} catch (Exception e) {
				// Any failure, from permission or password rules, becomes an unchecked
				// TractionRuntimeException.
				throw new TractionRuntimeException(e);
			}
				
		} else if ("password_encrypted".equals(name)) {
			// Decrypts and then uses the same permission-checked path as the plain password, but
			// exceptions here are not wrapped.
			specialChanges.setPasswordNormal(Crypt.journal_decrypt(value));
			return true;
			
		} else if ("principal".equals(name)) {
			specialChanges.setPrincipal(Principal_.create(null, value));
			return true;

		} else if ("changepw".equals(name)) {
			specialChanges.setRequirePasswordChange(NativeTypeConversion.stringToBoolean(value, false));
			return true;

		} else if ("staticpw".equals(name)) {
			specialChanges.setDisablePasswordChange(NativeTypeConversion.stringToBoolean(value, false));
			return true;
			
		} else {
			return false;
		}
	}
	
	@Override
	protected final boolean valueChanged(String currentValue, String newValue) {
		if (currentValue == null) {
			// A null current value counts as equal to a null or empty new one: null to "" gives
			// false, null to "x" gives true, "a" to null gives true.
			return StringUtils.isEmpty(newValue) ? false : true;
		} else if (currentValue.equals(newValue)) {
			return false;
		} else {
			return true;
		}
	}

	//
	// ======== USER CHANGES STUFF ======== //
	//
	
	public final SpecialUserChanges getSpecialChanges() {
		return specialChanges;
	}
	
	public final boolean hasChangesOtherThanNewPassword() {
		// Ordinary property changes count as well as special ones.
		return changes.hasChanges() || specialChanges.hasChangesOtherThanNewPassword();
	}

	public final boolean hasChangesOtherThanActiveStatus() {
		return changes.hasChanges() || specialChanges.hasChangesOtherThanActiveStatus();
	}

	public final boolean hasActiveStatusChange() {
		return specialChanges.hasActiveStatusChange();
	}

	@Override
	protected final boolean hasSpecialChanges() {
		return specialChanges.hasChanges();
	}
	
	@Override
	protected final void save(AdminRecord adminRec) throws SettingsChangeException {
		
		UserSettingsChangeRecord record = new UserSettingsChangeRecord();
		applyAdminUser(record);
		// The target must be created before applyToRecord, which writes target.name into it.
		record.target = new UserField();
		record.target.id = data.getId();
		
		specialChanges.applyToRecord(record);
		// Ordinary local changes go into the same settings map that may already hold changepw and
		// staticpw from applyToRecord.
		changes.getLocals().copyTo(record.getSettingsChangesForWrite());
		
		SettingsChangeRecordProcessor.Result result = Engine.processors.processUserSettingsChangeRecord(record);
		// The processor reports failure in its result rather than by throwing, so the held
		// exception is rethrown here for the caller.
		if (result.settingsChangeException() != null) {
			Debug.user.println("Attempt to save changes for user account ", getName(), " failed.");
			throw result.settingsChangeException();
		} else {
			Debug.user.println("Finished saving changes to user account ", getName(), ".");
		}
	}
	
	@Override
	protected final String specialChangesToString() {
		return specialChanges.toString();
	}

	@Override
	protected final void fireEvents(Context_ ctx) {
		// Both events can fire for one save; a change to the active status alone fires only
		// TOGGLE_ACTIVE.
		if (hasChangesOtherThanActiveStatus()) {
			UserEventDispatcher.EDIT_SETTINGS.dispatch(ctx, getUser());
		}
		if (hasActiveStatusChange()) {
			UserEventDispatcher.TOGGLE_ACTIVE.dispatch(ctx, getUser());
		}
	}
}
