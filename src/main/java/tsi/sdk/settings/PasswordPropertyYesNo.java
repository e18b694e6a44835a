package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.settings.YesNo;

import core.traction.journal.atom.User_;

/**
 * Permission check for whether user can see the password property. Optional argument 
 * "allow_for_self_administrator" indicates that this property can be seen
 * when one is the same as the user being inspected, if the ServerAdmin
 * permission is granted.
 *
 */
public final class PasswordPropertyYesNo extends YesNo {

    private static final class Editor extends YesNo.YesNoEditor {
    
        private static final String PROP_ALLOW_FOR_SELF_ADMINISTRATOR = "allow_for_self_administrator";
        
        private final User_ targetUser;
        private final boolean allowForSelfAdministrator;
        
        public Editor(SettingContainer container, YesNo setting) {
            super(container, setting);
            // The target user is the container's user, which may differ from the user viewing the
            // page.
            targetUser = (User_) container.getUser();
            allowForSelfAdministrator = SimpleProperties.loadBoolean(setting.getConfiguration(),
                    PROP_ALLOW_FOR_SELF_ADMINISTRATOR,
                    false);
        }

        @Override
        public final boolean modifyScope(Scope scope, GetProperty store) {
            if (!super.modifyScope(scope, store)) {
                return false;
            }

            if (targetUser.isExternalAccount()) {
                return false;
            }

            // Compares against the user making the request, read from the scope's context rather
            // than from the container.
            if (targetUser.equals(scope.getContext().getUser())) {
                if (targetUser.getUserDataInterpreter().passwordChangeRequiredAtNextInteractiveLogin()) {
                    // Current user is required to choose a new password at next login.
                    return false;
                }

                if (allowForSelfAdministrator
                        && scope.getContext().getSecurityManager().checkServerAdminQ()) {
                    // Current user is a server admin -- permit editing targetUser's password.
                    return true;
                }

                // User is trying to edit own password, but that is prohibited
                // except to server admins with the allowForSelfAdministrator property.
                return false;
            }

            return scope.getContext().getSecurityManager().checkUserAdminQ(targetUser);
        }
    }

    public PasswordPropertyYesNo(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final SettingEditor getEditor(SettingContainer container) {
        return new Editor(container, this);
    }
    
} // PasswordPropertyYesNo
