package com.bralatix.view.listener;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.event.EventTransport;
import com.bralatix.sdk.event.NotificationProfile;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.util.SectionsUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.Section;
import com.bralatix.sdk.view.TractionView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import tsi.config.ConfigurationManager;

/**
 * This event lister will leave a message on the users Jabber instant messaging communicator, if they have set it up in the users settings.
 */
public class JabberNotifier extends TractionView {
  // jabber view properties
  public static final String PROP_JABBER_USERNAME = "jabber_username";
  public static final String PROP_JABBER_EVENTS = "jabber_events";
  public static final String PROP_JABBER_USE_EVENTS = "jabber_use_events";
  public static final String PROP_SECURE_CONNECTION = "jabber_secure";
  public static final String PROP_ENABLED_OWN = "jabber_enabled_own";
  public static final String PROP_ENABLED_OTHERS = "jabber_enabled_others";
  public static final String PROP_SUBSCRIPTION_SECTIONS = "jabber_sections";
  public static final String PROP_SUBSCRIPTION_USE_SECTIONS = "jabber_use_sections";
  public static final String PROP_FULL_CONTENT = "fullcontent";

  public static final String PROP_PROJECT_LIST = "jabber_projects";
  /**
   * Namespaced companion of the project list; when true (the default) the list names excluded
   * projects, when false it names the subscribed ones.
   */
  public static final String PROP_PROJECT_LIST_SUBSCRIBED = SimplePropertyNameMapper.ns(PROP_PROJECT_LIST, "store_unused");

  private static final String TEST_HIT_SDL_TEMPLATE_SPEC = "com.bralatix.sdl.admin.settings#sectionlist.hashit";

  /**
   * Must match the id JabberTransport.getSentId builds ("jabber-" plus address), so the duplicate
   * check finds what the transport recorded.
   */
  private final String getSentId(String recipient) {
    return "jabber-" + recipient;
  }

  public void generate() throws IOException {
    // A missing transport is a configuration error and fails the whole view, unlike send failures
    // below, which are only logged.
    EventTransport jabberTx = ConfigurationManager.getEventListenerFactory().getTransport("preferredjabber");
    if (jabberTx == null)
      throw new ConfigurationException("The com.bralatix.listener.jabbernotifier"
                                       + " plug-in requires " + "the "
                                       + "com.bralatix.listener.notifier.jabbertransport"
                                       + " plug-in.");

    // Only the first profile the transport returns for the user is used; with none, generation
    // fails rather than silently skipping.
    NotificationProfile profile = getNotificationProfile(jabberTx);
    if (profile == null) {
      throw new TractionRuntimeException("Unable to produce a "
                                         + "NotificationProfile for "
                                         + context.getUser());
    }

    // Skip this notification if the transport already knows that it is
    // unavailable.
    if (!jabberTx.isAvailable(context, profile)) {
      Debug.event.println("[", getListenerName(),
                          "] Skipping the notification for the user ",
                          context.getUser(), " of an event of type ",
                          context.getRequest().getEventContext().getEvent(),
                          " because the transport ", jabberTx,
                          " reports that it is not available.");
      return;
    }

    try {
      // Any failure while sending is logged and swallowed so one user's notification cannot abort
      // event processing.
      sendNotification(jabberTx, profile);
    } catch (Exception e) {
      Debug.logError(e,
                     "There was an unexpected exception while attempting to "
                             + "send a notification message with the "
                             + JabberNotifier.class.getSimpleName()
                             + " to the user " + context.getUser()
                             + " for the "
                             + context.getUrl().getParameter("event")
                             + " event for " + context.getUrl().getEntry());
    }
  }

  protected void sendNotification(EventTransport jabberTx,
                                  NotificationProfile profile)
          throws AuthenticationException, JournalException
  {
    // The raw address is only checked for presence here; the transport qualifies it when building
    // the chat and the sent id.
    String recipientAddress = profile.getProperty("address");
    if (recipientAddress == null) {
      throw new ConfigurationException("The NotificationProfile for "
                                               + context.getUser() + " did "
                                               + "not include an address.");
    }

    // Load the entry with the 'n' volume.
    JournalRequest fulljreq = jreq.copy();
    // The 'n' volume is loaded so the skip rules and the entry's content checks see the full
    // entry, not the default request's volume.
    fulljreq.setVolume('n');
    Entry entry = context.getJournal().getEntry(context.getUrl()
                                                       .getEntry(), fulljreq);

    // Send and record happen only after every skip rule passes; recording after send keeps a
    // failed send from being marked as delivered.
    if (shouldSkip(recipientAddress, entry)) return;
    jabberTx.send(context, profile);
    jabberTx.recordSent(context, profile);

    Debug.log.println("[JabberNotifier] " + getEventType()
                      + " event notification for "
                      + context.getUrl().getEntry().toString() + " sent to "
                      + recipientAddress + " (" + context.getUser() + ")");
  }

  protected NotificationProfile getNotificationProfile(EventTransport jabberTx)
  {
    Iterator<? extends NotificationProfile> iter = jabberTx.getNotificationProfiles(context, context.getUser())
                                                           .iterator();
    return iter.hasNext() ? iter.next() : null;
  }

  /**
   * @return the index of the volume used to generate the event notification.
   */
  @Override
  public int getVolumeIndex() {
    return 0;
  }

  /**
   * Evaluates whether or not the event should be skipped, based on a number of
   * possible reasons.
   * 
   * @param recipientAddress the IM address of the recipient.
   * @param entry is the entry that is being updated/created.
   * 
   * @return true if we should not send the notification
   */
  protected final boolean shouldSkip(String recipientAddress, Entry entry) {
    // Check whether the same notification has already been sent.
    if (notificationAlreadySent(recipientAddress)) return true;

    // Rules are checked cheapest first; the first one that matches decides, so later rules never
    // run for an already-skipped event.
    if (Notifier.skipEmailRecordNoContent(context, entry)) return true;
    if (Notifier.skipReclassifyRecordNoVisibleLabels(context, entry)) {
      return true;
    }
    if (skipEntryClassicNotificationRules(entry)) return true;
    return false;
  }

  /**
   * @return the ViewConfiguration name for convenience.
   */
  protected final String getListenerName() {
    return viewConfiguration().getName();
  }

  /**
   * @return the type of event that is being processed - named like 'new', 'edit'
   * etc
   */
  protected final String getEventType() {
    return context.getRequest().getEventContext().getEvent();
  }

  /**
   * @param recipientAddress the Jabber IM address of the recipient of the
   *          notification
   * @return true if the notification has already been sent
   */
  protected final boolean notificationAlreadySent(String recipientAddress) {
    String event = getEventType();
    TractionId id = context.getUrl().getEntry();
    Debug.event.println("[JabberNotifier] - Received event: ", event, ", id=",
                        id);
    // Looks up the same per-recipient id the transport records after sending, so a repeat event
    // for one address is suppressed.
    if (EventTransport.hasAlreadyBeenSent(context, getSentId(recipientAddress))) {
      Debug.event.println("[", getListenerName(), "] Skipping ", event,
                          " notification for entry ", id, " because ",
                          context.getUser(),
                          " should already have received a jabber "
                                  + "notification for this event.");
      return true;
    }
    return false;
  }

  /**
   * @return true if we should skip this entry event, based on the workgroup
   *         classic notification rules.
   */
  protected final boolean skipEntryClassicNotificationRules(Entry entry) {
    String event = getEventType();
    TractionId id = context.getUrl().getEntry();

    GetProperty userconfig = context.getUser()
                                    .getUserPreferences(context)
                                    .getProperties();
    boolean notifyOwn = SimpleProperties.loadBoolean(userconfig,
                                                     PROP_ENABLED_OWN, false);
    boolean notifyOthers = SimpleProperties.loadBoolean(userconfig,
                                                        PROP_ENABLED_OTHERS,
                                                        false);
    // Both switches default to false, so a user who never saved preferences receives nothing.
    if (!notifyOwn && !notifyOthers) {
      if (Debug.event.enabled()) {
        Debug.event.println("[", getListenerName(), "] Skipping ", event,
                            " notification for entry ", id, " because ",
                            context.getUser(), " has elected not to receive "
                            + "notification on any events.");
      }
      return true;
    }

    // The event filter applies only when explicitly enabled; otherwise every event type passes
    // this rule.
    if (SimpleProperties.loadBoolean(userconfig, PROP_JABBER_USE_EVENTS, false)) {
      ArrayList<String> events = new ArrayList<String>();
      SimpleProperties.loadList(userconfig, PROP_JABBER_EVENTS, events, 1);
      if (!events.contains(event)) {
        if (Debug.event.enabled()) {
          Debug.event.println("[", getListenerName(), "] Skipping ", event,
                              " notification for entry ", id, " because ",
                              context.getUser(),
                              " has elected not to receive notification for "
                                      + "this type of event.");
        }
        return true;
      }
    }

    // The user always has control over which projects it gets notifications
    // for, and if they have jabber notifier in their list of notifications.
    Project proj = id.getProject();
    String projidStr = String.valueOf(proj.getId());
    boolean not_subscribed_list = SimpleProperties.loadBoolean(userconfig,
                                                               PROP_PROJECT_LIST_SUBSCRIBED,
                                                               true);
    ArrayList<String> proj_list = new ArrayList<>();
    SimpleProperties.loadList(userconfig, PROP_PROJECT_LIST, proj_list, 1);
    // The list acts as an exclude list or an include list depending on the flag. Example: flag
    // true and project 7 listed means skip; flag false and 7 not listed also means skip.
    if (proj_list.contains(projidStr) == not_subscribed_list) {
      Debug.event.println("[", getListenerName()
                          + "] Skipping ", event, " notification for entry ",
                          id.toString(), " because the user is not subscribed "
                          + "to jabber notifications for the ", proj.getName(),
                          " space.");
      return true;
    }

    // The user may hide/ignore entries that aren't in a list of sections
    boolean use_sections = SimpleProperties.loadBoolean(userconfig,
                                                        PROP_SUBSCRIPTION_USE_SECTIONS,
                                                        true);
    // Section filtering defaults to on, so without saved sections the SDL query decides, and a
    // missing template means every entry is skipped.
    if (use_sections) {
      if (!containsHitAroundEntry(context, entry, "user", PROP_SUBSCRIPTION_SECTIONS)) {
        Debug.event.println("[", getListenerName(), "] Skipping ", event,
                            " notification for entry ", entry,
                            " because user does not have a notification query",
                            " that would include that entry.");
        return true;
      }
    }

    // Own and others' events are judged separately; notifyOwn and notifyOthers were already known
    // not to be both false.
    if (entry.isMine()) {
      if (!notifyOwn) {
        if (Debug.event.enabled()) {
          Debug.event.println("[" + getListenerName() + "] "
                              + "Skipping jabber notification becuase "
                              + "user has opted out of ",
                              "receiving notifications of own events.");
        }
        return true;
      }
    } else {
      if (!notifyOthers) {
        Debug.event.println("[" + getListenerName() + "] "
                            + "Skipping jabber notification because "
                            + "user has opted ",
                            "out of receiving notifications for others' events.");
        return true;
      }
    }
    return false;
  }

  /**
   * A simple method to determine whether an entry is in a section that the user
   * uses to constrain their notifications.
   * 
   * @param context the context in which this lookup is performed. The context
   *          object actually gets manipulated to make sure that the proper
   *          scope is established, then restored prior to returning.
   * @param entry is the entry whose surrounding date range is matched against
   *          the sections.
   * @param sectionStoreType indicates from which store the notification
   *          section query shall come.
   * @param sectionPropName is the name to use when looking up sections through
   *          the properties.
   * @return true if the SDL template reports a hit for the entry.
   */
  public static final boolean containsHitAroundEntry(Context context,
                                                     Entry entry,
                                                     String sectionStoreType,
                                                     String sectionPropName) {
    // The template spec is fixed; callers choose only which store and property supply the
    // sections.
    String sdltemplate = TEST_HIT_SDL_TEMPLATE_SPEC;

    // Load the SDL template
    SdlEvaluator sdl = context.getSdlFactory()
                              .createSdlEvaluator(context, sdltemplate);
    if (!sdl.isValid()) {
      Debug.logWarning("Unable to find SDL template '" + sdltemplate + "'.");
      // An unusable template counts as no hit, which makes callers skip the notification.
      return false;
    }
    // Kept so the finally block can restore the context's default and main requests after the
    // focus range is narrowed.
    CJournalRequest origJreq = context.getDefaultJournalRequest();

    // Stuff stuff into the global scope so it is available to the SDL
    Scope scope = sdl.getScope();
    scope.setCurrentEntry(entry);

    scope.setGlobalVariable("current.Sections",
                            SectionsUtil.getSectionsFromStore(context, Section.PropertyType.SUBSCRIPTION, sectionStoreType, sectionPropName,
                                                              origJreq::getOnlyProject, context::getUser, entry::getOriginalId));
    // Clear this to make sure we get a negative
    scope.setGlobalVariable("hit", "false");

    JournalRequest jreq = origJreq.copy();
    long entryDate = entry.getDate()
                          .getTime();
    // A focus range one millisecond either side of the entry date, e.g. an entry at 1000 ms gives
    // 999 to 1001, limits the query to around this entry.
    Date sDate = new Date(entryDate - 1), eDate = new Date(entryDate + 1);
    jreq.setFocusRange(new StandardDateRange(sDate, eDate));
    scope.setCurrentJournalRequest(jreq);
    // The view's main request and the context default are both swapped so the SDL sees the
    // narrowed range wherever it looks.
    context.getViewAssembly().getView().setMainJournalRequest(jreq);
    context.setDefaultJournalRequest(jreq);

    try {
      // Evaluate the SDL
      sdl.eval(context.getSdkFactory().createNullPrintWriter());
      Object hitValue = scope.getGlobalVariable("hit");
      // A Boolean is used as is; any other value is parsed as text, and unparsable text counts as
      // false.
      if (hitValue == null) return false;
      if (hitValue instanceof Boolean) return (Boolean) hitValue;
      return NativeTypeConversion.stringToBoolean(hitValue.toString(), false);
    } catch (IOException | RuntimeException e) {
      // Report the problem.
      Debug.logWarning(Debug.event, e, "Problem evaluating the SDL template "
                                       + "'" + sdltemplate + "'");
      return false;
    } finally {
      // Restores fresh copies of the original request, not the narrowed one, on every exit path
      // including exceptions.
      jreq = origJreq.copy();
      context.setDefaultJournalRequest(jreq);
      context.getViewAssembly().getView().setMainJournalRequest(jreq);
    }
  }
}
