package core.traction.sdk.event;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.event.EventContext;
import com.bralatix.sdk.event.NotifyUsers;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;
import java.util.Set;

import tsi.config.ConfigurationManager;
import tsi.config.ListenerConfig;

/**
This is a wrapper which finds another listener and determines whatever
users the other listener determines, based on the configuration of the
other listener.  This lets us configure more than one event listener
that runs on different planes, or as different users, or flooding to 
different levels, or what have you, yet determines "who to notify" once.
This could be useful when someone is using a built-in listener and have
the need/desire to run their own "in addition to the built-in listener"
but want the same set of users notified.

 */
public class OtherListenerNotifyUsers extends NotifyUsers
{
    public static final String PROP_OTHER_LISTENER = "notifyusers_other_listener";

    @Override
    public void addUsersToNotify(Context context, EventContext eventContext, Set<User> recipients)
    {
        // The other listener is looked up again on every call, so renaming or removing it takes
        // effect without reconfiguring this one. When it is missing, no users are added and only a
        // warning is logged.
        final ListenerConfig listener = getOtherListener();
        if(listener != null)
            listener.getNotifyUsers().addUsersToNotify(context, eventContext, recipients);
    }
    
    /**
     * Returns null when no listener has the configured name; callers must handle that.
     */
    private final ListenerConfig getOtherListener()
    {
        final String listenerName = SimpleProperties.loadString(getConfiguration(), PROP_OTHER_LISTENER);
        ListenerConfig listener = ConfigurationManager.getEventListenerFactory().getListenerConfig(listenerName); 
        if(listener == null)
        {
            Debug.logWarning("OtherListenerNotifyUsers can't find other listener " + listenerName + " to find out what users to notify for listener " + getConfiguration());
        }
        return listener;
    }

    @Override
    public boolean validateConfiguration(Configuration config, PrintWriter errorStream)
    {
        // Only checks that a name is present, not that a listener by that name exists; a wrong
        // name shows up later as a warning and an empty recipient set.
        if(requireNonEmptyProperty(PROP_OTHER_LISTENER, config, errorStream))
            return true;
        else
            return false;
    }

    @Override
    public final String getUsersDisplay()
    {
        final ListenerConfig listener = getOtherListener();
        if(listener == null)
            return i18n.core("Unknown");
        // Shows the other listener's description so the display matches whoever that listener
        // actually notifies.
        return listener.getNotifyUsers().getUsersDisplay();
    }
}
