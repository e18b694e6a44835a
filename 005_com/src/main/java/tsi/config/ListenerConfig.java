/*
 * Turns one event-listener configuration into runtime settings. setConfiguration resolves the
 * NotifyUsers implementation and the set of event names that trigger the listener. The remaining
 * getters read flags, the skin and a task manager from the same configuration on each call.
 * EventListenerImpl and DisplayProperties are views over this object's configuration, event set
 * and NotifyUsers. validateConfiguration returns true when it found errors.
 */
package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.EventListener;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.event.NotifyUsers;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.sdk.event.DefaultNotifyUsers;
import core.traction.sdk.event.EventData;
import core.traction.sdk.event.ListenerTaskManager;
import core.traction.sdk.event.NotificationListenerTaskManager;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.commons.lang3.StringUtils;

public final class ListenerConfig extends BackgroundTaskViewConfig
{
    public static final String PROP_NOTIFY_USERS = "notifyusers";

    public static final String PROP_EVENTS = "events";

    public static final String PROP_SKIP_QUEUE = "skip_queue";

    public static final String PROP_SKIN = "skin";

    public static final String PROP_REQUIRE_JOURNAL = "require_journal";
    public static final String PROP_REQUIRE_LICENSE = "require_license";

    public static final String PROP_TEMPLATES = "templates";
    public static final String PROP_PROXIES = "proxies";

    /**
     * Builds a NotifyUsers instance only to see whether one can be built. A ConfigurationException
     * is reported to errorStream and turned into false, and the instance is discarded.
     */
    private static final boolean hasValidNotifyUsers(Configuration test, PrintWriter errorStream)
    {
        try
        {
            getNotifyUsers(test);

            return true;
        }
        catch (ConfigurationException e)
        {
            errorStream.println("Failed to load a valid NotifyUsers implementation for "
                            + test + ": " + e);

            return false;
        }
    }

    private static final InstanceParameters<NotifyUsers> getNotifyUsersInstanceParams()
    {
        return SimplestInstanceParameters.createInstance(true, PROP_NOTIFY_USERS, NotifyUsers.class,
                        DefaultNotifyUsers.class, Debug.err);
    }

    /**
     * Resolves the implementation through the element loader from the notifyusers property, with
     * DefaultNotifyUsers given in the instance parameters. A null result becomes a
     * ConfigurationException, so callers never receive null.
     */
    private static final NotifyUsers getNotifyUsers(Configuration config) throws ConfigurationException
    {
        NotifyUsers notifyUsers = elementLoader().createConfiguredElement(config, getNotifyUsersInstanceParams()); 

        if (notifyUsers == null)
        {
            throw new ConfigurationException("No NotifyUsers implementation could be determined.");
        }

        return notifyUsers;
    }

    private static final Set<String> getEvents(Configuration config)
    {
        Set<String> events = new HashSet<>();
        SimpleProperties.loadList(config, PROP_EVENTS, events, 1);

        // With no events configured the listener gets the wildcard, so an empty list means every
        // event except init, as isEventTrigger shows.
        if (events.isEmpty())
        {
            events.add("*");
        }

        return events;
    }

    /**
     * Adapter returned by asEventListener. Its display methods read event types, users and display
     * properties from the enclosing ListenerConfig rather than holding copies.
     */
    private final class EventListenerImpl extends EventListener
    {
        private EventListenerImpl()
        {
            setConfiguration(ListenerConfig.this.getConfiguration());
        }

        @Override
        public final String toString()
        {
            StringBuilder ret = new StringBuilder();

            ret.append("EventListener (impl):");
            ret.append(getName());
            return ret.toString();
        }

        @Override
        public final GetProperty getDisplayProperties()
        {
            return ListenerConfig.this.getDisplayProperties();
        }

        @Override
        public final String getEventTypesDisplay(Context context)
        {
            // Event names and run-as users are shown only to server administrators; everyone else
            // sees a single question mark.
            if (context.getSecurityManager().checkServerAdminQ())
            {
                return ListenerConfig.this.getEventTypesDisplay();
            }
            return "?";
        }

        @Override
        public final String getRunAsUsersDisplay(Context context)
        {
            if (context.getSecurityManager().checkServerAdminQ())
            {
                return ListenerConfig.this.notifyUsers.getUsersDisplay();
            }
            return "?";
        }
    }

    private final class DisplayProperties implements GetProperty
    {
        private static final String PROP_EVENTS_DISPLAY = "events_display";
        private static final String PROP_RUN_AS_DISPLAY = "run_as_display";

        @Override
        public final String getProperty(String key)
        {
            // defaultString maps a null key to the empty string, because a switch on a null String
            // throws NullPointerException. Unknown keys fall through to null.
            switch (StringUtils.defaultString(key))
            {
                case PROP_RUN_AS_DISPLAY:
                    return getNotifyUsers().getUsersDisplay();
                case PROP_EVENTS_DISPLAY:
                    return getEventTypesDisplay();
            }
            return null;
        }

        @Override
        public final String[] getPropertyNames()
        {
            return new String[] {PROP_RUN_AS_DISPLAY, PROP_EVENTS_DISPLAY};
        }
    }

    /**
     * Final and copy-on-write: setConfiguration and setEventTriggers replace its contents in
     * place, while isEventTrigger and getEventTypesDisplay read it without locking.
     */
    private final Set<String>             events            = new CopyOnWriteArraySet<>();

    private final EventListenerImpl       eventListenerImpl = new EventListenerImpl();

    /**
     * Volatile so that a replacement made in setConfiguration is visible to readers on other
     * threads.
     */
    private volatile NotifyUsers          notifyUsers;

    @Override
    public String toString()
    {
        return simpleToString();
    }

    /**
     * Returns true (invalid) when the superclass check fails or no NotifyUsers can be built. The
     * NotifyUsers check runs only after the superclass check passes.
     */
    @Override
    public final boolean validateConfiguration(Configuration test, PrintWriter errorStream)
    {
        if (super.validateConfiguration(test, errorStream))
        {
            return true;
        }
        if (hasValidNotifyUsers(test, errorStream))
        {
            return false;
        }

        return true;
    }

    @Override
    public final void setConfiguration(Configuration config)
    {
        super.setConfiguration(config);

        // Resolved after the superclass has stored the configuration. If this throws, the event
        // set and the inner listener keep their previous values.
        notifyUsers = getNotifyUsers(config);

        CollectionsUtil.clearAndCopy(getEvents(config), events);

        eventListenerImpl.setConfiguration(config);
    }

    public final NotifyUsers getNotifyUsers()
    {
        return notifyUsers;
    }

    public final void setEventTriggers(Set<String> events)
    {
        CollectionsUtil.clearAndCopy(events, this.events);
    }

    /**
     * Exact names are matched before the wildcard, so init triggers only when listed by name.
     * Example: with events {*}, create gives true and init false; with {*, init}, init gives true;
     * a null event gives false.
     */
    public final boolean isEventTrigger(String event)
    {
        assert !events.isEmpty();
        if (event == null)
        {
            return false;
        }
        if (events.contains(event))
        {
            return true;
        }
        if (events.contains("*"))
        {
            if ("init".equals(event))
            {
                return false;
            }
            return true;
        }
        return false;
    }

    public boolean isEnabled()
    {
        return ServerConfiguration.getInstance().getServer().eventListenerEnabled(getName());
    }

    @Override
    protected final int getDefaultPriority()
    {
        return 5;
    }

    /**
     * This flag and the four after it are read from the configuration on every call. Defaults:
     * skip_queue false, require_journal true, require_license true, templates false, proxies true.
     */
    public final boolean skipQueue()
    {
        return SimpleProperties.loadBoolean(getConfiguration(), PROP_SKIP_QUEUE, false);
    }

    public final boolean requiresCurrentJournal()
    {
        return SimpleProperties.loadBoolean(getConfiguration(), PROP_REQUIRE_JOURNAL, true);
    }

    public final boolean requiresCurrentLicense()
    {
        return SimpleProperties.loadBoolean(getConfiguration(), PROP_REQUIRE_LICENSE, true);
    }

    public final boolean wantsTemplateEntryEvents()
    {
        return SimpleProperties.loadBoolean(getConfiguration(), PROP_TEMPLATES, false);
    }

    public final boolean wantsProxyEntryEvents()
    {
        return SimpleProperties.loadBoolean(getConfiguration(), PROP_PROXIES, true);
    }

    public final Skin getSkin()
    {
        String skinName = SimpleProperties.loadTrimmedOrEmpty(getConfiguration(), PROP_SKIN);

        // A missing or blank skin property means no skin, returned as null.
        if (skinName.isEmpty())
        {
            return null;
        }

        Skin skin = ConfigurationManager.getNormalSkinFactory().getSkin(skinName);

        // An unknown skin name is logged as a warning, and getSkinOrDefault is then asked for the
        // simple skin instead.
        if (skin == null)
        {
            Debug.logWarning(Debug.event,
                            new ConfigurationException("Unknown skin " + skinName + "."),
                            "The " + getName() + " event listener requested an unknown skin");

            skin = ConfigurationManager.getNormalSkinFactory().getSkinOrDefault("simple");
        }

        return skin;
    }

    public final ListenerTaskManager getListenerTaskManager(EventData eventData)
    {
        // Only the listener named notifier gets a NotificationListenerTaskManager; a new manager
        // is built for each event.
        if ("notifier".equals(getName()))
        {
            return new NotificationListenerTaskManager(this, eventData);
        }

        return new ListenerTaskManager(this, eventData);
    }

    @Override
    public GetProperty getDisplayProperties()
    {
        return new DisplayProperties().withDefaults(super.getDisplayProperties());
    }

    public final String getEventTypesDisplay()
    {
        // Joins the names with a comma and space, for example "create, delete". The order is the
        // set's insertion order.
        return StringUtil.join(events, ", ");
    }

    public final EventListener asEventListener()
    {
        return eventListenerImpl;
    }
}
