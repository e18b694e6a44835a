/*
 * Edits a user's email addresses, keeping the preferred one first in the stored list. process
 * rebuilds the list from the form's "existing" and "preferred" fields and the submitted value.
 * modifyScope fills "setting.value" and "existing" from a user found through the container
 * configuration, or copies "setting.value" when no user is found. Visibility is decided by
 * NotificationProfileSelect checks.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.settings.TextArea;
import com.bralatix.settings.special.NotificationProfileSelect;

import core.traction.journal.atom.User_;

import java.util.ArrayList;
import java.util.List;

import tsi.sdk.settings.containers.UserSettings;

public class PreferredEmail extends TextArea {

    public static class Editor extends TextArea.Editor {
        protected static final String EXISTING = "existing";

        protected static final String PREFERRED = "preferred";

        public Editor(SettingContainer container, Setting setting) {
            super(container, setting);
        }

        @Override
        public boolean process(GetProperty form, GetPutProperty store) {
            String newPreferred = SimpleProperties.loadString(form, null, null);

            // A null value means the field was not submitted; the stored list stays as it was and
            // the call succeeds.
            if (newPreferred == null) {
                // No value submitted...
                //
                return true;
            }

            List<String> existingEmails = new ArrayList<String>();
            SimpleProperties.loadList(form, EXISTING, existingEmails, 1);

            String preferred = SimpleProperties.loadString(form, PREFERRED, "");

            // The previous preferred address is dropped and not added back unless it equals the
            // new one. For example, with existing [a,b,c], preferred a and new c: removing a gives
            // [b,c], removing c gives [b], and the saved list is [c,b].
            existingEmails.remove(preferred);

            // Only the first occurrence is removed, so the new address is not listed twice when it
            // already appeared once.
            existingEmails.remove(newPreferred);
            List<String> tempExisting = new ArrayList<String>();
            tempExisting.add(newPreferred);
            tempExisting.addAll(existingEmails);
            existingEmails = tempExisting;

            // The reordered list replaces the value under the setting's own key.
            SimpleProperties.saveList(store, null, existingEmails, 1);
            return true;
        }

        @Override
        public boolean modifyScope(final Scope scope, GetProperty store) {
            if (!super.modifyScope(scope, store)) {
                return false;
            }

            User_ user = UserSettings.getUserByIdNameOrPrincipal(scope.getContext(),
                    getContainerConfigurationProperties());

            // When a user is found, the template gets that user's preferred address and local
            // address list.
            if (user != null) {
                scope.setVariable("setting.value", user.getPreferredEmail(scope.getContext()));

                scope.setVariable(EXISTING, user.getUserDataInterpreter().getEmailAddresses().getLocal());
            } else {
                // With no user, "existing" mirrors whatever "setting.value" the scope already
                // holds.
                scope.setVariable(EXISTING, scope.getVariable("setting.value"));
            }

            return true;
        }
    }

    public PreferredEmail(Configuration configuration) {
        super(configuration);
    }

    @Override
    public SettingEditor getEditor(SettingContainer container) {
        return new Editor(container, this);
    }

    /**
     * With no container user the setting is hidden. Otherwise visibility depends on whether the
     * context may see that user's profile details.
     */
    @Override
    public final boolean hasRequiredPermission(SettingContainer container) {
        User user = container.getUser();

        if (user == null) {
            // No user, nothing to see
            return false;
        }

        return user != null && NotificationProfileSelect.canSeeProfileDetails(container.getContext(), user);
    }

    /**
     * Without a container, the check only asks whether any profile details are visible in this
     * context.
     */
    @Override
    public final boolean hasRequiredPermission(Context context) {
        return NotificationProfileSelect.canSeeAnyProfileDetails(context);
    }
}
