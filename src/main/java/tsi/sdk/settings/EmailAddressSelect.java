/*
 * Single-select setting whose options are the container user's email addresses, with the user's
 * preferred address as the hard-coded default. Permission checks delegate to the
 * notification-profile visibility rules. Without a container user, there are no options and the
 * editor declines to render.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.settings.Select;
import com.bralatix.settings.special.NotificationProfileSelect;

public final class EmailAddressSelect extends Select {

    public EmailAddressSelect(Configuration con) {
        super(con);
    }

    @Override
    public SettingEditor getEditor(SettingContainer container) {
        return new Editor(container, this);
    }

    @Override
    public final boolean hasRequiredPermission(SettingContainer sc) {
        Context context = sc.getContext();
        User      user  = sc.getUser();
        // Permission needs a container user whose profile details the current context may see; a
        // missing user always fails.
        if (   user != null 
            && NotificationProfileSelect.canSeeProfileDetails(context, user)) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean hasRequiredPermission(Context con) {
        // The context-only check passes if the context may see any user's profile details.
        return NotificationProfileSelect.canSeeAnyProfileDetails(con);
    }

    // inner classes

    public static final class Editor extends Select.SingleSelectEditor {

        public Editor(SettingContainer sc, Setting setting) {
            super(sc, setting);
            User user = sc.getUser();
            // A null user leaves the select with no options and a null address, which makes
            // modifyScope return false.
            if (user == null) {
                this.containerUserEmailAddress = null;
            } else {
                Context context = sc.getContext();
                this.containerUserEmailAddress = user.getPreferredEmail(context);
                // Options keep the order in which the user returns the addresses.
                for (String emailAddress : user.getEmailAddresses(context)) {
                    addOption(emailAddress);
                }
            }
        }

        @Override
        public final String getHardCodedDefault(GetProperty processedStore) {
            return this.containerUserEmailAddress;
        }

        @Override
        public final boolean modifyScope(Scope scope, GetProperty store) {
            // The editor declines to render whenever the address captured at construction is null,
            // which includes the case of no container user.
            if (containerUserEmailAddress == null) {
                // no container user
                return false;
            }
            return super.modifyScope(scope, store);
        }

        // fields

        private final String containerUserEmailAddress;
    }

    public static final String KEY_EMAILS = "emails";
}
