/*
 * Maps user event type strings to four shared dispatcher instances and, when dispatched, asks the
 * SDK event manager to schedule the listeners for a user event. getInstance resolves a type string
 * to one of the constants. dispatch builds the event context from the affected user, the current
 * time and the acting user taken from the context, and passes it on with a URL for the user.
 */
package core.traction.sdk.event;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.util.StringUtil;

import core.traction.journal.atom.User_;

import java.util.Date;

import tsi.sdk.Context_;

public final class UserEventDispatcher extends AbstractEventDispatcher
{
    public static final UserEventDispatcher CREATE = new UserEventDispatcher("user_create");
    public static final UserEventDispatcher EDIT_SETTINGS = new UserEventDispatcher("user_edit_settings");
    public static final UserEventDispatcher EDIT_NAME = new UserEventDispatcher("user_edit_name");
    public static final UserEventDispatcher TOGGLE_ACTIVE = new UserEventDispatcher("user_toggle_active");

    public final static UserEventDispatcher getInstance(final String eventType)
    {
        // A blank type is rejected here, before the switch; a non-blank but unlisted string falls
        // to the default branch and throws IllegalArgumentException.
        StringUtil.checkNotBlankX(eventType, "user event type");
        return switch (eventType)
        {
            case "user_create" -> CREATE;
            case "user_edit_settings" -> EDIT_SETTINGS;
            case "user_edit_name" -> EDIT_NAME;
            case "user_toggle_active" -> TOGGLE_ACTIVE;
            default -> throw new IllegalArgumentException("Unknown user event type '" + eventType + "'.");
        };
    }

    private UserEventDispatcher(final String eventType)
    {
        super(eventType);
    }

    public final void dispatch(final Context context, final User user)
    {
        // The cast throws ClassCastException unless the context is a Context_, which supplies the
        // acting user recorded as the event's author.
        final Context_ ctx = (Context_)context;

        final User_ authorUser = ctx.user();

        final SdkEventManager manager = SdkEventManager.getInstance();
        manager.scheduleListeners(
            ctx,
            EventContext_.forUserEvent(eventType, user, new Date(), authorUser),
            EventListenerUtil.getUrlForUser(ctx, user),
            null);
    }
}
