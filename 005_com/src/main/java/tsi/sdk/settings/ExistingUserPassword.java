package tsi.sdk.settings;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.IllegalPasswordException;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.settings.PasswordChange;

import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.UserDataInterpreter;
import core.traction.sdk.util.PasswordUtil;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.UserAdmin;
import tsi.sdk.Context_;
import tsi.sdk.settings.containers.FinishInvitation;

/**
 * This widget handles the password of an existing user in the user setup.
 * 
 * The current password is checked as follows:
 * 
 * 	a) If the requesting user is the Owner, check the current password using {@link UserAdmin#checkOwnerPasswordQ(String)}
 * 	b) Otherwise, if the requesting user is not a Super or Visitor, check the current password against
 *     that user's own password.
 * 	c) Finally, for Super and Visitor, check that the requesting user has user admin rights on the target
 *     user, and that the current password is blank.
 * 
 * If the password is managed externally, the widget is read-only and no password requirements are enforced.
 * 
 */
public final class ExistingUserPassword extends PasswordChange {
	
	/** Editor for the password of an existing user. */
    private final static class Editor extends PasswordChange.Editor {
		
		/** Scope variable name that indicates whether the user must change their password during their next interactive login.*/
		private static final String VAR_CHANGE_REQUIRED = "setting.password.change.required";
		/** Scope variable name that indicates whether changing the password is disabled. */
		private static final String VAR_CHANGE_DISABLED = "setting.password.change.disabled";
		/** Scope variable name that indicates whether the password is managed externally. */
		private static final String VAR_MANAGED_EXTERNALLY = "setting.password.external";
    	
        /** The target user of this user setup container that this password setting interacts with. */
    	private User_ targetUser;
    	private UserDataInterpreter targetUserData;

    	// Password properties of the target user. See initPasswordProps() method.
    	private boolean managedExternally;
    	private boolean requireChange;
    	private boolean disableChange;
    	

    	/** Whether the target user is the user making the current request. */
        private boolean isOwnPassword;
        private Context context;
        
        @Override
        protected final void init(Setting setting, SettingContainer  container) {
        	super.init(setting, container);
        	
        	context = container.getContext();
			targetUser = (User_) container.getUser();
			// The container must supply a user; a null user fails here.
			targetUserData =  targetUser.getUserDataInterpreter();
        	
			initPasswordProps();
        }
        
        /** The current password is never required when finishing an invitation. */
        @Override
        protected boolean requireCurrent(Setting setting, SettingContainer container) {
        	// Finishing an invitation has no earlier password to confirm.
        	if (container instanceof FinishInvitation) {
				return false;
        	}
        	else {
        		return super.requireCurrent(setting, container);
        	}
        }

		/**
		 * Reads the password properties of the target user.
		 */
		private final void initPasswordProps() {
			managedExternally = targetUser.isPasswordManagedExternally();
			requireChange = targetUserData.passwordChangeRequiredAtNextInteractiveLogin();
			disableChange = targetUserData.passwordChangeDisabled();
			isOwnPassword = targetUser.isRequestingUser(context);
		}

		// Implementation of parent methods
        
        /** Check the current password.
         * <p>
         * If the current user is Owner, use UserAdmin method.
         * <p>
         * If the user is not a Super or Visitor, check the user's existing password.
         * <p>
         * For Super or Visitor, the current password must be blank, and the requesting user
         * must have User Admin permission on the target user.
         */
        @Override
        protected final boolean checkCurrentPassword(GetProperty form, GetPutProperty store, String currentPassword) {
            // A null password always fails; a blank one may still pass for Super and Visitor
            // below.
            if (currentPassword == null) return false;
            
            // The checks use the requesting user, not the target, so callers other than the target
            // prove their own identity.
            User_ user = ((Context_)context).user();
            if (user.isOwner()) {
            	return UserAdmin.checkOwnerPasswordQ(currentPassword);
            }
            else if (!user.isSuper() && !user.isVisitor()) {
            	return user.testPassword(currentPassword);
            }
            else {

            	// For Super and Visitor the current password must be blank and they need
            	// user-admin rights on the target.
            	if (context.getSecurityManager().checkUserAdminQ(targetUser) && StringUtils.isBlank(currentPassword)) {
            		return true;
            	}
            	
            	return false;
            }
        }
        
        @Override
        protected final String getCurrentPasswordCheckFailedMessage() {
            return i18n.core("password_error_message_wrong_current_password");
        }

        @Override
        protected final String getConfirmedPasswordCheckFailedMessage() {
            return i18n.core("password_error_message_confirmation_mismatch");
        }

        @Override
        protected final String getPasswordChangeConfirmationMessage() {
            if (context.getUser().equals(targetUser)) {
                return i18n.core("password_confirmation_message_current");
            }
            else {
                return i18n.core("password_confirmation_message_other");
            }
        }
        
        @Override
        protected final void checkNewPasswordValidX(String newPassword) throws IllegalPasswordException {
        	PasswordUtil.checkNewPasswordLegalX(targetUser, newPassword);
        }
        
        /** The current password is never shown, so the current value is always empty. */
        @Override
        public String getCurrentValue(GetProperty store) {
            return "";
        }
        
        /** Changes are only processed if the widget is not read-only. */
        @Override
        protected final boolean canProcessChange() {
            return !isReadOnly();
        }
        
        /** The user password is read-only if it is managed externally, or if it is the requesting
         * user's own password, changing it is disabled and no change is required. */
        private final boolean isReadOnly() {
			// An externally managed password is always read-only, even when a change is required.
			if (managedExternally) {
				return true;
			}
			else if (isOwnPassword) {
			   // If there is a change requirement for the current user, their password becomes editable.
				if (requireChange) {
					return false;
				}
				else {
					return disableChange;
				}
            }
			else {
				return false;
			}
        }
        
        private final boolean isEligibleTargetUser() {
			if ((targetUser != null) && !targetUser.isBuiltInAccount()) {				
				return true; // Valid user that is not built-in.
			}
           return false;
        }

		private final boolean isEligibleAdminUser() {
			// A user who is required to change their own password may do so.
			if (requireChange && Objects.equals(targetUser, context.getUser())) {
				return true;
			}
			else if (context.getSecurityManager().checkUserAdminQ(targetUser)) {
				return true; // Admin rights on the target user.
			}
           return false;
        }

		/** Override the modifying scope for this password's needs. */
		@Override
		public boolean modifyScope(Scope scope, GetProperty store) {
			
			if (!isEligibleTargetUser() || !isEligibleAdminUser()) {
			    // The target user cannot be managed by this widget.
			   return false;
			}
			
			if (!super.modifyScope(scope, store)) {
				return false;
			}
			
			// Reevaluate the properties in case other widgets' process methods were invoked.
			initPasswordProps();
			
			// Set the current user of the scope to the target user.
			scope.setCurrentUser(targetUser);
			
			SimpleProperties.saveBoolean(scope, VAR_MANAGED_EXTERNALLY, managedExternally);
			if (managedExternally) {
				// The principal is exposed only when managed externally, so the template can show
				// where it is managed.
				scope.setCurrent(Principal.class, targetUser.getPrincipalImpl());
			}

			SimpleProperties.saveBoolean(scope, VAR_CHANGE_REQUIRED, requireChange);
			SimpleProperties.saveBoolean(scope, VAR_CHANGE_DISABLED, disableChange);
			SimpleProperties.saveBoolean(scope, "setting.readonly", isReadOnly());

            // The field is cleared when the user must set a new password.
            if (isOwnPassword && requireChange) {
                // Clear the value.
                SimpleProperties.saveString(scope, "setting.value", "");
            }
			
			return true;
		}
		
		/**
		 * The requirements of the target user must be enforced only if the target user is not managed externally.
		 */
		@Override
		protected boolean enforceRequirements(Scope scope) {
			if (managedExternally) {
				return false;
			}
			return true;
		}

		/** Overriding the requirement enforcement user because it is based on the target user. */
		@Override
		protected User getEnforceRequirementsUser() {			
			if (managedExternally) {
				// A null user means no password rules are checked for externally managed accounts.
				return null; // Pass in a null user here so we won't enforce any requirements.
			}
			return targetUser;
		}
    }
	
	/** Custom widget editor to implement the behavior */
	@Override
	public final SettingEditor getEditor(SettingContainer container) {
		ExistingUserPassword.Editor ret = new ExistingUserPassword.Editor();
		ret.init(this, container);
		return ret;
	}
}
