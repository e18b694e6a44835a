/*
 * Loop tag over the notification profiles in a user's preferences. Each profile in turn becomes
 * the current NotificationProfile in the loop scope.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.User;
import com.bralatix.sdk.event.NotificationProfile;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;

public class UserNotificationProfiles extends SimpleIteratorLoopTag<NotificationProfile> {

    @Override
    protected final Iterable<? extends NotificationProfile> getValues(
            Scope parentScope, Scope scope) {
        // The user is read from the parent scope. With no user, getValues returns null.
        final User user = getUser(parentScope);

        if (user == null) {
            return null;
        } else {
            return user.getUserPreferences(parentScope.getContext()).getNotificationProfiles();
        }
    }

    @Override
    protected void modifyScope(Scope scope,
            Iterable<? extends NotificationProfile> values,
            NotificationProfile next, int i) {
        scope.setCurrent(NotificationProfile.class, next);
    }

    /**
     * Defaults to the scope's current user; subclasses can choose another user.
     */
    protected User getUser(Scope scope) {
        return scope.getCurrentUser();
    }

}
