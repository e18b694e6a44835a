/*
 * Deletes the current user's notifications whose guids are listed in the "guids" attribute. The
 * inherited eval runs this only for named accounts.
 */
package com.bralatix.sdk.live.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.live.NotificationManager;
import com.bralatix.sdk.sdl.Scope;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Set;

public class NotificationsDelete extends NotificationManagerOperationTag {

    public NotificationsDelete(final Configuration config) {
        super(config);
    }

    @Override
    protected final void doOperation(final Scope scope, final NotificationManager notifications) {
        final Set<String> guids = getTargets(scope);
        // A blank attribute yields an empty set, and then no delete call is made at all.
        if (!CollectionsUtil.isNullOrEmpty(guids)) {
            notifications.deleteByNotificationGuids(guids);
        }
    }

    /**
     * Subclasses can override this to take guids from somewhere other than the attribute.
     */
    protected Set<String> getTargets(final Scope scope) {
      return getIdSetFromAttributeValue(scope, ATTR_GUIDS);
    }
}
