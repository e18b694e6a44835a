/*
 * Sends notifications to each user's preferred email address and gives every user a single
 * notification profile. getNotificationProfiles builds that profile from an anonymous property
 * source whose getters read the captured user, so the address and id come from that user when they
 * are called.
 */
package com.bralatix.view.listener.notifier.transport;

import com.bralatix.sdk.User;
import com.bralatix.sdk.event.EventTransport;
import com.bralatix.sdk.event.NotificationProfile;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty2;

import java.util.Collection;
import java.util.Collections;

public class PreferredEmailTransport extends EmailTransport {

    @Override
    public final String getEmailAddress(User user, NotificationProfile prof) {
        // The profile argument is ignored, so every profile of this transport resolves to the same
        // preferred address.
        return user.getPreferredEmail();
    }

    @Override
    public Collection<? extends NotificationProfile> getNotificationProfiles(final User user) {
        // The returned list always holds exactly one profile and cannot be added to.
        return Collections.singletonList(getDefaultGenericNotificationProfileFromProperties(getProperties(user), user));
    }

    private final GetProperty2 getProperties(final User user) {
        return new EventTransport.GenericNotificationProfileGetProperty2() {
            @Override
            protected final int getUserId() {
                return user.getId();
            }

            @Override
            protected final String getName() {
                return "preferred-email";
            }

            @Override
            protected final String getDisplayName() {
                // Appends the preferred address in parentheses to the shared default label, while
                // the edit form uses the bare label.
                return i18n.core("setting_user_notifier_default_profile_default_value") + " (" + getAddress() + ")";
            }

            @Override
            protected final String getDisplayNameForEdit() {
                return i18n.core("setting_user_notifier_default_profile_default_value");
            }

            @Override
            protected final String getType() {
                // the transport's name, not the profile name
                return PreferredEmailTransport.this.getName();
            }

            @Override
            protected final String getAddress() {
                // Read again on each call, so it tracks the user's current preferred email.
                return user.getPreferredEmail();
            }

            @Override
            protected final String getMessageFormat() {
                return "html";
            }

            @Override
            protected final boolean isAutomatic() {
                return true;
            }
        };
    }
}
