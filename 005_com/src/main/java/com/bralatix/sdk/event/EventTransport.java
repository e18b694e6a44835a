package com.bralatix.sdk.event;

import com.google.common.base.Functions;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.props.GenericNotificationProfile;

/**
 * A delivery mechanism for events, for example
 * sending an e-mail message.
 * 
 * 
 */
public abstract class EventTransport
    extends ConfiguredElement
{
  /** the name of the configuration file settings field */
  public static final String PROP_SETTINGS = "settings";

  /**
   * Adapts a profile's fields to the GetProperty key lookup; subclasses supply the values and
   * getProperty maps each fixed key to one of them.
   */
  public abstract static class GenericNotificationProfileGetProperty
      implements GetProperty
  {
    protected abstract int getUserId();

    protected abstract String getDisplayName();

    protected abstract String getDisplayNameForEdit();

    protected abstract String getType();

    protected abstract String getAddress();

    protected abstract String getMessageFormat();

    protected abstract boolean isAutomatic();

    /*
     * (non-Javadoc)
     * 
     * @see com.bralatix.sdk.props.GetProperty#getProperty(java.lang.String)
     */
    @Override
    public final String getProperty(String key)
    {
      // Keys are matched exactly and case-sensitively; any unknown key, including null, falls
      // through to a null result.
      if ("userid".equals(key))
      {
        return NativeTypeConversion.intToString(getUserId());
      }

      if ("name".equals(key))
      {
        // getName is not declared here, so it must come from GetProperty or a subclass.
        return getName();
      }

      if ("display_name".equals(key))
      {
        return getDisplayName();
      }

      if ("edit_display_name".equals(key))
      {
        return getDisplayNameForEdit();
      }

      if ("type".equals(key))
      {
        return getType();
      }

      if ("address".equals(key))
      {
        return getAddress();
      }

      if ("format".equals(key))
      {
        return getMessageFormat();
      }

      if ("auto".equals(key))
      {
        return NativeTypeConversion.booleanToString(isAutomatic());
      }

      // Null means "no such property", so callers can tell a missing key from an empty value.
      return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.bralatix.sdk.props.GetProperty#getPropertyNames()
     */
    @Override
    public final String[] getPropertyNames()
    {
      // "edit_display_name" is answered by getProperty but left out of this list, so code that
      // enumerates names will not see it.
      return new String[] { "name", "display_name", "type", "address",
        "format", "userid", "auto" };
    }
  }

  /*
   * Events maintain state (the "sent" map)
   * 
   * In order to take advantage of that state we need to map an event to a key
   * that we can use to check to see if the event has already been sent. The is
   * the "sentId".
   * 
   * (multiple notification profiles could use the same EventTransport)
   */

  /**
   * Check to see if an EventTransport has already sent a notification for the
   * event to the context user. Note: this must be an exact match of the
   * sentId.
   * 
   * @param context
   * @param sentId
   * 
   * @return true if it has already been sent
   */
  public static final boolean hasAlreadyBeenSent(Context context,
                                                 String sentId)
  {
    // Matching is exact string equality on the sentId, with no normalization.
    Debug.event.println("Looking up sentId '", sentId, "'...");

    // The sent map lives in the event context state, so dedup only spans that one event context.
    Map<Object, Object> s =
        context.getRequest().getEventContext().getState();

    Map<User, Collection<String>> sent = getSent(s);
    // No "sent" entry means nothing was recorded for this event yet.
    if (sent == null)
    {
      // nothing has been sent yet -> false
      return false;
    }

    // Records are keyed by the context user, so one user's record never hides a send to another.
    Collection<String> sentIds = sent.get(context.getUser());
    if (sentIds == null)
    {
      return false;
    }

    if (sentIds.contains(sentId))
    {
      return true;
    }

    return false;
  }

  public static final void recordSent(Context context,
                                      String sentId)
  {
    Map<Object, Object> s =
        context.getRequest().getEventContext().getState();

    // Creates the "sent" map on first use so that later lookups in the same event context can find
    // it.
    Map<User, Collection<String>> sent = getOrCreateSent(s);
    // Each user gets a list; recording the same sentId twice keeps both copies, which contains()
    // still treats as one hit.
    Collection<String> sentIds =
        sent.computeIfAbsent(context.getUser(), Functions
            .forSupplier(ArrayList::new));

    sentIds.add(sentId);
  }

  @SuppressWarnings("unchecked")
  private static final Map<User, Collection<String>> getSent(Map<Object, Object> s)
  {
    // Unchecked cast: anything else stored under "sent" fails with ClassCastException when it is
    // used.
    return (Map<User, Collection<String>>) s.get("sent");
  }

  private static final Map<User, Collection<String>> getOrCreateSent(Map<Object, Object> s)
  {
    Map<User, Collection<String>> sent = getSent(s);
    if (sent == null)
    {
      // A concurrent map guards only the outer map; the check-then-put here and the per-user
      // ArrayList are not atomic.
      sent = new ConcurrentHashMap<>();
      s.put("sent", sent);
    }

    return sent;
  }

  public String[] getSettingNames()
  {
    ArrayList<String> list = new ArrayList<>();
    // Reads the "settings" list from this element's configuration; with no setting the result is
    // an empty array.
    SimpleProperties.loadList(getConfiguration(), PROP_SETTINGS, list, 1);
    return list.toArray(new String[list.size()]);
  }

  public abstract String getDisplayName(Context context,
                                        NotificationProfile e);

  /**
   * Return the name for display in a user interface. The default implementation
   * looks for the "edit_display_name" property of the {@link GetProperty}.
   * 
   * @param context
   * @param notificationProfile
   * @return the edit display name
   */
  public String getDisplayNameForEdit(Context context,
                                      NotificationProfile notificationProfile)
  {
    String editDisplayName =
        notificationProfile.getProperty("edit_display_name");
    // Blank, meaning null, empty or whitespace, falls back to the transport's display name.
    if (!StringUtils.isBlank(editDisplayName))
    {
      return editDisplayName;
    }

    return getDisplayName(context, notificationProfile);
  }

  public abstract void send(Context context,
                            NotificationProfile e);

  public boolean hasAlreadyBeenSent(Context context,
                                    NotificationProfile e)
  {
    // Subclasses control dedup granularity through getSentId, e.g. the same id for two profiles
    // means only one send.
    return hasAlreadyBeenSent(context, getSentId(context, e));
  }

  public boolean isAvailable(Context context,
                             NotificationProfile profile)
  {
    // By default every profile is deliverable; subclasses override to exclude some.
    return true;
  }

  public void recordSent(Context context,
                         NotificationProfile e)
  {
    recordSent(context, getSentId(context, e));
  }

  protected abstract String getSentId(Context context,
                                      NotificationProfile e);

  @SuppressWarnings("unused")
  public Collection<? extends NotificationProfile>
      getNotificationProfiles(Context context,
                              User user)
  {
    // Default transport offers no per-user profiles; the empty list is immutable.
    return Collections.emptyList();
  }

  protected final GenericNotificationProfile
      getDefaultGenericNotificationProfileFromProperties(GetProperty props,
                                                         User user)
  {
    // A null property source yields no profile rather than an empty one.
    if (props == null)
    {
      return null;
    }

    GenericNotificationProfile defaultAutoProfile =
        new GenericNotificationProfile();

    // Returns the profile only if it loaded; on failure the partly filled instance is discarded.
    if (defaultAutoProfile.loadInstance(props))
    {
      return defaultAutoProfile;
    }
    else
    {
      return null;
    }
  }

  public Meter getMeter()
  {
    return Meter.notificationTransportOther;
  }
}
