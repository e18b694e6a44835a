/*
 * Picks one of three yes/no editors for whether external profile pictures are allowed, based on
 * the container's user. With no user, the server-default editor is used; it inverts what is stored
 * and succeeds only when the current user directory allows external pictures. An eligible user
 * gets labels that name their account and, when editing someone else, the user directory. An
 * ineligible user gets an editor whose modifyScope always returns false.
 */
package com.bralatix.settings.special;

import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.settings.YesNo;

import core.traction.journal.atom.User_;

import tsi.auth.AuthProvider;
import tsi.sdk.admin.principal.PrincipalUtil;

/**
 * Implementation of the <code>external_user_profile_pictures_allowed</code>
 * setting.
 */
public final class AllowExternalUserProfilePicturesSelect extends YesNo {

    private static final class EligiblePrincipalUserEditor extends YesNoEditor {

        private final User containerUser;

        private final Principal principal;

        private final boolean me;

        /**
         * me is true when the container's user is the user of the current context.
         */
        private EligiblePrincipalUserEditor(User containerUser, Principal principal, boolean me) {
            this.containerUser = containerUser;
            this.principal = principal;
            this.me = me;
        }

        @Override
        public final void init(Setting setting) {
            super.init(setting);
            String accountName = this.principal.getName();
            // Editing one's own account changes only the description; the label and tip keep their
            // values from the superclass.
            if (this.me) {
                this.desc = i18n.core("setting_user_self_ext_profile_picture_allowed_description", new String[]{accountName});
            } else {
                // For another user, the label names the current user directory's display name, and
                // the description names the account being edited.
                this.label = i18n.core("setting_user_other_ext_profile_picture_allowed_displayname", new String[]{AuthProvider.getCurrentUserDirectory().getDisplayName()});
                this.desc = i18n.core("setting_user_other_ext_profile_picture_allowed_description", new String[]{accountName});
                this.tip = i18n.core("setting_user_other_ext_profile_picture_allowed_tip");
            }
        }

    }

    private static final class IneligiblePrincipalUserEditor extends YesNoEditor {

        @Override
        public final boolean modifyScope(Scope scope, GetProperty store) {
            // The superclass still fills the scope, but its result is ignored and false is always
            // returned.
            super.modifyScope(scope, store);
            return false;
        }
    }

    private static final class ServerDefaultEditor extends YesNoEditor {

        @Override
        public final void init(Setting setting) {
            super.init(setting);
            this.label = i18n.core("setting_user_default_ext_profile_picture_allowed_displayname");
            this.desc = i18n.core("setting_user_default_ext_profile_picture_allowed_description");
            this.tip = i18n.core("setting_user_default_ext_profile_picture_allowed_tip");
        }

        @Override
        protected final boolean shouldInvertValues(Setting setting) {
            // The stored server default is the inverse of the displayed choice.
            return true;
        }

        @Override
        public final boolean modifyScope(Scope scope, GetProperty store) {
            if (super.modifyScope(scope, store)) {
                // Even after a successful superclass call, the result is false unless the current
                // user directory reports that it uses external profile pictures.
                return AuthProvider.getCurrentUserDirectory().useExternalUserProfilePictures();
            }
            return false;
        }
    }

    @Override
    public final SettingEditor getEditor(SettingContainer container) {
        User containerUser = container.getUser();
        SettingEditor editor;
        // A container with no user means the setting is the server-wide default.
        if (containerUser == null) {
            editor = new ServerDefaultEditor();
        } else if (PrincipalUtil.checkExternalProfilePictureEligibleQ((User_) containerUser)) {
            editor = new EligiblePrincipalUserEditor(containerUser, //
                    containerUser.getPrincipal(container.getContext()), //
                    containerUser.equals(container.getContext().getUser()));
        } else {
            editor = new IneligiblePrincipalUserEditor();
        }
        editor.init(this);
        return editor;
    }
}
