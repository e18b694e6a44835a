/*
 * A yes/no setting for the server digest switch whose editor also puts digest data into the page
 * scope. Once the base scope setup succeeds, a valid user from the container gets their preferred
 * email, their digest format code and the server digests corrected for their time zone. Without
 * such a user, only the digest list is set, corrected with a null time zone.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.settings.Select;
import com.bralatix.settings.YesNo;

import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.UserDataInterpreter;

import tsi.admin.ServerAdmin;

public class ServerDigestsOn extends YesNo {

    public static class Editor extends Select.SingleSelectEditor {

        protected final SettingContainer container;

        public Editor(SettingContainer container) {
            this.container = container;
        }

        @Override
        public boolean modifyScope(Scope scope, GetProperty store) {
            boolean ret = super.modifyScope(scope, store);
            // If the base editor declines the scope, no digest variables are added.
            if (!ret) {
                return false;
            }

            // The cast relies on the container's user, when present, being a User_.
            User_ user = (User_)container.getUser();
            if (user != null && user.isValid()) {
                modifyScopeForUser(scope, store, user);
            } else {
                // we were unable to determine the user, or this user isn't valid. Just
                // fallback to just providing server digest settings
                modifyScopeForNoUser(scope, store);
            }
            return true;
        }

        protected void modifyScopeForNoUser(Scope scope, GetProperty store) {
            scope.setVariable("digests.server",
                    DigestList.Editor.getCorrectedServerDigests(
                            ServerAdmin.getServerDataInterpreter().getAllDigestInfos(),
                            null ));
        }

        protected void modifyScopeForUser(Scope scope, GetProperty store, User_ user) {
            UserDataInterpreter userData = user.getUserDataInterpreter();
            scope.setVariable("preferredEmailAddress",
                    userData.getPreferredEmail());
            // The format is stored as its integer classic type code rather than as the format
            // object.
            scope.putIntProperty("serverDigestFormat",
                    userData.getServerDigestMessageFormat().classicTypeCode());
            scope.setVariable("digests.server",
                    DigestList.Editor.getCorrectedServerDigests(
                            ServerAdmin.getServerDataInterpreter().getAllDigestInfos(),
                            userData.getTimeZone() ));
        }

    }

    @Override
    public SettingEditor getEditor(SettingContainer container) {
        Editor editor = new Editor(container);
        editor.init(this);
        // Options are added after init, with values "true" and "false" and labels taken from the
        // core translations.
        editor.addOption("true", i18n.core("yes"));
        editor.addOption("false", i18n.core("no"));
        return editor;
    }

}
