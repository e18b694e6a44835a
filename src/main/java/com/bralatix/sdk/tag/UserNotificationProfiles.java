/*
 * Loops over the notification profiles of the user that getUser returns, which is by default the
 * scope's current user. getValues reads the profiles from that user's preferences. modifyScope
 * then makes each profile the current NotificationProfile for its iteration.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.event.NotificationProfile;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;

/**
 * Loop over the NotificationProfiles of the current user of the scope.
 */
public class UserNotificationProfiles extends SimpleIteratorLoopTag<NotificationProfile> {

    public UserNotificationProfiles(Configuration config) {
        super(config);
    }

    @Override
    protected final Iterable<? extends NotificationProfile> getValues(Scope scope, Scope localScope) {
        User user = getUser(scope);
        // Without a user there are no preferences to read, so null is returned instead of
        // profiles.
        if (user == null) {
            return null;
        }
        return user.getUserPreferences(scope.getContext()).getNotificationProfiles();
    }

    @Override
    protected void modifyScope(Scope scope, Iterable<? extends NotificationProfile> values, NotificationProfile profile, int loopCounter) {
        // Each iteration replaces the previous profile, so child tags see only the profile of
        // their own iteration.
        scope.setCurrent(NotificationProfile.class, profile);
    }

    /**
     * Find out which user we should be getting preferences for.
     */
    protected User getUser(Scope scope) {
        return scope.getCurrentUser();
    }

}
