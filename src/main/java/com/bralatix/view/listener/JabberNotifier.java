/*
 * Sends a user a jabber notification about the current event, unless a chain of skip tests rejects
 * it. generate finds the "preferredjabber" transport and the user's first notification profile,
 * and stops if the transport reports it is unavailable. sendNotification then loads the entry and
 * asks shouldSkip before sending and recording. Those tests cover sent records, two Notifier
 * checks and the user's jabber preferences, which can end in an SDL template run by
 * containsHitAroundEntry. That template run briefly replaces the context's default and main
 * journal requests and always puts back fresh copies of the original.
 */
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
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.SectionList;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import tsi.config.ConfigurationManager;

public class JabberNotifier extends TractionView {
  /**
   * Keys into the user's preference properties, read by skipEntryClassicNotificationRules.
   * PROP_PROJECT_LIST_SUBSCRIBED is namespaced under PROP_PROJECT_LIST and flags whether that list
   * holds spaces to exclude or spaces to include.
   */
  public static final String
        PROP_JABBER_USERNAME =      "jabber_username",
        PROP_JABBER_EVENTS =        "jabber_events",
        PROP_JABBER_USE_EVENTS =    "jabber_use_events",
        PROP_SECURE_CONNECTION =    "jabber_secure",
        PROP_ENABLED_OWN =          "jabber_enabled_own",
        PROP_ENABLED_OTHERS =       "jabber_enabled_others",
        PROP_SUBSCRIPTION_SECTIONS = "jabber_sections",
        PROP_SUBSCRIPTION_USE_SECTIONS = "jabber_use_sections",
        PROP_FULL_CONTENT =          "fullcontent",
        PROP_PROJECT_LIST =          "jabber_projects",
        PROP_PROJECT_LIST_SUBSCRIBED = SimplePropertyNameMapper.ns(PROP_PROJECT_LIST, "store_unused");

  public JabberNotifier(ViewAssembly assembly) {
    super(assembly);
  }

  private final String
        getSentId(String address) {
    // The sent-record key includes the address, so for address "a@b" the check looks up
    // "jabber-a@b".
    return "jabber-"+address;
  }
  
/********
 * REQUEST PROCESSING
 ********/
  
  public void generate() throws IOException {
    // A null transport means the required transport plug-in is absent; this exception is thrown
    // outside the try below, so it leaves generate.
    EventTransport jabberTx = ConfigurationManager.getEventListenerFactory().getTransport("preferredjabber");
    if(jabberTx == null)
      throw new ConfigurationException("The com.bralatix.listener.jabbernotifier plug-in requires the com.bralatix.listener.notifier.jabbertransport plug-in.");
    
    NotificationProfile profile = getNotificationProfile(jabberTx);
    if(profile == null)
      throw new TractionRuntimeException("Unable to produce a NotificationProfile for " + context.getUser());

    // An unavailable transport ends the run after a debug line, and no sent record is written.
    if(!jabberTx.isAvailable(context, profile)) {
      Debug.event.println("[", getListenerName(), "] Skipping the notification for the user ", context.getUser(), " of an event of type ", context.getRequest().getEventContext().getEvent(), " because the transport ", jabberTx, " reports that it is not available.");
      return;
    }

    // Exceptions from sending are logged, not rethrown. This includes the missing-address
    // ConfigurationException from sendNotification.
    try {
      sendNotification(jabberTx, profile);
    }
    catch(Exception ex) {
        Debug.logError(ex, "There was an unexpected exception while attempting to send a notification message with the JabberNotifier to the user " + context.getUser() + " for the " + context.getUrl().getParameter("event") + " event for " + context.getUrl().getEntry());
    }
  }
  
  protected void sendNotification(EventTransport jabberTx, NotificationProfile profile) throws AuthenticationException, JournalException {
    String address = profile.getProperty("address");
    if(address == null) {
      throw new ConfigurationException("The NotificationProfile for " + context.getUser() + " did not include an address.");
    }

    // The view's own jreq is copied so that setting the volume affects only this entry lookup, not
    // the request the view keeps.
    JournalRequest fulljreq = jreq.copy();
    fulljreq.setVolume('n');

    Entry entry = context.getJournal().getEntry(
      context.getUrl().getEntry(),
      fulljreq
    );

    if(shouldSkip(address, entry))
      return;
    
    // recordSent runs only after send returns normally; if send throws, nothing is recorded and
    // the exception goes to generate's catch.
    jabberTx.send(context, profile);
    jabberTx.recordSent(context, profile);

    Debug.log.println("[JabberNotifier] " + getEventType() + " event notification for " + context.getUrl().getEntry().toString() + " sent to " + address + " (" + context.getUser() + ")");
  }

  protected NotificationProfile getNotificationProfile(EventTransport jabberTx) {
    // Only the first profile is used. An empty collection yields null, which makes generate throw.
    Iterator<? extends NotificationProfile> iter = jabberTx.getNotificationProfiles(context, context.getUser()).iterator();
    if(iter.hasNext())
      return iter.next();

    return null;
  }
  
  public int getVolumeIndex() {
    return 0;
  }
  
  /**
   * The tests run in order and the first true result wins. The SDL evaluation inside the last test
   * therefore runs only when every earlier test passes.
   */
  protected final boolean shouldSkip(String address, Entry entry) {
    if(notificationAlreadySent(address))
      return true;
    
    if(Notifier.skipEmailRecordNoContent(context, entry))
      return true;
    
    if(Notifier.skipReclassifyRecordNoVisibleLabels(context, entry))
      return true;

    if(skipEntryClassicNotificationRules(entry))
      return true;
    
    return false;
  }
  
  
/********
 * CONVENIENCE/LOOKUPS
 ********/
  
  protected final String
        getListenerName() { return config.getName(); }
  
  protected final String
        getEventType() { return context.getRequest().getEventContext().getEvent(); }
  
/********
 * SKIPPING (FOR MANY REASONS)
 ********/
          
  // if it's already been sent (or, ignored)
  protected final boolean
        notificationAlreadySent(String address) {
    String
          event = getEventType();
  
    TractionId
          id = context.getUrl().getEntry();
  
    Debug.event.println("[JabberNotifier] - Received event: ", event, ", id=", id);
    
    // A true result here skips the send, whether the earlier run delivered the message or only
    // marked it.
    if(EventTransport.hasAlreadyBeenSent(context, getSentId(address))) {
      Debug.event.println("[", getListenerName(), "] Skipping ", event, " notification for entry ", id, " because ", context.getUser(), " should already have received a jabber notification for this event.");
      
      return true;
    }
    
    return false;
  }

  protected final boolean
        skipEntryClassicNotificationRules(Entry entry) {
  
    String
          event = getEventType();
  
    TractionId
          id = context.getUrl().getEntry();
  
    
    // parse user properties
    GetProperty
       userconfig = context.getUser().getUserPreferences(context).getProperties();
    
    // Both flags default to false, so a user with no saved settings is skipped at the next check.
    boolean
       notifyOwn = SimpleProperties.loadBoolean(userconfig, PROP_ENABLED_OWN, false),
       notifyOthers = SimpleProperties.loadBoolean(userconfig, PROP_ENABLED_OTHERS, false);
    
    if (!notifyOwn && !notifyOthers) {
      if (Debug.event.enabled())
        Debug.event.println("[", getListenerName(), "] Skipping ", event, " notification for entry ",
                            id, " because ", context.getUser(),
                            " has elected not to receive notification on any events.");
      return true;
    }
  
  
    // The event-type filter applies only when the user has switched it on. With it on, an event
    // missing from the list is skipped, and an empty list skips every event.
    if (SimpleProperties.loadBoolean(userconfig, PROP_JABBER_USE_EVENTS, false)) {
      ArrayList<String>
      jabber_event_list = new ArrayList<String>();
      
      SimpleProperties.loadList(userconfig, PROP_JABBER_EVENTS, jabber_event_list, 1);
      
      if (!jabber_event_list.contains(event)) {
        if (Debug.event.enabled())
          Debug.event.println("[", getListenerName(), "] Skipping ", event, " notification for entry ",
                              id, " because ", context.getUser(),
                              " has elected not to receive notification for this type of event.");
        return true;
      }
    }
    
    
    // Skip by space
    Project proj = id.getProject();
    // The project id is turned into a string because the stored list is loaded as strings.
    String projidStr = String.valueOf(proj.getId());

    // get if space list is a white list or black list
    boolean not_subscribed_list = SimpleProperties.loadBoolean(userconfig, PROP_PROJECT_LIST_SUBSCRIBED, true);

    ArrayList<String> proj_list = new ArrayList<String>();
    SimpleProperties.loadList(userconfig, PROP_PROJECT_LIST, proj_list, 1);
    // With the flag true (the default), the list names excluded spaces: list ["7"] skips project 7
    // but not project 8. With the flag false, the list names included spaces: project 8 is then
    // skipped because it is not listed.
    if(proj_list.contains(projidStr) == not_subscribed_list) {
      Debug.event.println("[", getListenerName() + "] Skipping ", event, " notification for entry ", id.toString(), " because the user is not subscribed to jabber notifications for the ", proj.getName(), " space.");

      return true;
    }
    
    // The section test defaults to on. If the template is missing or fails, containsHitAroundEntry
    // returns false and the notification is skipped.
    if (SimpleProperties.loadBoolean(userconfig, PROP_SUBSCRIPTION_USE_SECTIONS, true)) {
      if (!containsHitAroundEntry(context, entry, "user", PROP_SUBSCRIPTION_SECTIONS)) {
        Debug.event.println("[",getListenerName(),"] Skipping ", event, " notification for entry ", entry,
                            " because user does not have a notification query",
                            " that would include that entry.");
        return true;
      }
    }
    
    
    // At least one of the two flags is true by now, so only the flag matching the entry's
    // ownership can still cause a skip.
    if (entry.isMine()) {
      if (!notifyOwn) {
        if (Debug.event.enabled())
          Debug.event.println("[" + getListenerName() + "] Skipping jabber notification becuase user has opted out of ",
                              "receiving notifications of own events.");
        return true;
      }
    }
    else {
      if (!notifyOthers) {
        Debug.event.println("[" + getListenerName() + "] Skipping jabber notification because user has opted ",
                            "out of receiving notifications for others' events.");
        return true;
      }
    }
    
    return false;
  }
  
  
  /**
   * Runs the hit-test SDL template with the entry as current entry and the user's subscription
   * sections as a global. It reads back the "hit" variable, which starts as "false", as the
   * answer.
   */
  public static final boolean containsHitAroundEntry(Context context, Entry entry, String sectionStoreType,
                                                      String sectionPropName) {
  
    SdlEvaluator
        sdl = context.getSdlFactory().createSdlEvaluator(context, TEST_HIT_SDL_TEMPLATE_SPEC);
    
    // This return comes before any journal request is replaced, so nothing needs restoring here.
    if (!sdl.isValid()) {
      Debug.logWarning("Unable to find SDL template '" + TEST_HIT_SDL_TEMPLATE_SPEC + "'.");
      return false;
    }

    CJournalRequest
          origJreq = context.getDefaultJournalRequest();
    
    Scope
          scope = sdl.getScope();
  
    scope.setCurrentEntry(entry);
    scope.setCurrentGlobal(SectionList.class,
        SectionList.getSectionsFromStore(context, SectionList.Type.SUBSCRIPTION, sectionStoreType, sectionPropName,
            origJreq::getOnlyProject, context::getUser, entry::getOriginalId)
    );
    scope.setGlobalVariable("hit", "false");

    JournalRequest
          jreq = origJreq.copy();
    
    // The focus range runs from one millisecond before the entry's date to one after. For a date
    // at 1000 ms, that is 999 to 1001, so the template's journal query is narrowed to the entry's
    // own timestamp.
    long entryDate = entry.getDate().getTime();
    Date sDate = new Date(entryDate-1);
    Date eDate = new Date(entryDate+1);
  
    jreq.setFocusRange(new StandardDateRange(sDate, eDate));
    scope.setCurrentJournalRequest(jreq);
    // Both the view's main request and the context default are replaced, so queries made by the
    // template see the narrowed range.
    context.getViewAssembly().getView().setMainJournalRequest(jreq);
    context.setDefaultJournalRequest(jreq);

    try {
      sdl.evalIgoringOutput();
      
      Object hitVar = scope.getGlobalVariable("hit");
      // A missing hit counts as false, and a Boolean is used as is. Any other value is parsed from
      // its string form, defaulting to false.
      if (hitVar == null)
        return false;
      else if (hitVar instanceof Boolean)
        return ((Boolean)hitVar).booleanValue();
      else
        return NativeTypeConversion.stringToBoolean(hitVar.toString(), false);
    }
    catch (IOException | RuntimeException ex)
    {
      // Evaluation failures are logged as warnings and count as no hit rather than propagating.
      Debug.logWarning(Debug.event, ex,
                       "Problem evaluating the SDL template '" + TEST_HIT_SDL_TEMPLATE_SPEC + "'");
      return false;
    }
    finally {
      // The finally block runs after every return inside the try. It puts back a new copy of the
      // original request, not the original object, in both the context and the view.
      jreq = origJreq.copy();
      context.setDefaultJournalRequest(jreq);
      context.getViewAssembly().getView().setMainJournalRequest(jreq);
    }

  }
  
    /**
     * The template is named by an SDL spec of the form "package#template", which
     * createSdlEvaluator resolves.
     */
    private static final String TEST_HIT_SDL_TEMPLATE_SPEC = "com.bralatix.sdl.admin.settings#sectionlist.hashit";

}
