/*
 * Picks one of three yes/no editors based on the container's user. With no user it returns
 * ServerDefaultEditor, whose labels are always inverted and which reports itself shown only when
 * the current user directory uses external profile pictures. An eligible user gets
 * EligiblePrincipalUserEditor, whose wording depends on whether that user is the context's own
 * user. Any other user gets IneligiblePrincipalUserEditor, whose modifyScope always returns false.
 */
package com.bralatix.settings.special;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.settings.YesNo;

import core.traction.journal.atom.User_;

import tsi.auth.AuthProvider;
import tsi.sdk.admin.principal.PrincipalUtil;

/**
 * A yes/no setting controlling whether profile pictures from the external user directory may be
 * used. Without a container user it edits the server default; for users not eligible for
 * external profile pictures the editor is not shown.
 */
public final class AllowExternalUserProfilePicturesSelect extends YesNo {

    public AllowExternalUserProfilePicturesSelect(Configuration config) {
        super(config);
    }

    private static final class EligiblePrincipalUserEditor extends YesNoEditor {
        private final User         containerUser;
        private final Principal    principal;
        /**
         * True when the edited user equals the context's user; the inherited label and tip are
         * then kept and the self-description is used.
         */
        private final boolean      me;

        private EligiblePrincipalUserEditor(
                SettingContainer container, AllowExternalUserProfilePicturesSelect setting,
                User containerUser,
                Principal principal,
                boolean me) {
            super(container, setting);

            this.containerUser = containerUser;
            this.principal     = principal;
            this.me = me;
        }

        @Override
        protected final String getLabel(Scope scope) {
            if (me) {
                return super.getLabel(scope);
            }

            // For another user, the label takes the current user directory's display name as its
            // single message argument.
            final String nameDirectory = AuthProvider.getCurrentUserDirectory().getDisplayName();
            return i18n.core("setting_user_other_ext_profile_picture_allowed_displayname", new String[]{nameDirectory});
        }

        @Override
        protected final String getDescription(Scope scope) {
            if (me) {
                // Both the self and the other-user description take the principal's name as their
                // one argument.
                return i18n.core("setting_user_self_ext_profile_picture_allowed_description", new String[]{getAccountName()});
            } else {
                return i18n.core("setting_user_other_ext_profile_picture_allowed_description", new String[]{getAccountName()});
            }
        }

        @Override
        protected final String getTip(Scope scope) {
            if (me) {
                return super.getTip(scope);
            } else {
                return i18n.core("setting_user_other_ext_profile_picture_allowed_tip");
            }
        }

        private final String getAccountName() {
            return principal.getName();
        }
    }

    private static final class IneligiblePrincipalUserEditor extends YesNoEditor {
        public IneligiblePrincipalUserEditor(SettingContainer container,
                                             YesNo setting) {
            super(container, setting);
        }

        @Override
        public final boolean modifyScope(Scope scope, GetProperty store) {
            // The superclass still runs for its effect on the scope, but its result is ignored and
            // false is returned in every case.
            super.modifyScope(scope, store);
            return false;
        }
    }

    private static final class ServerDefaultEditor extends YesNoEditor {
        public ServerDefaultEditor(SettingContainer container,
                                   YesNo setting) {
            // Passes true directly instead of reading "invertvalues", so here the "true" option is
            // labeled "no" whatever the configuration says.
            super(container, setting, true);
        }

        @Override
        public final boolean modifyScope(Scope scope, GetProperty store) {
            if (!super.modifyScope(scope, store)) {
                return false;
            }

            // Even after the scope is filled, the editor reports false when the current user
            // directory does not use external profile pictures.
            return AuthProvider.getCurrentUserDirectory().useExternalUserProfilePictures();
        }

        @Override
        protected final String getLabel(Scope scope) {
            return i18n.core("setting_user_default_ext_profile_picture_allowed_displayname");
        }

        @Override
        protected final String getDescription(Scope scope) {
            return i18n.core("setting_user_default_ext_profile_picture_allowed_description");
        }

        @Override
        protected final String getTip(Scope scope) {
            return i18n.core("setting_user_default_ext_profile_picture_allowed_tip");
        }
    }

    @Override
    public final SettingEditor getEditor(SettingContainer container) {
        User containerUser = container.getUser();
        if (containerUser == null) {
            return new ServerDefaultEditor(container, this);
        } else if (PrincipalUtil.checkExternalProfilePictureEligibleQ((User_) containerUser)) {
            // The principal is resolved through the container's context, and the self flag
            // compares the edited user with the context's user using equals.
            return new EligiblePrincipalUserEditor(
                    container, this, containerUser, containerUser.getPrincipal(container.getContext()), containerUser.equals(container.getContext().getUser())
            );
        } else {
            return new IneligiblePrincipalUserEditor(container, this);
        }
    }
}
