package tsi.sdk.settings;

import com.bralatix.sdk.Context;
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

/**
 * A widget to change a user name.
 *   This widget only accepts changes if the target user is a real user, and the change is made
 *   either by the target user or by a server administrator.
 */
public final class ExistingUserName extends Setting {

    // Standard setting methods
    // ========================

    public final SettingEditor getEditor(SettingContainer container) {
        Editor ret = new Editor();
        ret.init(container, this);
        return ret;
    }

    // Editor class
    // ============

    private static final class Editor extends AbstractSettingEditor {

        // These members are filled in by init()...
        private int managingUserId;
        private int targetUserId;
        private Context context;

        public final void init(SettingContainer container, Setting inSetting) {
            super.init(inSetting);

            // Target user id...
            User targetUser = container.getUser();
            if (targetUser == null) {
                // No target user defined, use the null user id...
                targetUserId = -102;
            }
            else {
                targetUserId = targetUser.getId();
            }

            // Context and managing user...
            context = container.getContext();
            // The managing user is the one making the request, which may differ from the target
            // user being edited.
            managingUserId = container.getContext().getUser().getId();
        }

        // Utilities not overriding superclass methods
        // -------------------------------------------

        private final User getTargetUser() {
            // The target is reloaded by id on each call rather than kept from init.
            return Engine.atoms.getUser(targetUserId);
        }

        private final boolean targetUserIsNonNullNamedAccount() {
            User targetUser = getTargetUser();
            if (targetUser != null && targetUser.isValid() && !targetUser.isVisitor()) {
                return true;
            } else {
                return false;
            }
        }

        private final boolean canChangeTargetUserName() {
            // Only valid, non-visitor targets can be renamed, and then only by themselves or by a
            // server admin.
            if (targetUserIsNonNullNamedAccount()) {
                if (targetUserId == managingUserId) {
                    // Managing user and target user id the same --> ok.
                    return true;
                }
                else if (context.getSecurityManager().checkServerAdminQ()
                      && getTargetUser().isValid()) {
                    return true;
                }
            }
            return false;
        }

        // Overrides of methods in superclasses
        // --------------------------------

        public final boolean process(GetProperty inForm, GetPutProperty store) {
            if (!canChangeTargetUserName()) {
              // Returning true without storing anything makes an unauthorised or absent submission
              // a silent no-op rather than an error.
              return true;
            }

            String newUserName = SimpleProperties.loadString(inForm, null, null);
            if (newUserName == null) {
              return true;
            }
            // Surrounding whitespace is trimmed before comparing and validating, so " bob " is
            // treated as "bob".
            newUserName = newUserName.trim();

            User targetUser = getTargetUser();
            // If the user name did not change, then do not do any checks.
            //
            if (newUserName.equals(targetUser.getName())) {
                return true;
            }

            // Check that the user name is valid and available.
            //
            mainErrorMessage = UserAdmin.getUserNameError(newUserName, targetUser.getId()).getMessage();
            if (mainErrorMessage == null) {
                // If there was no error, set new name in target user.
                store.putProperty(null, newUserName);
                return true;
            }
            else {
                return false;
            }
        }

        public final String getCurrentValue(GetProperty store) {
            if (!targetUserIsNonNullNamedAccount()) {
                return null;
            }
            GetProperty localStore = store.getLocals();
            // A value already in the local store, such as one just processed, takes precedence
            // over the saved user name.
            String userNameFromStore = super.getCurrentValue(localStore);
            if (userNameFromStore == null) {
                User targetUser = getTargetUser();
                if (!targetUser.isValid()) {
                    throw new IllegalArgumentException("Changing the user name for an existing account requires a target user (code 1).");
                }
                return targetUser.getName();
            }
            else {
                return userNameFromStore;
            }
        }

        public final boolean modifyScope(Scope scope, GetProperty store) {
            if (!canChangeTargetUserName()) {
                // User does not have the right to change another user's user name.
                return false;
            }

            if (!super.modifyScope(scope, store)) {
                return false;
            }

            // Now set the value...
            //
            SimpleProperties.saveString(scope, "setting.value", getCurrentValue(store));
            return true;
        }
    }
}
