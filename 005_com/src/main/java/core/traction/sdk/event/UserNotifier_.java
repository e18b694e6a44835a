/*
 * Keeps one user-event notifier per event name. The four public constants register themselves in a
 * static map during class initialization, and getInstance returns them by name. notifyInternal
 * takes the context's current user as the author and passes the target user, its URL and the
 * current time to Notifier_.notifyOfUserEvent.
 */
package core.traction.sdk.event;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.event.UserNotifier;

import core.traction.journal.atom.User_;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import tsi.sdk.Context_;

public final class UserNotifier_ extends UserNotifier
{
    /**
     * This map is declared before the constants because static initializers run in order, and each
     * constant stores itself here.
     */
    private static final Map<String, UserNotifier_> eventName2notifier = new HashMap<>();

    public static final UserNotifier_ createUser_ = getOrCreateInstance("user_create");
    public static final UserNotifier_ editUserSettings_ = getOrCreateInstance("user_edit_settings");
    public static final UserNotifier_ editUserName_ = getOrCreateInstance("user_edit_name");
    public static final UserNotifier_ toggleUserActive_ = getOrCreateInstance("user_toggle_active");
    
    /**
     * A repeated name returns the stored instance, so each name maps to a single notifier.
     */
    private static final UserNotifier_ getOrCreateInstance(String eventName)
    {
        UserNotifier_ instance = eventName2notifier.get(eventName);
        if(instance != null)
            return instance;
        instance = new UserNotifier_(eventName);
        eventName2notifier.put(eventName, instance);
        return instance;
    }
    
    /**
     * For example, "user_edit_name" returns editUserName_; any other unknown name throws
     * IllegalArgumentException.
     */
    public static final UserNotifier_ getInstance(String eventName)
    {
        UserNotifier_ instance = eventName2notifier.get(eventName);
        if(instance != null)
            return instance;
        throw new IllegalArgumentException("No such user event type as " + eventName + ".");
    }
    
    private UserNotifier_(String event)
    {
        super(event);
    }
    
    private final void notify(Context context, User_ authorUser, User target)
    {
        // Null is passed where project events pass a ProjectPermissionsCheck, so no per-user
        // confirmation check is supplied here.
        Notifier_.notifyOfUserEvent(context, authorUser, super.event, target, EventListenerUtil.getUrlForUser(context, target), null, new Date());
    }

    final void notifyInternal(Context_ ctx, User target)
    {
        notify(ctx, ctx.user(), target);
    }

}
