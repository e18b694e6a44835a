package com.bralatix.sdk.live.tag;

import com.bralatix.sdk.live.NotificationManager;
import com.bralatix.sdk.sdl.Scope;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Set;

/**
 * Deletes the notifications named by the guids attribute.
 */
public class NotificationsDelete extends NotificationManagerOperationTag {

    @Override
    protected final void doOperation(Scope scope, NotificationManager notifications) {
        // Empty guids skip the delete call, so a missing attribute deletes nothing.
        final Set<String> guids = getTargets(scope);
        if (!CollectionsUtil.isNullOrEmpty(guids)) {
            notifications.deleteByNotificationGuids(guids);
        }
    }

    /**
     * Overridable so subclasses can supply guids from elsewhere.
     */
    protected Set<String> getTargets(Scope scope) {
        return getIdSetFromAttributeValue(scope, ATTR_GUIDS);
    }
}
