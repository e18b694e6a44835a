/*
 * Password change setting for an existing account, built on PasswordChange, that decides who may
 * see and use the editor and how the current password is checked. The editor caches flags about
 * the target user: whether the password is managed externally, whether a change is required or
 * disabled, and whether it is the user's own account. It reads them at construction and again in
 * modifyScope. Those flags drive the read-only state, the scope variables and whether password
 * requirements are enforced. The current password check depends on the requesting user's role, not
 * the target's.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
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

public final class ExistingUserPassword extends PasswordChange {

    private static final class Editor extends PasswordChange.Editor {

        /**
         * Template variable names under which modifyScope publishes the cached flags.
         */
        private static final String VAR_CHANGE_REQUIRED = "setting.password.change.required";
        private static final String VAR_CHANGE_DISABLED = "setting.password.change.disabled";
        private static final String VAR_MANAGED_EXTERNALLY = "setting.password.external";

        private final User_ targetUser;
        private final UserDataInterpreter targetUserData;

        /**
         * These flags can go stale between construction and rendering, so initPasswordProps runs
         * again in modifyScope.
         */
        private boolean managedExternally;
        private boolean requireChange;
        private boolean disableChange;
        private boolean isOwnPassword;

        private Editor(SettingContainer container, Setting setting) {
            super(container, setting);
            // The container's user is cast to User_ and its data interpreter fetched at once, so a
            // container without a user fails here with an exception.
            this.targetUser = (User_) container.getUser();
            this.targetUserData = targetUser.getUserDataInterpreter();
            this.initPasswordProps();
        }


        @Override protected boolean requireCurrent() {
            if (this.container instanceof FinishInvitation) {
                // Finishing an invitation does not ask for the current password.
                return false;
            }
            return super.requireCurrent();
        }


        private final void initPasswordProps() {
            this.managedExternally = this.targetUser.isExternalAccount();
            this.requireChange = this.targetUserData.passwordChangeRequiredAtNextInteractiveLogin();
            this.disableChange = this.targetUserData.passwordChangeDisabled();
            this.isOwnPassword = this.targetUser.isRequestingUser(this.getContext());
        }


        /**
         * Checks the password against the requesting user, not the target. The owner is checked
         * with the owner password check. Super and visitor users pass only with a blank password,
         * and only if they are user admins for the target; anyone else must give their own
         * password. For example, a user admin who is super and enters "x" is rejected, while an
         * empty entry is accepted.
         */
        @Override protected final boolean checkCurrentPassword(GetProperty form, GetPutProperty store, String currentPassword) {
            if (currentPassword == null) {
                return false;
            }
            // ADMIN is allowed to enter blank current password
            Context_ ctx = (Context_) this.getContext();
            User_ user = ctx.user();
            if (user.isOwner()) {
                return UserAdmin.checkOwnerPasswordQ(currentPassword);
            }
            else {
                if (user.isSuper() || user.isVisitor()) {
                    if (ctx.getSecurityManager().checkUserAdminQ(this.targetUser)) {
                        if (StringUtils.isBlank(currentPassword)) {
                            return true;
                        }
                    }
                    return false;
                }
            }
            return user.testPassword(currentPassword);
        }


        @Override protected final String getCurrentPasswordCheckFailedMessage() {
            return i18n.core("password_error_message_wrong_current_password");
        }


        @Override protected final String getConfirmedPasswordCheckFailedMessage() {
            return i18n.core("password_error_message_confirmation_mismatch");
        }


        @Override protected final String getPasswordChangeConfirmationMessage() {
            if (this.targetUser.isRequestingUser(this.getContext())) {
                return i18n.core("password_confirmation_message_current");
            }
            return i18n.core("password_confirmation_message_other");
        }


        @Override protected final void checkNewPasswordValidX(String newPassword) throws IllegalPasswordException {
            PasswordUtil.checkNewPasswordLegalX(this.targetUser, newPassword);
        }


        /**
         * The editor never sends the stored password back, so the field always starts empty.
         */
        @Override public String getCurrentValue(GetProperty store) {
            return "";
        }


        @Override protected final boolean canProcessChange() {
            return !this.isReadOnly();
        }


        /**
         * Externally managed passwords are always read-only. A required change on one's own
         * account overrides a disabled change, so own, required and disabled gives an editable
         * field. Otherwise one's own password is read-only only when change is disabled, and
         * another user's password is always editable here.
         */
        private final boolean isReadOnly() {
            if (this.managedExternally) {
                return true;
            }
            if (this.isOwnPassword) {
                if (this.requireChange) {
                    return false;
                }
                return this.disableChange;
            }
            else {
                return false;
            }
        }


        /**
         * Accounts with no user or with a built-in account are never offered this editor.
         */
        private final boolean isEligibleTargetUser() {
            if ((this.targetUser == null)
                || this.targetUser.isBuiltInAccount()
            ) {
                return false;
            }
            return true;
        }


        /**
         * A user with a pending required change may see the editor for their own account; in any
         * other case the requesting user must pass the user admin check for the target.
         */
        private final boolean isEligibleAdminUser() {
            Context context = this.getContext();
            if (this.requireChange && Objects.equals(this.targetUser, context.getUser())) {
                return true;
            }
            if (context.getSecurityManager().checkUserAdminQ(this.targetUser)) {
                return true;
            }
            return false;
        }


        /**
         * The base scope setup runs only after both eligibility checks pass. The flags are then
         * refreshed so the published booleans match the current user data.
         */
        @Override public boolean modifyScope(Scope scope, GetProperty store) {
            if (this.isEligibleTargetUser() && this.isEligibleAdminUser()) {
                if (!super.modifyScope(scope, store)) {
                    return false;
                }
                this.initPasswordProps();
                // The target becomes the scope's current user so templates describe the account
                // being changed rather than the requester.
                scope.setCurrentUser(this.targetUser);
                SimpleProperties.saveBoolean(scope, VAR_MANAGED_EXTERNALLY, this.managedExternally);
                if (this.managedExternally) {
                    // The principal is only published for externally managed accounts.
                    scope.setCurrent(Principal.class, this.targetUser.getPrincipalImpl());
                }
                SimpleProperties.saveBoolean(scope, VAR_CHANGE_REQUIRED, this.requireChange);
                SimpleProperties.saveBoolean(scope, VAR_CHANGE_DISABLED, this.disableChange);
                SimpleProperties.saveBoolean(scope, "setting.readonly", this.isReadOnly());
                // A forced change on one's own account clears setting.value so the form starts
                // empty.
                if (this.isOwnPassword && this.requireChange) {
                    SimpleProperties.saveString(scope, "setting.value", "");
                }
                return true;
            }
            return false;
        }


        /**
         * Externally managed passwords skip requirement enforcement, which matches the null user
         * returned by getEnforceRequirementsUser.
         */
        @Override protected boolean enforceRequirements(Scope scope) {
            if (this.managedExternally) {
                return false;
            }
            return true;
        }


        /**
         * @return <code>null</code> to cause a user to not be set in the
         * validation of password requirements; otherwise, the user,
         * which may be different than the target user.
         */
        @Override protected User getEnforceRequirementsUser() {
            if (this.managedExternally) {
                return null;
            }
            return this.targetUser;
        }
    }


    public ExistingUserPassword(Configuration config) {
        super(config);
    }


    @Override public final SettingEditor getEditor(SettingContainer container) {
        return new Editor(container, this);
    }

}
