package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.live.NotificationManager;
import com.bralatix.sdk.sdl.Scope;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Set;

/**
 * An SDL tag that deletes notifications, based on notification ID.
 * This tag takes the "guids" attribute, which contains a comma-separated
 * list of notification GUIDS corresponding to notifications to delete. 
 *
 */
public class NotificationsDelete extends NotificationManagerOperationTag {
    public NotificationsDelete(Configuration config) {
        super(config);
    }


    @Override
    protected final void doOperation(final Scope scope, final NotificationManager notifications) {
        // Empty or missing guids means nothing is deleted.
        final Set<String> guids = getTargets(scope);
        if (!CollectionsUtil.isNullOrEmpty(guids)) notifications.deleteByNotificationGuids(guids);
    }
    
    protected Set<String> getTargets(final Scope scope) {
        return getIdSetFromAttributeValue(scope, ATTR_GUIDS);
    }
    
}
