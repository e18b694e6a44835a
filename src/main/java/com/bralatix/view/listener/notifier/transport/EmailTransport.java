package com.bralatix.view.listener.notifier.transport;

import com.google.common.collect.Iterables;
import com.google.common.net.MediaType;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.HasBasicProperties;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalProperties;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Reclassification;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ServerSettings;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.event.EventContext;
import com.bralatix.sdk.event.EventTransport;
import com.bralatix.sdk.event.NotificationProfile;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.ReclassificationIterator;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.mail.AddressException;
import com.bralatix.sdk.mail.MailConfigurationException;
import com.bralatix.sdk.mail.Message;
import com.bralatix.sdk.mail.MessagingException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.MailUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;
import com.bralatix.sdk.view.IncludeManager;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.mail.Header;

import tsi.sdk.props.GenericNotificationProfile;

public class EmailTransport extends EventTransport {

  public static final String NOTIFICATION_EVENT_HEADER_NAME = "X-Traction-Notification-Event";

  // Server setting names

  public static final String SERVER_PROP_NAME_NOTIFIER_EMAIL_FROM_ADDRESS =
      "notifier_email_from_address";
  public static final String SERVER_PROP_NAME_NOTIFIER_EMAIL_FROM_FRIENDLY_NAME =
      "notifier_email_from_friendly";
  public static final String SERVER_PROP_NAME_NOTIFIER_EMAIL_REPLYTARGET_STYLE =
      "notifier_email_replytarget_style";

  // User preference names

  public static final String USER_PROP_NAME_ATTACH_INLINE_IMAGES =
      "notifier_email_attach_inline_images";
  public static final String USER_PROP_NAME_SNIPPETS = "notifier_email_snippets";
  public static final String USER_PROP_NAME_SHOW_AVATARS = "notifier_email_show_avatars";
  public static final String USER_PROP_NAME_AVATAR_SIZE = "notifier_email_avatar_size";

  public static final String PROP_NAME_MESSAGE_BODY_SDL_TEMPLATE_SETTING = "sdltemplate_setting";

  public static final void addCalendar(Message message, String calendarBody,
      String calendarMethod) {
    // A blank calendar body means no calendar part is added. A blank method falls back to REQUEST
    // with a warning.
    if (org.apache.commons.lang3.StringUtils.isBlank(calendarBody)) {
      return;
    }
    if (org.apache.commons.lang3.StringUtils.isBlank(calendarMethod)) {
      Debug.logWarning("EmailTransport: calendar method not specified. Defaulting to "
          + VAR_CALENDAR_METHOD_DEFAULT);
      calendarMethod = VAR_CALENDAR_METHOD_DEFAULT;

    }

    Map<String, String> headers = new HashMap<>();
    headers.put("Content-Transfer-Encoding", "quoted-printable");
    headers.put("Content-Class", "urn:content-classes:calendarmessage");
    message.addBodyPart("text/calendar; method=" + calendarMethod + "; charset="
        + com.bralatix.sdk.util.Encoding.getInternalEncoding(), calendarBody, headers);

  }

  public static final String VAR_EVENT = "event";
  public static final String VAR_HTML_TITLE = "html_title";
  public static final String VAR_AFFECTED_ENTRIES_LIST = "affected_entries_list";
  public static final String VAR_RECLASSIFIED_ENTRY_IDS = "reclassified_ids";
  public static final String VAR_RECLASSIFIED_ITEM_IDS = "reclassified_items";
  public static final String VAR_LABEL_CHANGES = "label_changes";

  public static final String VAR_CALENDAR_IS_FOR_EMAIL = "calendarisforemail";
  public static final String VAR_CALENDAR_BODY = "calendarbody";
  public static final String VAR_CALENDAR_METHOD = "calendarmethod";
  public static final String VAR_CALENDAR_METHOD_DEFAULT = "REQUEST";

  /**
   * An HTML character reference for a comma. It lets a comma appear inside a comma-separated list
   * without acting as a separator.
   */
  public static final String COMMA_SEPARATED_LIST_COMMA_LITERAL = "&#x2c;";

  /** Constructs an instance backed by the given configuration. */
  public EmailTransport(Configuration config) {
    super(config);
  }

  /**
   * Return true if outgoing email is enabled on the server.
   */
  @Override
  public final boolean isAvailable(Context context, NotificationProfile profile) {
    return context.getServer().checkOutgoingEmailEnabledQ();
  }

  @Override
  public final void send(Context context, NotificationProfile profile) {
    // Runtime exceptions pass through unchanged. Checked exceptions are wrapped, because send
    // cannot declare them.
    try {
      send_(context, profile);
    } catch (RuntimeException e) { // just re-thrown
      throw e;
    } catch (Exception e) {
      throw new TractionRuntimeException(e);
    }
  }

  private final void send_(Context context, NotificationProfile profile)
      throws DocumentLoadFailedException, AuthenticationException, IOException, MessagingException {
    final Message message = setupMessage(context, profile);
    // A null message means the source handler chose to skip this event. Nothing is sent and only a
    // debug line is logged.
    if (message == null) {
      printDebugInfoNoMessage(context, profile);
      return;
    }

    final boolean skipSend = skipSend(context, message);

    if (Debug.event.enabled()) {
      printDebugInfo(context, profile, skipSend);
    }

    if (!skipSend) {
      message.send();
    }

    printSendOrSkipConfirmation(context, profile, skipSend);
  }

  protected boolean skipSend(Context context, Message message) {
    // skip if requested by the configuration or the URL, unless the URL forces sending
    boolean skipSendConfig = SimpleProperties.loadBoolean(getConfiguration(), "skipsend", false);
    boolean skipSendUrl = SimpleProperties.loadBoolean(context.getUrl(), "skipsend", false);
    boolean forceSendUrl = SimpleProperties.loadBoolean(context.getUrl(), "forcesend", false);

    // Sending is skipped when either the configuration or the URL requests it. A forcesend URL
    // flag overrides both.
    if ((skipSendConfig || skipSendUrl) && !forceSendUrl) {
      return true;
    }

    return false;

  }

  private final void printSendOrSkipConfirmation(Context context, NotificationProfile profile,
      boolean skipSend) {
    EventContext eventContext = context.getRequest().getEventContext();
    Debug.log
        .println("[" + getListenerName(context) + "] " + eventContext.getEvent()
            + " event notification for " + ((eventContext.getSourceType() == EventContext.SourceType.FILE)
                ? eventContext.getFileSource()
                : eventContext.getSource())
            + " sent to " + getEmailAddress(context, profile) + " ("
            + context.getUser().getName() + ")" + (skipSend ? " SKIPPED" : ""));

  }

  /** Logs the notification about to be sent or skipped. */
  private final void printDebugInfo(Context context, NotificationProfile profile, boolean skipSend) {
    EventContext eventContext = context.getRequest().getEventContext();
    String recipient = getEmailAddress(context, profile);
    if (skipSend) {
      if (eventContext.getSourceType() == EventContext.SourceType.FILE) {
        Debug.event.println("[", getListenerName(context), "] sending email notification (event=",
            eventContext.getEvent(), "; path=", eventContext.getFileSource(), //
            "; recipient=\"", context.getUser().getName(), "\" - \"", recipient,
            "\") SKIPPED");
      } else {
        Debug.event.println("[", getListenerName(context), "] sending email notification (event=",
            eventContext.getEvent(), "; entry=", eventContext.getSource(),
            "; recipient=\"", context.getUser().getName(), "\" - \"", recipient,
            "\") SKIPPED");

      }

    } else {
      if (eventContext.getSourceType() == EventContext.SourceType.FILE) {
        Debug.event.println("[", getListenerName(context), "] sending email notification (event=",
            eventContext.getEvent(), "; path=", eventContext.getFileSource(), //
            "; recipient=\"", context.getUser().getName(), "\" - \"", recipient,
            "\")...");
      } else {
        Debug.event.println("[", getListenerName(context), "] sending email notification (event=",
            eventContext.getEvent(), "; entry=", eventContext.getSource(),
            "; recipient=\"", context.getUser().getName(), "\" - \"", recipient, "\")...");
      }
    }
  }

  private final void printDebugInfoNoMessage(Context context, NotificationProfile profile) {
    EventContext eventContext = context.getRequest().getEventContext();
    Debug.event.println("[", getListenerName(context), "] NOT sending email notification (event=",
        eventContext.getEvent(), "; path=", eventContext.getFileSource(), //
        "; recipient=\"", context.getUser().getName(), "\" - \"",
        getEmailAddress(context, profile), "\"): no message was produced, "
            + "indicating there was nothing to notify the user about.");

  }

  /** Returns the recipient of the email. */
  public String getEmailAddress(Context context, NotificationProfile profile) {
    return profile.getProperty("address");
  }

  /**
   * Return the message format for the given profile.
   */
  public String getMessageFormat(Context context, NotificationProfile profile) {
    return SimpleProperties.loadString(profile, "format", "html");
  }

  /**
   * Return a Content-type header value for the message format for the given profile.
   */
  public String getMessageFormatContentType(Context context, NotificationProfile profile) {
    final String contentTypeSpec =
        context.getServer().getMimeTypeFromExtension(getMessageFormat(context, profile));
    if (contentTypeSpec != null) {
      try {
        final MediaType contentType = MediaType.parse(contentTypeSpec);
        // A charset that is already present is kept as given. Otherwise UTF-8 is added, so
        // "text/plain" becomes "text/plain; charset=UTF-8".
        if (contentType.charset().isPresent()) {
          return contentTypeSpec;
        }
        return contentType.withCharset(StandardCharsets.UTF_8).toString(); // force our default
      } catch (RuntimeException e) {
        Debug.logInfo(Debug.event, e, "Can't parse content-type spec '" + contentTypeSpec + "'");
      }
    }
    return MediaType.HTML_UTF_8.toString(); // default to html in our encoding
  }

  /** @see EventTransport#getDisplayName(Context, NotificationProfile) */
  @Override
  public String getDisplayName(Context context, NotificationProfile profile) {
    // Check for an admin-provided display name first
    final String displayName = profile.getProperty("display_name");
    if (org.apache.commons.lang3.StringUtils.isNotBlank(displayName)) {
      return displayName;
    }

    // Default to "Profile name (EMAILADDRESS)"
    final String email = getEmailAddress(context, profile);
    if (email == null) {
      return profile.getName();
    }

    return profile.getName() + " (" + email + ")";
  }

  @Override
  protected String getSentId(Context context, NotificationProfile profile) {
    return "email-" + getEmailAddress(context, profile);
  }

  @Override
  public Collection<? extends NotificationProfile> getNotificationProfiles(Context context,
      User user) {
    return getNotificationProfilesForNonPreferredEmailAddresses(context, user);
  }

  @Override
  public final Meter getMeter() {
    return Meter.notificationTransportEmail;
  }

  /** Returns the notification profiles to create for the user's non-preferred email addresses. */
  protected final Collection<GenericNotificationProfile> getNotificationProfilesForNonPreferredEmailAddresses(
      Context context, User user) {
    String preferred = user.getPreferredEmail(context);
    // With no preferred address there is nothing to compare against, so no extra profiles are
    // created.
    if (preferred == null) {
      return Collections.emptyList();
    }

    final Collection<GenericNotificationProfile> ret = new ArrayList<>();
    final Set<String> seen = new HashSet<>();

    final List<String> allAddresses = user.getEmailAddresses(context);

    // Give first priority to unique domains
    final Set<String> seenDomains = new HashSet<>();
    final Set<String> duplicateDomains = new HashSet<>();

    // The preferred address is lowercased before it is recorded. Other addresses are compared in
    // lowercase too, so any case variant of the preferred address is excluded.
    preferred = preferred.toLowerCase();
    seen.add(preferred);
    CollectionsUtil.addIfNotNull(
        org.apache.commons.lang3.StringUtils
            .defaultIfEmpty(MailUtil.getDomain(preferred), null),
        seenDomains);

    // Null and repeated addresses are skipped, so each distinct address is counted once.
    for (String addr : allAddresses) {
      if (addr == null || seen.contains(addr.toLowerCase())) {
        continue;
      }
      seen.add(addr.toLowerCase());
      String domain = MailUtil.getDomain(addr);
      if (domain.isEmpty()) {
        continue;
      }
      domain = domain.toLowerCase();
      if (seenDomains.contains(domain)) {
        duplicateDomains.add(domain);
        continue;
      }
      seenDomains.add(domain);
    }

    // The seen set is reset so the second pass can visit every address again, still excluding the
    // preferred one.
    seen.clear();
    seen.add(preferred.toLowerCase());

    for (String addr : allAddresses) {
      if (addr == null || seen.contains(addr.toLowerCase())) {
        continue;
      }
      seen.add(addr.toLowerCase());
      final String domain = MailUtil.getDomain(addr);
      final String name;
      if (duplicateDomains.contains(domain.toLowerCase())) {
        name = addr;
      } else {
        name = domain;
      }

      ret.add(
          getDefaultGenericNotificationProfileFromProperties(
              getPropertiesForNonPreferredAddress(user.getId(), addr, name),
              user));
    }

    return ret;
  }

  protected final GetProperty getPropertiesForNonPreferredAddress(int userId, String address,
      String name) {
    // Profiles built here are always HTML and automatic. Their display name is the same as the
    // name computed by the caller.
    return new GenericNotificationProfileGetProperty() {

      @Override
      public final String getName() {
        return name;
      }

      @Override
      protected final int getUserId() {
        return userId;
      }

      @Override
      public final String getDisplayName() {
        return getName();
      }

      @Override
      public final String getDisplayNameForEdit() {
        return getDisplayName();
      }

      @Override
      protected final String getType() {
        return EmailTransport.this.getName();
      }

      @Override
      protected final String getAddress() {
        return address;
      }

      @Override
      protected final String getMessageFormat() {
        return "html";
      }

      @Override
      protected final boolean isAutomatic() {
        return true;
      }
    };
  }

  public static final void modifyScopeForEdit(Scope scope, Entry entry) {
    // look up the previous version (if there is one...)
    TractionId priorId = null;
    TractionId currentId = entry.getTractionId();
    TractionId previous = null;
    // Walks the history until it reaches the current id and keeps the id seen just before it. If
    // the current id is first, or is not in the history, priorId stays null and no A/B variables
    // are set.
    for (TractionId id : entry.getHistoryIds()) {

      // stop at the current version
      if (id.equals(currentId)) {
        priorId = previous;
        break;
      }

      previous = id;
    }

    if (priorId != null) {
      // the "A" and "B" header for showing what changed
      scope.setGlobalVariable("A", priorId);
      scope.setGlobalVariable("B", currentId);
    }
  }

  public static final void modifyScopeForReclassify(Context context, Scope scope, Entry entry) {
    final ReclassificationIterator recats =
        entry.getReferences().getReclassifications(Reference.DIRECTION_OUTGOING);

    StringBuilder reclassified_id_list = new StringBuilder();
    // The three arrays are sized from the iterator count, so each reclassification gets exactly
    // one slot, at the same index in all three.
    String[] reclassified_entries = new String[recats.size()];
    String[] reclassified_items = new String[recats.size()];
    String[] label_changes = new String[recats.size()];

    if (Debug.event.enabled()) {
      while (recats.hasNext()) {
        Reclassification cur = recats.nextReclassification();
        Debug.event.println(cur);
        Debug.event.println("    Adds: " + StringUtil.join(cur.getAdded(), ' '));
        Debug.event.println("Removals: " + StringUtil.join(cur.getRemoved(), ' '));
      }

      // The debug loop above consumes the iterator, so it is rewound here before the real pass.
      // Without this, the loop below would see no reclassifications whenever event debugging is
      // on.
      recats.reset();
    }

    // Reads the first reclassification without checking hasNext, so this assumes the entry has at
    // least one. The separator is appended only between items, never before the first or after the
    // last.
    Reclassification recat = recats.nextReclassification();
    int index = 0;
    appendReclassification(recat, index, reclassified_id_list, reclassified_entries,
        reclassified_items, label_changes, context.getDefaultJournalRequest());
    while (recats.hasNext()) {
      recat = recats.nextReclassification();
      index++;
      reclassified_id_list.append(", ");
      appendReclassification(recat, index, reclassified_id_list, reclassified_entries,
          reclassified_items, label_changes, context.getDefaultJournalRequest());
    }

    scope.setGlobalVariable(VAR_RECLASSIFIED_ENTRY_IDS, reclassified_entries);

    scope.setGlobalVariable(VAR_RECLASSIFIED_ITEM_IDS, reclassified_items);

    scope.setGlobalVariable(VAR_LABEL_CHANGES, label_changes);
  }

  /**
   * Used to iterate through multiple reclassifications, appending the correct data to the arrays.
   * The arrays 'entries', 'items', and 'changes' must align 1-to-1 (that is, each index in them
   * must refer to the same reclassification).
   *
   * @param recat the reclassification in question
   * @param index the position in 'entries', 'items', and 'changes' to modify
   * @param list the list of Traction Ids of the reclassifications
   * @param entries the list of Traction Ids of each reclassification.
   * @param items the list of entry item numbers of the reclassifications
   * @param changes the list of what labels were changed in each reclassification.
   * @param jreq the request used to display the label names
   */
  protected static void appendReclassification(Reclassification recat, int index,
      StringBuilder list, String[] entries, String[] items, String[] changes,
      CJournalRequest jreq) {
    // Guards against writing past the arrays when the iterator yields more items than it reported.
    // The extra reclassification is dropped from all outputs, so the arrays stay aligned.
    if (index >= entries.length) {
      Debug.event.println(
          "[EmailNotifier] Tried to add an appendReclassification with not enough space in the arrays.");
      return;
    }
    list.append(recat.getTractionId().toString());

    entries[index] = recat.getTractionId().toString();

    // A negative item number is reported as 0, so templates always receive a non-negative value.
    int itemid = recat.getTractionId().getId(); // Entry item number
    if (itemid < 0) {
      itemid = 0;
    }
    items[index] = String.valueOf(itemid);

    List<? extends LabelName> removedlabels = recat.getRemoved();
    List<? extends LabelName> addedlabels = recat.getAdded();

    StringBuilder currentchanges = new StringBuilder();
    // Removals come before additions, joined by "; " only when both are present. For example,
    // removing a and adding b gives "-a; +b", and only adding b gives "+b".
    if (!removedlabels.isEmpty()) {
      // Labels within one side are divided by an encoded comma. The result can then sit inside a
      // comma-separated list without being split.
      currentchanges
          .append(labelChangesDisplay("-", "&#x2c; ", removedlabels, jreq));

      if (!addedlabels.isEmpty()) {
        currentchanges.append("; ");
      }
    }
    if (!addedlabels.isEmpty()) {
      currentchanges.append(labelChangesDisplay("+", "&#x2c; ", addedlabels, jreq));
    }

    changes[index] = currentchanges.toString();
  }

  protected static String labelChangesDisplay(final String changeprefix, final String divider,
      List<? extends LabelName> labels, final CJournalRequest jreq) {
    return StringUtil.join(
        Iterables.transform(labels, label -> changeprefix + label.getDisplayName(jreq)),
        divider);
  }

  /**
   * Configure the message to send, adding the attachments and body.
   * 
   * @return null if no message was produced; this indicates that the event had no new content that
   *         warrants sending a notification. In this case, the message will not be sent.
   * @throws ConfigurationException if the transport was not configured properly.
   */

  protected Message setupMessage(Context context, NotificationProfile profile)
      throws DocumentLoadFailedException, AuthenticationException, IOException {

    final EventContext eventContext = context.getRequest().getEventContext();
    final String event = eventContext.getEvent();
    String recipient = getEmailAddress(context, profile);
    // A profile without an address cannot be delivered, which is treated as a configuration error
    // rather than a skip.
    if (org.apache.commons.lang3.StringUtils.isBlank(recipient)) {
      throw new ConfigurationException(
          "Cannot notify " + context.getUser() + " of " + event + " event ("
              + context.getUrl().getEntry() + ") because no email address is "
              + "associated with this notification profile.");
    }

    String sdltemplate = getMessageBodyTemplate(context);
    // The template name comes only from a server setting and has no default, so a missing setting
    // stops the send here.
    if (sdltemplate == null) {
      throw new ConfigurationException("[" + getListenerName(context)
          + "] Configuration Error: can't determine " + "which SDL template to use.");
    }

    Debug.event.println("[", getListenerName(context), "] Using SDL template ", sdltemplate);

    SdlFactory sdl = context.getSdlFactory();

    // first load our template file to get the compiled template
    CompiledTemplate template = sdl.getCompiledTemplate(sdltemplate);
    if (template == null) {
      throw new ConfigurationException("The SDL template " + sdltemplate + " cannot be found.");
    }

    String messageFormat = getMessageFormat(context, profile);

    // we render the body block later, but go ahead and get it now
    Tag bodyBlock = template.getBlock(messageFormat);

    Scope scope = sdl.createGlobalScope(template, context, bodyBlock);

    final Message message;
    try {
      message = context.getSdkFactory().createAutomaticallyGeneratedSmtpMessage();
    } catch (MailConfigurationException mce) {
      throw new ConfigurationException(mce);
    }

    // The journal request is copied before the renderer is changed. The copy is installed on the
    // context, the scope and the view, so rendering matches the message format.
    JournalRequest jrequest = scope.getCurrentJournalRequest().copy();
    if ("html".equals(getMessageFormat(context, profile))) {
      jrequest.setRenderer("emailarticles");
    } else {
      jrequest.setRenderer("text");
    }
    context.setDefaultJournalRequest(jrequest);
    scope.setCurrentJournalRequest(jrequest);
    context.getTractionView().setMainJournalRequest(jrequest);

    final EventContext.SourceType sourceType = eventContext.getSourceType();
    // These variables must be set before the source-specific handlers run and before the body is
    // evaluated, because templates read them.
    scope.setVariable("sourceType", sourceType.getName());
    scope.setGlobalVariable(VAR_EVENT, event);
    scope.setVariable("notifier-state", eventContext.getState());
    // The calendar method defaults to REQUEST. A template can overwrite it while the body is
    // evaluated.
    scope.setGlobalVariable(VAR_CALENDAR_METHOD, VAR_CALENDAR_METHOD_DEFAULT);
    scope.setGlobalVariable(VAR_CALENDAR_IS_FOR_EMAIL,
        com.bralatix.sdk.props.NativeTypeConversion.booleanToString(true));
    // Set below from the scope, depending on the event source.
    Entry scopeEntry = null;
    File scopeFile = null;

    // apply the context of the event source to the scope
    switch (sourceType) {
      case FILE :
        // The handler returns false to mean "nothing to notify". In that case no recipient, body
        // or attachments are built.
        if (!modifyScopeAndMessageForFile(context, eventContext, profile, scope, message)) {
          return null;
        }
        scopeFile = scope.getCurrentFile();
        break;
      default :
        if (!modifyScopeAndMessageForEntry(context, eventContext, profile, scope, message)) {
          return null; // skipped
        }
        scopeEntry = scope.getCurrentEntry();
        break;
    }

    // The recipient is decorated with the user's full name only after the handlers run. An invalid
    // address is reported as a configuration error naming the user.
    recipient =
        MailUtil.getFriendlyNameWithSafelyEncodedDisplayName(recipient, context
            .getUser().getFullName());
    try {
      message.addRecipient(recipient, Message.SupportedRecipientType.TO);
    } catch (AddressException ae) {
      throw new ConfigurationException("The preferred email address for user " + context.getUser()
          + " (\"" + ae.getAddress() + "\") does not appear to be valid.", ae);
    }

    // If the user wants inline images attached, include them by content id (and avatars too,
    // if shown).
    IncludeManager include = context.getIncludeManager();
    IncludeManager.DocumentScope docScope = include.createDocumentScope();

    GetProperty userPrefs = context.getUser().getUserPreferences(context).getProperties();
    // Images are attached by content id only when the user asks for it. Avatars are attached only
    // when images are attached and avatars are also enabled.
    if (SimpleProperties.loadBoolean(userPrefs, USER_PROP_NAME_ATTACH_INLINE_IMAGES)) {
      include.setDefaultIncludeMode(IncludeManager.ResourceType.IMAGE, IncludeManager.Mode.CONTENT_ID);
      include.setAutomaticallyIncludeInResponseWhenIncludingInBody(Icon.ImageResourceType.CONTENT, true);
      if (SimpleProperties.loadBoolean(userPrefs, USER_PROP_NAME_SHOW_AVATARS)) {
        include.setAutomaticallyIncludeInResponseWhenIncludingInBody(Icon.ImageResourceType.PROFILE_PICTURE, true);
      }
    }

    // these are only allowed to be inline in emails
    include.setDefaultIncludeMode(IncludeManager.ResourceType.JS, IncludeManager.Mode.INLINE);
    include.setDefaultIncludeMode(IncludeManager.ResourceType.CSS, IncludeManager.Mode.INLINE);

    // Now create a file to hold the content
    try (TempFile bodyFile = createTransientTempFileForBody(context, profile)) {
      // now create the print writer for our encoding.
      try (PrintWriter out = bodyFile.getUtf8PrintWriter()) {
        // create the body using the global scope to use what we've set up
        bodyBlock.eval(scope, out);
      }

      if ("html".equals(messageFormat)) {
        message.setBodyHtml(bodyFile);
      } else {
        message.setBodyText(bodyFile);
      }

      // If debugging, also output the file (unless we're running in-line)
      if (Debug.event.enabled() && !context.isSelfInduced()) {
        context.getResponse().setContentType(bodyFile.getContentType());
        try (Reader reader = bodyFile.getReader()) {
          com.bralatix.sdk.util.IOUtil.copyContent(reader, context.getWriter());
        }
      }

    } finally {
      // Clean up the document scope
      docScope.close();
    }

    // A template may provide a custom subject
    String subject = scope.getGlobalVariable("customSubject", String.class);
    // A customSubject set by the template replaces the subject chosen by the handler. Only when it
    // is blank is the subject recomputed, possibly with a target-id marker.
    if (org.apache.commons.lang3.StringUtils.isBlank(subject)) {

      switch (sourceType) {
        case FILE :
          if (scopeFile != null) {
            subject = getSubjectForFile(context, event, scopeFile, eventContext.getFileSource());
          }
          break;
        default :
          if (scopeEntry != null) {
            subject = getModifiedSubjectForTargetId(message.getSubject(), event, scopeEntry, context);
          }
          break;
      }
      if (org.apache.commons.lang3.StringUtils.isNotBlank(subject)) {
        setSubject(message, subject);
      }
    }

    // add the calendar part the template may have produced
    addCalendar(message, scope.getGlobalVariable(VAR_CALENDAR_BODY, String.class),
        scope.getGlobalVariable(VAR_CALENDAR_METHOD, String.class));

    // After the body has been created, add any attachments (using CIDs that have been
    // assigned in the body) and/or linked attachments
    addAttachments(context, eventContext, profile, scope, message, docScope);

    return message;
  }

  protected final TempFile createTransientTempFileForBody(Context context,
      NotificationProfile profile) throws IOException {
    return context.getSdkFactory()
        .tryToCreateNewEmptyTransientTempFile(getMessageTempFileData(context, profile), Debug.event);
  }

  protected final FileData getMessageTempFileData(Context context, NotificationProfile profile) {
    return FileData.createInstanceForUnnamedResource("message-" + profile.getName(),
        getMessageFormatContentType(context, profile), null);
  }

  protected final String getListenerName(Context context) {
    return context.getViewAssembly().getConfiguration().getName() + "-"
        + getConfiguration().getName();
  }

  /**
   * @return The name of the template to use when formatting the message body
   */
  protected String getMessageBodyTemplate(Context context) {
    final String templatePropName =
        SimpleProperties.loadString(getConfiguration(),
            PROP_NAME_MESSAGE_BODY_SDL_TEMPLATE_SETTING, "notifier_sdl");
    // Use the server setting to find the name of the template
    return SimpleProperties.loadString(context.getServer().getSettings(), templatePropName,
        null /* no default */);
  }

  /** Modify the scope and the message for the specific target entry. */
  protected boolean modifyScopeAndMessageForEntry(Context context, EventContext eventContext,
      final NotificationProfile profile, final Scope scope, final Message message)
      throws JournalException, AuthenticationException {
    String event;
    Entry entry; // source entry
    {
      event = eventContext.getEvent();
      final TractionId id = eventContext.getSource();

      entry = context.getJournal().getEntry(id, context.getDefaultJournalRequest());

      Entry scopeEntry;

      // For an edit, the scope entry is the current version of the edited entry. The entry itself
      // is still used for the A/B history and the event header.
      if (event.equals("edit")) {
        // For an edit, the scope entry is the current version of the edited entry.
        scopeEntry = entry.getCurrentVersion(context.getDefaultJournalRequest());
      } else if (event.equals("publish")) {
        final ReferenceIterator refIter =
            entry.getReferences().getReferences("publishes", Reference.DIRECTION_OUTGOING);
        Reference ref = refIter.next();
        TractionId targetPublished = ref.getTractionId();
        TractionId currentPublishedId =
            targetPublished.getCurrentPublishedId(context);

        // When the published target is the current published version, the event is treated as
        // "post". This changes the subject, the reply-to and the header for the rest of this
        // method. If loading it fails, the notification falls back to the source entry and keeps
        // "publish".
        if (targetPublished.equals(currentPublishedId)) {
          // The target is the current published version: load it outside draft preview mode
          // and notify about it as a post.
          JournalRequest pubJreq = context.getDefaultJournalRequest().copy();
          pubJreq.setDraftPreviewMode(false);

          try {
            scopeEntry = context.getJournal().getEntry(targetPublished.getOriginal(), pubJreq);
            event = "post";
          } catch (AuthenticationException | JournalException e) {
            Debug.logWarning(Debug.event, e,
                "Failed to find published version of article just published");
            scopeEntry = entry;
          }
        } else {
          scopeEntry = entry;
        }
      } else {
        scopeEntry = entry;
      }

      // A reclassify with no reclassifications returned for the user produces no message.
      if (event.equals("reclassify")) {
        // Skip if none of the label changes are visible to the user.
        boolean hasReclassifications =
            !scopeEntry.getReferences().getReclassifications(Reference.DIRECTION_OUTGOING).isEmpty();
        if (!hasReclassifications) {
          Debug.event.println("[", getListenerName(context), "] Skipping ", event,
              " notification for entry ", id.toString(),
              " because no labels were applied by this entry that are visible to the user");
          return false;
        }
      }

      // applied the scope entry globally
      context.getCurrentScope().setCurrentEntry(scopeEntry);
      scope.setCurrentEntry(scopeEntry);

      // Add to the scope if we need to do a bit of related stuff
      if (event.equals("edit")) {
        modifyScopeForEdit(scope, entry);
      }

      if (event.equals("reclassify")) {
        modifyScopeForReclassify(context, scope, entry);
      }

      // now we can set the sender
      String sender = getSenderAddress(context, id, event, scopeEntry);
      String friendlySenderName = getSenderFriendlyName(context, id, event, scopeEntry);
      setSender(message, sender, friendlySenderName);

      // Only post, edit and reclassify messages get a journal reply-to address.
      if (event.equals("post") || event.equals("edit")
          || event.equals("reclassify")) {
        setReplyTo(event, scopeEntry, message, context);
      }

      String subject = getSubjectForEntry(context, event, scopeEntry);

      scope.setGlobalVariable(VAR_HTML_TITLE, subject);
      // Note: we default the message subject as the HTML title
      setSubject(message, subject);

      try {
        // The header value is the event name followed by the entry's id, for example "edit " plus
        // the id.
        message.setHeader(new Header(NOTIFICATION_EVENT_HEADER_NAME,
            event + " " + entry.getTractionId()));
      } catch (MessagingException e) {
        Debug.logWarning(Debug.event, e, "Failed to set " + NOTIFICATION_EVENT_HEADER_NAME
            + " header");
      }
    }
    return true;
  }

  public static final String getSubjectForFile(Context context, String event, File scopeFile,
      String filePath) {
    if ("file_edit".equals(event)) {
      return i18n.core("email_notification_file_edit_event_message_subject", new String[]{
          getUserDisplayName(scopeFile.getLastModifiedBy()), filePath});
    } else if ("file_delete".equals(event)) {
      // For a delete, the acting user comes from the "userid" URL parameter. An invalid user
      // becomes null and is shown with the generic "User" label.
      final User deleter =
          HasBasicProperties.invalidToNull(context.getSdkFactory()
              .createUser(SimpleProperties.loadInt(context.getUrl(), "userid")));
      return i18n.core("email_notification_file_delete_event_message_subject", new String[]{
          getUserDisplayName(deleter), filePath});
    } else {
      // default to the create subject
      return i18n.core("email_notification_file_create_event_message_subject", new String[]{
          getUserDisplayName(scopeFile.getLastModifiedBy()), filePath});
    }
  }

  private static final String getUserDisplayName(User user) {
    return user == null ? i18n.core("User") : user.getDisplayName();
  }

  public static final String getSubjectForEntry(Context context, String event, Entry scopeEntry) {
    switch (event) {
      case "post" :
      case "publish" :
      case "unpublish" :
      case "lock" :
      case "unlock" :
      case "hide" :
      case "show" : {
        return scopeEntry.getTitleText();
      }
      case "reclassify" : {
        // For a MULTI_RECLASSIFICATION entry, the entry's own title is used as the subject.
        if (scopeEntry.getEntryType() == Entry.Type.MULTI_RECLASSIFICATION) {
          return scopeEntry.getTitleText();
        }

        // If there is only one reclassification, use the subject of its target.
        ReclassificationIterator recats =
            scopeEntry.getReferences().getReclassifications(Reference.DIRECTION_OUTGOING);
        // A "re: " subject is built only when there is exactly one reclassification target. If
        // loading the target fails, the entry's own title is used.
        if (recats.size() == 1) {
          TractionId targetId = recats.next().getTractionId();
          try {
            Entry targetentry =
                context.getJournal().getEntry(targetId, context.getDefaultJournalRequest());
            return "re: " + targetentry.getTitleText();
          } catch (Exception e) {
            Debug.logWarning(Debug.event, e, "Unable to load " + targetId
                + " (target of tag change operation)");
          }
        }

        return scopeEntry.getTitleText();
      }
      case "edit" : {
        // prefix with "re: " unless already present
        String titleText = scopeEntry.getTitleText();
        // The "re:" check ignores case, so "Re: x" is not prefixed again.
        if (org.apache.commons.lang3.Strings.CI.startsWith(titleText, "re:")) {
          return titleText;
        }
        return "re: " + titleText;
      }
      default :
        // Otherwise format the Traction Id and entry title with the event's subject pattern
        return i18n.core("email_notification_" + event + "_event_message_subject",
            new String[]{scopeEntry.getTractionId().toString(), scopeEntry.getTitleText()});
    }
  }

  protected boolean modifyScopeAndMessageForFile(Context context, EventContext eventContext,
      NotificationProfile profile, Scope scope, Message message) throws AuthenticationException,
      DocumentLoadFailedException {
    final String event = eventContext.getEvent();
    final String filePath = eventContext.getFileSource();

    // deleted files can't be loaded
    final File scopeFile;
    // A deleted file can't be loaded, so scopeFile stays null. The file sender and subject code
    // must handle a null file for file_delete.
    if ("file_delete".equals(event)) {
      scopeFile = null;
    } else {
      scopeFile = context.getJournal().getFile(filePath, context.getDefaultJournalRequest());
    }

    scope.setVariable("path", filePath);
    if (scopeFile != null) {
      scope.setCurrentFile(scopeFile);
      context.getCurrentScope().setCurrentFile(scopeFile);
    }

    String sender = getSenderAddress(context, event, scopeFile, filePath);
    String friendlySenderName = getSenderFriendlyName(context, event, scopeFile, filePath);
    setSender(message, sender, friendlySenderName);

    String subject = getSubjectForFile(context, event, scopeFile, eventContext.getFileSource());

    scope.setGlobalVariable(VAR_HTML_TITLE, subject);
    // Note: we default the message subject as the HTML title
    setSubject(message, subject);

    try {
      message.setHeader(new Header(NOTIFICATION_EVENT_HEADER_NAME, event + " " + filePath));
    } catch (MessagingException e) {
      Debug
          .logWarning(Debug.event, e, "Failed to set " + NOTIFICATION_EVENT_HEADER_NAME
              + " email header");
    }

    return true;
  }

  public static final void setSubject(Message message, String subject) {
    message.setSubject(subject);
  }

  /** Set the sender for the given message. */
  protected void setSender(Message message, String sender, String senderDisplayName) {

    sender = MailUtil.getFriendlyNameWithSafelyEncodedDisplayName(sender, senderDisplayName);
    // set and test for errors
    try {
      message.setFrom(sender);
    } catch (AddressException e) {
      throw new ConfigurationException("Sender email address " + "\"" + e.getAddress() + "\""
          + " is invalid. (" + e.getMessage() + ")");
    }
  }

  /**
   * Set the reply-to header based on journal properties for the given message. We only set the
   * reply-to header if the journal mailbox has an address and is enabled.
   */
  protected void setReplyTo(String event, Entry scopeEntry, Message message, Context context) {

    // now we only need to set the value if the mail is enabled
    JournalProperties jProps = context.getJournal().getJournalProperties();
    String replyTo = jProps.getMailboxAddress();
    // A reply-to is set only when the journal mailbox has an address and is enabled. A bad address
    // is logged and the message is still sent.
    if (replyTo != null && jProps.getMailboxEnabled()) {

      // possibly modify the reply-to address based on the target entry for the event
      replyTo = getModifiedReplyToForTargetId(replyTo, event, scopeEntry, context);

      // set it, using the friendly name if we have it
      try {
        replyTo =
            MailUtil.getFriendlyNameWithSafelyEncodedDisplayName(replyTo,
                jProps.getMailboxFriendlyName());
        message.setReplyTo(replyTo);
      } catch (AddressException ae) {
        // log the error but continue since we can still send the message.
        Debug.logError(ae, "Failed to set the reply-to address for this "
            + "notification message");
      }

      return;
    }
  }

  /**
   * Modify the reply to address sent out to include the Id of the entry referenced, if the server
   * is configured for reply-to targeting. This method looks for an "@" to determine the location
   * of the entry id to insert. If none exists, the entry token is placed at the end.
   */
  public static final String getModifiedReplyToForTargetId(String replyTo, String event,
      Entry scopeEntry, Context context) {

    // check to see if we need to do this at all, as we might rely on the subject marker instead
    if (!"replyto".equals(SimpleProperties.loadString(
        context.getServer().getSettings(), SERVER_PROP_NAME_NOTIFIER_EMAIL_REPLYTARGET_STYLE,
        "replyto"))) {
      return replyTo;
    }

    if (event.equals("post") || event.equals("edit")) {
      // use the original id to facilitate replies
      return getModifiedReplyToForTargetId(replyTo, scopeEntry.getOriginalId());
    } else if (event.equals("reclassify")) {
      // if more than one item, just ignore.
      final ReclassificationIterator recats =
          scopeEntry.getReferences().getReclassifications(Reference.DIRECTION_OUTGOING);
      // With zero or several reclassifications the address is left unchanged.
      if (recats.size() == 1) {
        return getModifiedReplyToForTargetId(replyTo, recats.next().getTractionId());
      }
    }

    return replyTo;
  }

  /**
   * See {@link #getModifiedReplyToForTargetId(String, String, Entry, Context)}. Returns
   * {@code replyTo} with the id of {@code targetId} (without its item) inserted.
   */
  private static final String getModifiedReplyToForTargetId(String replyTo, TractionId targetId) {

    // The item part is removed, so the address names the entry, not an item within it.
    targetId = targetId.removeItem();

    final String idStr = getAsciiIdStr(targetId);

    if (replyTo.indexOf('@') == -1) {

      // add it to the end of the address
      return replyTo + "+" + idStr;
    }

    // insert it before the domain of the address
    return replyTo.replaceFirst("@", "+" + idStr + "@");
  }

  /**
   * Returns {@code targetId} as a string, or its numeric id if the project name is not basic
   * Latin.
   */
  private static final String getAsciiIdStr(TractionId targetId) {
    // Any character in the project name outside basic Latin switches to the numeric fqid, so the
    // address stays ASCII.
    final String projName = targetId.getProject().getName();
    for (char c : projName.toCharArray()) {
      if (!i18n.isBasicLatin(c)) {
        return String.valueOf(targetId.getFqid());
      }
    }
    return targetId.toString();
  }

  /**
   * Modify the message subject to include the target id, if the server is configured for
   * subject targeting.
   */
  public static final String getModifiedSubjectForTargetId(String subject, String event,
      Entry scopeEntry, Context context) {

    // check to see if we need to do this at all
    if (!"subject".equals(SimpleProperties.loadString(
        context.getServer().getSettings(), SERVER_PROP_NAME_NOTIFIER_EMAIL_REPLYTARGET_STYLE,
        "replyto"))) {
      return subject;
    }

    // Appends " @" followed by the original id, so "Title" becomes "Title @" plus the id.
    if (event.equals("post") || event.equals("edit")) {
      return subject + " @" + scopeEntry.getOriginalId().toString();
    } else if (event.equals("reclassify")) {
      // if more than one item, just ignore.
      final ReclassificationIterator recats =
          scopeEntry.getReferences().getReclassifications(Reference.DIRECTION_OUTGOING);
      if (recats.size() == 1) {
        return subject + " @" + recats.next().getTractionId().toString();
      }
    }

    return subject;
  }

  /**
   * Returns the sender to use based on the server settings.
   * 
   * @throws ConfigurationException if no sender address could be determined
   */
  protected String getSenderAddress(Context context, TractionId id, String event, Entry entry)
      throws ConfigurationException {
    return testForDefault(getServerConfiguredSenderAddress(context, event,
        getTargetAuthor(context, id, event, entry), getDefaultSenderAddress(context)));
  }

  /**
   * If configured, returns the sender address based on the server setting
   * {@link #SERVER_PROP_NAME_NOTIFIER_EMAIL_FROM_ADDRESS}. Otherwise returns
   * {@code defaultSenderAddress}.
   */
  public static final String getServerConfiguredSenderAddress(Context context, String event,
      User author, String defaultSenderAddress) {
    final GetProperty serverProps = context.getServer().getSettings();
    final String sender =
        SimpleProperties.loadString(serverProps, SERVER_PROP_NAME_NOTIFIER_EMAIL_FROM_ADDRESS);
    String ret = null;
    // The "author" setting uses the author's preferred email, "serverinbox" uses the journal
    // mailbox, and "serverfrom" uses the default. Any other non-null value is taken as a literal
    // address. A blank result falls back to the default.
    if ("author".equals(sender)) {
      ret = author.getPreferredEmail(context);
    } else if ("serverinbox".equals(sender)) {
      ret = context.getJournal().getJournalProperties().getMailboxAddress();
    } else if (!"serverfrom".equals(sender)) {
      // If "serverfrom", we ignore
      ret = sender;
    }

    if (org.apache.commons.lang3.StringUtils.isBlank(ret)) {
      ret = defaultSenderAddress;
    }
    return ret;
  }

  /**
   * Returns the default sender address to use.
   */
  protected String getDefaultSenderAddress(Context context) {
    return getDefaultSenderAddressFromServerFromSetting(context);
  }

  public static final String getDefaultSenderAddressFromServerFromSetting(Context context) {
    return MailUtil.getRawAddressFromFriendlyEncoding(context.getServer().getSettings()
        .getDefaultEmailFrom());
  }

  public static final User getTargetAuthor(Context context, TractionId id, String event,
      Entry entry) {
    // For an edit, the sender is the one who updated that exact version. If that lookup fails, the
    // entry's update author is used.
    if ("edit".equals(event)) {
      try {
        return context.getJournal().getExactEntry(id, context.getDefaultJournalRequest())
            .getUpdateAuthor();
      } catch (Exception e) {
        return entry.getUpdateAuthor();
      }
    }

    return entry.getAuthor();
  }

  protected String getSenderFriendlyName(Context context, TractionId id, String event, Entry entry) {
    return getSenderFriendlyName(context, getTargetAuthor(context, id, event, entry), entry
        .getTractionId().getProject());
  }

  public static final String getSenderFriendlyName(Context context, User author, Project project) {
    final ServerSettings serverProps = context.getServer().getSettings();
    final String friendlyNamePattern =
        SimpleProperties.loadString(serverProps, SERVER_PROP_NAME_NOTIFIER_EMAIL_FROM_FRIENDLY_NAME);

    // Without a configured pattern, the sender carries no friendly name.
    if (friendlyNamePattern == null) {
      return null;
    }

    final JournalProperties jProps = context.getJournal().getJournalProperties();
    final String authorDisplayName;
    final String first;
    final String last;

    if (author == null) {
      // unknown author
      authorDisplayName = i18n.core("User");
      first = "";
      last = "";
    } else {
      // get the names from the user's preferences
      GetProperty props =
          author.getUserPreferences(context).getProperties();

      // The first name falls back to the user name, and the last name falls back to an empty
      // string.
      first =
          Objects.toString(SimpleProperties.loadString(props, "profile_firstname"),
              author.getName());
      last =
          org.apache.commons.lang3.StringUtils.defaultString(SimpleProperties.loadString(props,
              "profile_lastname"));
      authorDisplayName = author.getDisplayName();
    }

    /*
     * Pattern arguments:
     * {0} - author display name
     * {1} - project display name
     * {2} - server name
     * {3} - journal display name
     * {4} - friendly name of the server's default from address
     * {5} - journal mailbox friendly name
     * {6} - author first name
     * {7} - author last name
     */
    return MessageFormat.format(friendlyNamePattern, authorDisplayName, // {0}
        project.getDisplayName(), // {1}
        serverProps.getServerName(), // {2}
        jProps.getDisplayName(), // {3}
        MailUtil.getFriendlyNameFromFriendlyEncoding(serverProps.getDefaultEmailFrom()),// {4}
        jProps.getMailboxFriendlyName(), // {5}
        first, // {6}
        last);// {7}
  }

  protected String getSenderAddress(Context context, String event, File scopeFile, String filePath)
      throws ConfigurationException {
    return testForDefault(getServerConfiguredSenderAddress(context, event, scopeFile, filePath,
        getDefaultSenderAddress(context)));
  }

  public static final String getServerConfiguredSenderAddress(Context context, String event,
      File scopeFile, String filePath, String defaultSenderAddress) {
    final GetProperty serverProps = context.getServer().getSettings();
    final String sender =
        SimpleProperties.loadString(serverProps, SERVER_PROP_NAME_NOTIFIER_EMAIL_FROM_ADDRESS);
    String ret = null;
    // The file author is the last modifier, except for a delete, where it comes from the "userid"
    // URL parameter. A null author leaves the default sender.
    if ("author".equals(sender)) {
      final User author;
      if ("file_edit".equals(event)) {
        author = scopeFile.getLastModifiedBy();
      } else if ("file_delete".equals(event)) {
        // deleted events don't have file objects.
        author =
            HasBasicProperties.invalidToNull(context.getSdkFactory()
                .createUser(SimpleProperties.loadInt(context.getUrl(), "userid")));
      } else {
        // file created; probably an upload
        author = scopeFile.getLastModifiedBy();
      }

      if (author != null) {
        ret = author.getPreferredEmail(context);
      }
    } else if ("serverinbox".equals(sender)) {
      ret = context.getJournal().getJournalProperties().getMailboxAddress();
    } else if (!"serverfrom".equals(sender)) {
      // If "serverfrom", we ignore
      ret = sender;
    }

    if (org.apache.commons.lang3.StringUtils.isBlank(ret)) {
      ret = defaultSenderAddress;
    }
    return testForDefault(ret);
  }

  protected String getSenderFriendlyName(Context context, String event, File scopeFile,
      String filePath) {
    final User author;
    if ("file_edit".equals(event)) {
      author = scopeFile.getLastModifiedBy();
    } else if ("file_delete".equals(event)) {
      // deleted events don't have file objects.
      author =
          HasBasicProperties.invalidToNull(context.getSdkFactory()
              .createUser(SimpleProperties.loadInt(context.getUrl(), "userid")));
    } else {
      // file created; probably an upload
      author = scopeFile.getLastModifiedBy();
    }

    final Project project;
    // A deleted file has no file object, so the project comes from the default journal request.
    if ("file_delete".equals(event)) {
      project = context.getDefaultJournalRequest().getProject();
    } else {
      project = scopeFile.getProject();
    }

    return getSenderFriendlyName(context, author, project);
  }

  public static final String testForDefault(String address) throws ConfigurationException {
    // A blank sender stops the send as a configuration error instead of producing a message
    // without a From.
    if (org.apache.commons.lang3.StringUtils.isBlank(address)) {
      throw new ConfigurationException(
          "Could not determine the address to use for the From "
              + "field for the email transport.");
    }
    return address;
  }

  /**
   * Add the attachments to send along with this notification message. This handles adding any
   * included files as attachments, embedded ones with a CID that can be accessed in the HTML body.
   * This method may be overridden in subclasses if they want to do something special with
   * attachments on a case by case basis
   */
  protected void addAttachments(Context context, EventContext eventContext,
      NotificationProfile profile, Scope scope, Message message, IncludeManager.DocumentScope docScope) {
    addIncludedAttachments(context, eventContext, profile, scope, message, docScope);
  }

  /**
   * Adds the files included in the given document scope as attachments, embedding those that
   * were included as embedded files.
   */
  protected final void addIncludedAttachments(Context context, EventContext eventContext,
      NotificationProfile profile, Scope scope, Message message, IncludeManager.DocumentScope docScope) {
    // Now check for the include manager and see if there are any included files
    // that need to also be sent as attachments
    IncludeManager.IncludedFiles included = docScope.getIncludedFiles();
    // Embedded files are attached so the HTML can reference them by content id. Other included
    // files are attached as ordinary attachments.
    for (FileInfo file : included.getEmbeddedFiles()) {
      message.addAttachment(file, true);
    }
    for (FileInfo file : included.getOtherFiles()) {
      message.addAttachment(file, false);
    }
  }

}
