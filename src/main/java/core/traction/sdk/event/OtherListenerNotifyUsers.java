package core.traction.sdk.event;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.event.EventContext;
import com.bralatix.sdk.event.NotifyUsers;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.log.Debug;

import java.util.Set;

import tsi.config.ConfigurationManager;
import tsi.config.ListenerConfig;

/**
 * Notifies the same users as another listener, named by the notifyusers_other_listener
 * configuration property.
 */
public class OtherListenerNotifyUsers extends NotifyUsers {

  public static final String PROP_OTHER_LISTENER = "notifyusers_other_listener";

  private final String listenerName;

  public OtherListenerNotifyUsers(Configuration config) {
    super(config);
    // The other listener is looked up by name on each call, never cached here, so configuration
    // changes are picked up.
    this.listenerName = getRequiredNonBlankProperty(config, PROP_OTHER_LISTENER);
  }

  /* (non-Javadoc)
   * @see com.bralatix.sdk.event.NotifyUsers#addUsersToNotify(com.bralatix.sdk.Context, com.bralatix.sdk.event.EventContext, java.util.Set)
   */
  @Override
  public void addUsersToNotify(Context context, EventContext eventContext, Set<User> recipients) {
    ListenerConfig listener = getOtherListener();
    // If the other listener is missing, a warning is logged and no users are added, so this
    // listener gets no recipients.
    if (listener != null) {
      // have that listener do it, they should know what to do
      listener.getNotifyUsers().addUsersToNotify(context, eventContext, recipients);
    }
  }

  /**
   * @return the other listener, or null if it can't be found
   */
  private final ListenerConfig getOtherListener() {
    ListenerConfig listener = ConfigurationManager.getEventListenerFactory().getListenerConfig(listenerName);
    if (listener == null) {
      Debug.logWarning("OtherListenerNotifyUsers can't find other listener " + this.listenerName + " to find out what users to notify for listener " + getConfiguration());
    }
    return listener;
  }

  /* (non-Javadoc)
   * @see com.bralatix.sdk.event.NotifyUsers#getUsersDisplay()
   */
  @Override
  public final String getUsersDisplay() {
    ListenerConfig listener = getOtherListener();
    // Shows "Unknown" for display rather than failing when the other listener is missing.
    if (listener == null)
      return i18n.core("Unknown");
    return listener.getNotifyUsers().getUsersDisplay();
  }

}
