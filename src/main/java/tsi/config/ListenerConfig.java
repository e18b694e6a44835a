/*
 * Configures one event listener: which event names trigger it, which users it notifies or runs as,
 * and flags read from its configuration, such as queue bypass, journal and license requirements,
 * and skin. The constructor builds the NotifyUsers object and the event set once, while the
 * boolean and skin accessors read the configuration on each call. An inner EventListenerImpl
 * exposes the same configuration through the EventListener type, and DisplayProperties supplies
 * run-as and event text for display.
 */
package tsi.config;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.EventListener;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.event.NotifyUsers;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.sdk.event.DefaultNotifyUsers;
import core.traction.sdk.event.EventData;
import core.traction.sdk.event.ListenerTaskManager;
import core.traction.sdk.event.NotificationListenerTaskManager;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public final class ListenerConfig extends BackgroundTaskViewConfig {
  public static final String PROP_NOTIFY_USERS = "notifyusers";
  public static final String PROP_EVENTS = "events";
  public static final String PROP_SKIP_QUEUE = "skip_queue";
  public static final String PROP_SKIN = "skin";
  public static final String PROP_REQUIRE_JOURNAL = "require_journal";
  public static final String PROP_REQUIRE_LICENSE = "require_license";
  public static final String PROP_TEMPLATES = "templates";
  public static final String PROP_PROXIES = "proxies";

  private static final ObjectCreator<NotifyUsers> getNotifyUsersCreator() {
    // The NotifyUsers class is chosen by the notifyusers property, with DefaultNotifyUsers used
    // when none is set.
    return DefaultConfiguredElementCreator.createInstance(NotifyUsers.class, DefaultNotifyUsers.class, PROP_NOTIFY_USERS);
  }

  private static final NotifyUsers getNotifyUsers(Configuration config) throws ConfigurationException {
    final NotifyUsers notifyUsers = initLoader().createConfiguredObject(config, getNotifyUsersCreator());
    if (notifyUsers == null) {
      // A listener cannot be built without NotifyUsers, so the constructor fails with this
      // exception.
      throw new ConfigurationException("No NotifyUsers implementation could be determined.");
    }
    return notifyUsers;
  }

  private static final Set<String> getEvents(Configuration config) {
    final Set<String> events = new HashSet<String>();
    SimpleProperties.loadList(config, PROP_EVENTS, events, 1);
    // An empty or absent events property means the wildcard, so the set is never empty after
    // construction.
    if (events.isEmpty()) {
      events.add("*");
    }
    return events;
  }

  private final EventListenerImpl eventListenerImpl;
  private final NotifyUsers notifyUsers;
  private final Set<String> events;

  private final class EventListenerImpl extends EventListener {
    private EventListenerImpl(Configuration config) {
      super(config);
    }

    @Override
    public final String toString() {
      final StringBuilder ret = new StringBuilder();
      ret.append("EventListener (impl):");
      ret.append(getName());
      return ret.toString();
    }

    @Override
    public final GetProperty getDisplayProperties() {
      return ListenerConfig.this.getDisplayProperties();
    }

    @Override
    public final String getEventTypesDisplay(Context context) {
      // Only server administrators see the real event types and run-as users; everyone else gets a
      // question mark.
      if (context.getSecurityManager().checkServerAdminQ()) {
        return ListenerConfig.this.getEventTypesDisplay();
      }

      return "?";
    }

    @Override
    public final String getRunAsUsersDisplay(Context context) {
      if (context.getSecurityManager().checkServerAdminQ()) {
        return ListenerConfig.this.notifyUsers.getUsersDisplay();
      }

      return "?";
    }
  }

  private final class DisplayProperties implements GetProperty {
    @Override
    public final String getProperty(String propName) {
      String ret;

      // defaultString turns a null property name into the empty string, which falls to the default
      // case and returns null.
      switch (StringUtils.defaultString(propName)) {
      case "run_as_display":
        ret = ListenerConfig.this.getNotifyUsers().getUsersDisplay();
        break;

      case "events_display":
        ret = ListenerConfig.this.getEventTypesDisplay();
        break;

      default:
        ret = null;
        break;
      }

      return ret;
    }

    @Override
    public final Set<String> getPropertyNames() {
      return ImmutableSet.of("run_as_display", "events_display");
    }
  }

  public ListenerConfig(Configuration config) {
    super(config);
    // The adapter is created before notifyUsers and events are assigned; it reads them only when
    // its display methods are called.
    this.eventListenerImpl = new EventListenerImpl(config);

    this.notifyUsers = getNotifyUsers(config);
    this.events = getEvents(config);
  }

  @Override
  public String toString() {
    return simpleToString();
  }

  public final NotifyUsers getNotifyUsers() {
    return notifyUsers;
  }

  public final void setEventTriggers(Set<String> events) {
    CollectionsUtil.clearAndCopy(events, this.events);
  }

  public final boolean isEventTrigger(String event) {
    assert !events.isEmpty();

    // An exact match is checked before the wildcard. With events {init, *}, an init event
    // triggers; with {*} alone, init does not trigger but save does.
    if (event == null) {
      return false;
    } else if (events.contains(event)) {
      return true;
    } else if (events.contains("*")) {
      // - * matches any event except for 'init' events
      if ("init".equals(event)) {
        return false;
      }
      return true;
    } else {
      return false;
    }
  }

  public boolean isEnabled() {
    // Enablement is asked of the server configuration on each call, keyed by this listener's name.
    return ServerConfiguration.getInstance().getServer().eventListenerEnabled(getName());
  }

  @Override
  protected final int getDefaultPriority() {
    return 5;
  }

  /**
   * Returns whether event listener tasks relating to this listener bypass the
   * queue and thus execute automatically and immediately.
   * 
   * @return <code>false</code> (default) if this {@link ListenerConfig}
   *         instance's listener tasks must obey the queuing system;
   *         <code>true</code> otherwise.
   */
  public final boolean skipQueue() {
    // Absent properties take these defaults: skip_queue false, require_journal true,
    // require_license true, templates false and proxies true.
    return SimpleProperties.loadBoolean(getConfiguration(), PROP_SKIP_QUEUE, false);
  }

  public final boolean requiresCurrentJournal() {
    return SimpleProperties.loadBoolean(getConfiguration(), PROP_REQUIRE_JOURNAL, true);
  }

  public final boolean requiresCurrentLicense() {
    return SimpleProperties.loadBoolean(getConfiguration(), PROP_REQUIRE_LICENSE, true);
  }

  public final boolean wantsTemplateEntryEvents() {
    return SimpleProperties.loadBoolean(getConfiguration(), PROP_TEMPLATES, false);
  }

  public final boolean wantsProxyEntryEvents() {
    return SimpleProperties.loadBoolean(getConfiguration(), PROP_PROXIES, true);
  }

  public final String getSkinName() {
    // An empty skin gives null and a valid skin is returned as is. An unknown skin logs a warning
    // and falls back to simple when that skin exists, or to null otherwise.
    final String skinName = SimpleProperties.loadTrimmedOrEmpty(getConfiguration(), PROP_SKIN);
    if (skinName.isEmpty()) {
      return null;
    }

    if (ConfigurationManager.getNormalSkinFactory().isValidSkin(skinName)) {
      return skinName;
    }

    Debug.logWarning(Debug.event, new ConfigurationException("Unknown skin " + skinName + "."),
        "The " + getName() + " event listener requested an unknown skin");
    if (ConfigurationManager.getNormalSkinFactory().isValidSkin("simple")) {
      return "simple";
    }

    return null;
  }

  public final ListenerTaskManager getListenerTaskManager(EventData eventData) {
    // The listener named notifier gets the notification task manager; all others get the generic
    // one.
    if ("notifier".equals(getName())) {
      return new NotificationListenerTaskManager(this, eventData);
    }

    return new ListenerTaskManager(this, eventData);
  }

  @Override
  public GetProperty getDisplayProperties() {
    // The run-as and events display values are served here, and other property names are left to
    // the inherited display properties.
    return new DisplayProperties().withDefaults(super.getDisplayProperties());
  }

  public final String getEventTypesDisplay() {
    // Events are joined with a comma and a space in the set's iteration order, which a HashSet
    // does not fix.
    return StringUtil.join(events, ", ");
  }

  public final EventListener asEventListener() {
    return eventListenerImpl;
  }
}
