package com.bralatix.view.listener;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.UserPreferences;
import com.bralatix.sdk.event.EventContext;
import com.bralatix.sdk.event.EventTransport;
import com.bralatix.sdk.event.NotificationProfile;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Traction view that runs as an event listener and sends notifications to the current user.
 * For each subscription found in the event state data for the user, the matching notification
 * profile is looked up in the user's preferences and its {@link EventTransport} is used to send
 * the notification.
 */
public class Notifier extends TractionView
{
  /**
   * Return the standardized form of the given {@code profileName} so it can be looked up
   * from the user preferences.
   *
   * @param profileName Desired name of the profile, as seen by the user.
   * @return the internal name of the profile.
   */
  public static final String getNormalizedProfileName(String profileName)
  {
    // Both the English label and the localized default label map to the same internal name, so a
    // profile chosen in either form finds the same preference; any other name passes through
    // unchanged, and null stays null.
    if ("Preferred Email".equals(profileName)
        || i18n.core("setting_user_notifier_default_profile_default_value").equals(profileName))
    { profileName = "preferred-email"; }
    // Return the normalized 'internal' version of the profile name.
    return profileName;
  }

  private static final String getSourceString(EventContext eventContext)
  {
    // Only Entry and File sources have a printable identifier; every other source type logs as
    // "(?)".
    switch (eventContext.getSourceType()) {
      case Entry:
        return eventContext.getSource().toString();
      case File:
        return eventContext.getFileSource();
      default:
        return "(?)";
    }
  }

  /**
   * Reports via {@link Debug#event} that a notification is NOT being sent to the current user
   * for the current event.
   *
   * @param context A valid ViewGen viewassembly context with real user and request.
   * @param reason String containing the reason that the notification is not being sent.
   */
  public static final void logSkippedNotification(Context context, String reason)
  {
    EventContext eventContext = context.getRequest().getEventContext();
    Debug.event.println("[", context.getViewAssembly().getConfiguration().getName(), "] Not sending notification to ",
        context.getUser(), " for ",eventContext.getEvent()," event (",
        getSourceString(eventContext), "): ", reason);

  }

  /**
   * Reports via {@link Debug#logError} that a notification could not be sent to the current
   * user for the current event, due to an exception.
   *
   * @param context A valid ViewAssembly context that can supply the necessary ids.
   * @param e The exception whose root cause is logged.
   */
  public static final void logFailedNotification(Context context, Exception e)
  {
    // getRootCause returns null when e has no cause, so the fallback keeps the logged throwable
    // non-null.
    Throwable rootCause = ExceptionUtils.getRootCause(e);
    rootCause = (rootCause == null ? e : rootCause);

    EventContext eventContext = context.getRequest().getEventContext();
    Debug.logError(rootCause, "[" + context.getViewAssembly().getConfiguration().getName()
        + "] Not sending notification to " + context.getUser() + " for " + eventContext.getEvent()
        + " event (" + getSourceString(eventContext) + "): ");
  }

  /**
   * Returns true only for "email" events whose entry has type 5, logging the skip; lookup failures
   * are rethrown unchecked so generate() logs them once.
   */
  public static final boolean skipEmailRecordNoContent(Context context)
  {
    EventContext eventContext = context.getRequest().getEventContext();
    String event = eventContext.getEvent();
    if (!"email".equals(event))
    { return false; }
    try
    {
      Entry entry = context.getJournal().getEntry(eventContext.getSource(),
          context.getDefaultJournalRequest());
      if (entry.getEntryType() == 5)
      {
        logSkippedNotification(context, "the entry is an email record with no content.");
        return true;
      }
      return false;
    }
    catch (JournalException | AuthenticationException e)
    { throw new TractionRuntimeException(e); }
  }

  public static final boolean skipReclassifyRecordNoVisibleLabels(Context context)
  {
    EventContext eventContext = context.getRequest().getEventContext();
    String event = eventContext.getEvent();
    if (!"reclassify".equals(event))
    { return false; }
    try
    {
      Entry entry = context.getJournal().getEntry(eventContext.getSource(),
          context.getDefaultJournalRequest());
      // An empty list from getReclassifications(2) means the entry applied no labels the user can
      // see, so the event is skipped.
      if (entry.getReferences().getReclassifications(2).size() == 0)
      {
        logSkippedNotification(context,
            "no labels were applied by this entry that are visible to the user.");
        return true;
      }
      return false;
    }
    catch (JournalException | AuthenticationException e)
    { throw new TractionRuntimeException(e); }
  }

  /** Main entry point. Receives the event and generates the notifications. */
  @Override
  public void generate() throws IOException {
    // Any exception, including a missing "data" map, is logged here instead of propagating, so one
    // failing listener run does not break event delivery.
    try {
      notifyForEachSubscription();
    } catch (Exception e) {
      Debug.logError(e, "There was an unexpected exception while attempting to send one or more " +
          "notifications to the user " + context.getUser() + " for the " +
          context.getUrl().getParameter("event") + " event for " +
          context.getUrl().getEntry());
    }
  }

  /**
   * Order matters: both skip checks run before the state data is read, so skipped events never
   * need subscription data.
   */
  protected void notifyForEachSubscription() {
    // If this is an e-mail record with no content, then don't send any notifications for it.
    if (skipEmailRecordNoContent(context)) { return; }

    if (skipReclassifyRecordNoVisibleLabels(context)) { return; }

    // For each known subscription, check the event, and notify as necessary.
    EventContext eventContext = context.getRequest().getEventContext();
    UserPreferences prefs = context.getUser().getUserPreferences();
    @SuppressWarnings("unchecked")
    Map<? super String, Object> data = (Map<? super String, Object>) eventContext.getState()
        .get("data");
    // A missing "data" map is treated as a malformed event and aborts all notifications for this
    // user.
    if (data == null) {
      throw new IllegalArgumentException("Unable to retrieve \"data\" from EventContext state.");
    }
    // Subscriptions are keyed by the user id as a string, e.g. id 42 is looked up under "42". A
    // null result makes the loop below throw a NullPointerException, which generate() logs.
    @SuppressWarnings("unchecked")
    Map<? super String, Object> userIdData = (Map<? super String, Object>) data
        .get(String.valueOf(context.getUser().getId()));

    Debug.event.println("Notifier sending notifications for user ", context.getUser().getId(),
        " ->", userIdData);

    for (Map.Entry<? super String, Object> subscriptionId2Obj : userIdData.entrySet()) {
      Object obj = subscriptionId2Obj.getValue();
      // Entries that are null or not maps are logged and skipped rather than failing the whole
      // loop.
      if (obj != null && obj instanceof Map) {
        Map<?, ?> profileData = (Map<?, ?>) obj;

        Object nameObj = profileData.get("profile");
        if (nameObj == null) {
          Debug.event.println("No 'profile' data found in the subscription map (", obj, ")");
          continue;
        }

        // Check the User's NotificationProfile to see which transport is to be used.
        String profileName = getNormalizedProfileName(nameObj.toString());
        NotificationProfile profile = prefs.getNotificationProfile(profileName);
        if (profile == null) {
          Debug.event.println("There is no such profile '", profileName, "' defined for the user ",
              context.getUser());
          continue;
        }

        EventTransport tx = profile.getTransport();
        // Unavailable transports are skipped before the duplicate check, so no send is recorded
        // for them.
        if (!tx.isAvailable(context, eventContext, profile)){
          Debug.event.println("Skipping the transport ", tx, " to this user of an ",
              eventContext.getEvent(), " event because the transport reports that it is not ",
              "available.");
          continue;
        }

        // Next, check if we've already recorded a notification for this event to this user, and
        // only then try to send it if all tests pass.
        if (tx.hasAlreadyBeenSent(context, context.getRequest().getEventContext(), profile)) {
          Debug.event.println("Skipping the profile '", profileName, "' refers to a ",
              "notification that has already been sent to this user.");
        } else {
          // recordSent runs only after send returns normally, so a failed send is not marked as
          // sent and can be retried by a later run; a failure is logged per subscription and the
          // loop continues.
          try {
            tx.send(context, eventContext, profile);
            tx.recordSent(context, context.getRequest().getEventContext(), profile);
          } catch (Exception e) { logFailedNotification(context, e); }
        }
      } else {
        Debug.event.println("Invalid subscription data found in the subscription ID to object ",
            "map (", obj, ").");
      }
    }
  }

  public int getVolumeIndex() {
    return 0;
  }
}
