/*
 * Lets someone rename an existing named account: either the account's own user or a server admin
 * acting on another valid account. The editor stores the user ids of the target and the acting
 * user, and looks the target up again each time it needs it. The same permission check gates both
 * process, which validates a trimmed new name and writes it to the store, and modifyScope, which
 * publishes the current name as setting.value.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AbstractSettingEditor;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;

import core.traction.Engine;

import tsi.admin.UserAdmin;

public final class ExistingUserName extends Setting {

    private static final class Editor extends AbstractSettingEditor {

        /**
         * Only ids are kept, so each getTargetUser call fetches the target again through
         * Engine.atoms instead of holding a User object.
         */
        private final int managingUserId;
        private final int targetUserId;


        public Editor(SettingContainer container, Setting setting) {
            super(container, setting);
            User targetUser = container.getUser();
            if (targetUser == null) {
                targetUserId = -102;
            }
            else {
                targetUserId = targetUser.getId();
            }
            // The acting user is taken from the request context, while the target comes from the
            // container, so the two can differ when one user edits another.
            managingUserId = container.getContext().getUser().getId();
        }


        private final User getTargetUser() {
            return Engine.atoms.getUser(targetUserId);
        }


        /**
         * Requires a target that exists, is valid and is not a visitor. Every other method checks
         * this before it touches the target's name.
         */
        private final boolean targetUserIsNonNullNamedAccount() {
            User targetUser = getTargetUser();
            if ((targetUser != null) && targetUser.isValid() && !targetUser.isVisitor()) {
                return true;
            }
            return false;
        }


        /**
         * Renaming is allowed when the target is the acting user's own account, or when the acting
         * user passes the server admin check.
         */
        private final boolean canChangeTargetUserName() {
            if (targetUserIsNonNullNamedAccount()) {
                if (targetUserId == managingUserId) {
                    return true;
                }
                if (getContext().getSecurityManager().checkServerAdminQ() && getTargetUser().isValid()) {
                    return true;
                }
            }
            return false;
        }


        @Override
        public final boolean process(GetProperty form, GetPutProperty store) {
            // Returning true without storing anything means a user without permission neither
            // changes the name nor causes a validation failure.
            if (!canChangeTargetUserName()) {
                return true;
            }

            String newUserName = SimpleProperties.loadString(form, null, null);
            if (newUserName == null) {
                return true;
            }
            // Surrounding whitespace is trimmed before comparing, so " bob " submitted for an
            // account already named "bob" is treated as no change and nothing is stored.
            newUserName = newUserName.trim();
            User targetUser = this.getTargetUser();
            if (newUserName.equals(targetUser.getName())) {
                return true;
            }

            // A null message from UserAdmin.getUserNameError means the name passed validation for
            // this user id. Only then is the new name put in the store, and any other result fails
            // the call and leaves the message for display.
            this.mainErrorMessage = UserAdmin.getUserNameError(newUserName, targetUser.getId()).getMessage();
            if (this.mainErrorMessage == null) {
                store.putProperty(null, newUserName);
                return true;
            }
            else {
                return false;
            }
        }


        @Override
        public final String getCurrentValue(GetProperty store) {
            if (!targetUserIsNonNullNamedAccount()) {
                return null;
            }

            // Only the local layer of the store is read. Without a local value, the target's
            // current name is returned.
            GetProperty localStore = store.getLocals();
            String userNameFromStore = super.getCurrentValue(localStore);
            if (userNameFromStore == null) {
                User targetUser = this.getTargetUser();
                if (targetUser.isValid()) {
                    return targetUser.getName();
                }
                // Reached only if the target user fetched at this moment is not valid.
                throw new IllegalArgumentException("Changing the user name for an existing account requires a target user (code 1).");
            }
            else {
                return userNameFromStore;
            }
        }


        @Override
        public final boolean modifyScope(Scope scope, GetProperty store) {
            // The permission check comes before the base setup, and setting.value is overwritten
            // afterwards so the template shows the stored or current name.
            if (!canChangeTargetUserName()) {
                return false;
            }
            if (!super.modifyScope(scope, store)) {
                return false;
            }
            SimpleProperties.saveString(scope, "setting.value", this.getCurrentValue(store));
            return true;
        }
    }


    public ExistingUserName(Configuration config) {
        super(config);
    }


    @Override
    public final SettingEditor getEditor(SettingContainer container) {
        return new Editor(container, this);
    }
}
