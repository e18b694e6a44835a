package com.bralatix.view.listener;

import com.google.common.net.MediaType;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.event.EventTransport;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.mail.AddressException;
import com.bralatix.sdk.mail.MailConfigurationException;
import com.bralatix.sdk.mail.Message;
import com.bralatix.sdk.mail.MessagingException;
import com.bralatix.sdk.mail.SmtpMessage;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.MailUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.IncludeManager;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.view.listener.notifier.transport.EmailTransport;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import javax.mail.Header;
import javax.mail.internet.MimeUtility;

import org.apache.commons.lang3.StringUtils;

/**
 * A Traction listener which sends an email notification about an event on an entry
 * (post, edit, reclassify, email, erase, publish, unpublish, lock, unlock) to the current
 * user.  The message body is rendered from an SDL template named in the configuration.
 * <p>
 * Notifications are skipped when the user has opted out of them, when the configured
 * allow/deny user lists or listen/ignore project lists exclude them, or when the same
 * notification has already been sent.
 */
public class EmailNotifier
  extends TractionView
{

  public EmailNotifier(ViewAssembly assembly)
  {
    super(assembly);
  }

  /**
   * The name of the header added to each notification message, containing the event and target id
   * that triggered the notification.
   */
  public static final String NOTIFICATION_EVENT_HEADER_NAME = "X-Traction-Notification-Event";

  
  /**
   * Property naming the user the email notifier runs as.
   */
  protected static final String RUN_AS_USER_PROPERTY = "user";

  /**
   * Overriding system preference for opting out of email notifications on documents the user
   * authored.
   */
  protected static final String EMAIL_NOTIFICATION_SELF_PREFERENCE_NAME = "emailnotification_on_own_events";

  /**
   * Overriding system preference for opting out of email notifications on documents the user is not
   * the author of.
   */
  protected static final String EMAIL_NOTIFICATION_OTHERS_PREFERENCE_NAME = "emailnotification_on_others_events";

  /**
   * Specify a list of usernames.  These are the users notification will be sent for.  If this
   * parameter is omitted, notification will be attempted for everyone.  Format is 
   * "|user|user|".
   */
  protected static final String ALLOW_USERS_LIST_PROPERTY = "users.allow";

  /**
   * Specify a list of usernames.  These are the users notification will not be sent for.  If this
   * parameter is omitted, everyone will receive email.  Format is "|user|user|".
   */
  protected static final String DENY_USERS_LIST_PROPERTY = "users.deny";

  /**
   * Specify a list of projects.  Email will be sent for documents in these projects.  If this
   * parameter is omitted, notification will be sent for any project.  Format is "|aproject|".
   */
  protected static final String LISTEN_PROJECTS_LIST_PROPERTY = "projects.listen";

  /**
   * Specify a list of projects.  Email will be sent for documents in all except these projects.  If
   * this parameter is omitted, notification will be sent for any project.  Format is "|aproject|".
   */
  protected static final String IGNORE_PROJECTS_LIST_PROPERTY = "projects.ignore";

  /**
   * The specifies an SDL template file to use for the message body.
   */
  protected static final String MESSAGE_BODY_SDL_TEMPLATE_PROPERTY = "sdltemplate";

  protected static final String MESSAGE_SENDER_PROPERTY = "sender";

  /**
   * This variable has the name of the current event (post, edit, email, erase, reclassify) available
   * in the email body message.  You can use this to achieve conditional message formating.
   */
  protected static final String EVENT_TYPE_SDL_VARIABLE_NAME = "event";

  /**
   * This variable has a the subject line for the email available for use in the email body.
   */
  protected static final String HTML_TITLE_SDL_VARIABLE_NAME = "html_title";

  /**
   * This variable has the list of affected target document identifiers available in the email body
   * message.
   */
  protected static final String AFFECTED_ENTRIES_MESSAGE_SDL_VARIABLE_NAME = "affected_entries_list";

  /**
   * This variable contains a list of document identifiers.  This list is needed when generating
   * reclassified document notifier messages.
   */
  protected static final String RECLASSIFIED_ENTRIES_SDL_LIST_VARIABLE_NAME = "reclassified_ids";

  protected static final String RECLASSIFIED_ITEMS_SDL_LIST_VARIABLE_NAME = "reclassified_items";

  protected static final String LABEL_CHANGES_SDL_LIST_VARIABLE_NAME = "label_changes";

  /**
   * An html encoded token used to proxy commas.
   */
  protected static final String COMMA_SEPARATED_LIST_COMMA_LITERAL = "&#x2c;";

  /**
   * Message prefix for a label removal.  Prepended to the label name in the labellog message,
   */
  protected static final String REMOVED_LABEL_PREFIX = "-";

  /**
   * Message prefix for a label addition.  Prepended to the label name in the labellog message,
   */
  protected static final String ADDED_LABEL_PREFIX = "+";

  /**
   * Some strings used in calculating threaded message subject lines.
   */
  protected static final String THREADED_MESSAGE_SUBJECT_PREFIX = "re:";

  /**
   * Event this notifier represents.
   */
  protected String event;

  /**
   * The configuration this run will use.
   */
  protected Configuration config;

  /**
   * The entry that prompted the enotification currently being generated.
   */
  protected Entry entry;

  /**
   * The message object which will be used to generate this E-Notification.
   */
  protected SmtpMessage message;

  protected String recipient;

  /**
   * Creates / sends the message for the current event.  Skips sending if the notification
   * has already been sent, is filtered out, or sending is disabled.
   */
  public void generate()
  {
    // The default journal request is copied before the renderer is changed, so the shared request
    // is not altered. The copy is then installed as both the default and the main request, so
    // everything rendered for this message uses the "emailarticles" renderer.
    JournalRequest jrequest = context.getDefaultJournalRequest().copy();
    jrequest.setRenderer("emailarticles");
    context.setDefaultJournalRequest(jrequest);
    setMainJournalRequest(jrequest);

    try {
      config = context.getViewAssembly().getConfiguration();

      event = context.getUrl().getParameter("event");
      // An empty event parameter is rejected the same way as a missing one. Every later branch
      // compares this value with "edit" or "reclassify", which is safe only because it is known to
      // be non-null here.
      if((event == null) || (event.equals(""))) {
        throw new ConfigurationException("Configuration Error: You must have been trying to invoke the email notifer listener from"
          + " a browser, but you forgot to specify an event= parameter.  Please specify event="
          + "[post|edit|reclassify|email|erase|publish|unpublish|lock|unlock] depending which event type you want to simulate.");
      }

      Debug.event.println("[" + getListenerName() + "] Received ", event," event; id=",                   //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        context.getUrl().getEntry().toString(), "; user=\"", context.getUser().getName(), "\"");    //$NON-NLS-1$ //$NON-NLS-2$
    
      String sentId = getTransportId();
      // This duplicate check runs before the entry is loaded and before any filter, so a
      // notification already delivered costs no journal lookup or template rendering.
      if(EventTransport.hasAlreadyBeenSent(context, sentId)) {
        Debug.event.println("[", getListenerName(), "] skipping email notification (event="    //$NON-NLS-1$ //$NON-NLS-2$
          , event, "; entry=", context.getUrl().getEntry().toString()                           //$NON-NLS-1$
          , "; recipient=\"", context.getUser().getName(), "\" - \""                            //$NON-NLS-1$ //$NON-NLS-2$
          , getEmailAddress(), "\") SKIPPED because this notification has already been sent.")  //$NON-NLS-1$
        ;
        return;
      }

      entry = context.getJournal().getEntry(context.getUrl().getEntry(), jreq);

      Entry scopeEntry;
      if(event.equals("edit")) {
        // For an edit, template variables are looked up on the entry returned by
        // getCurrentVersion(). The notification itself, and the filters in skipNotification, still
        // use the entry from the URL.
        scopeEntry = entry.getCurrentVersion(jreq);
        // The scope is further adjusted for edits in setupMessage.
      } else {
        scopeEntry = entry;
      }
      
      // Check to see if important filters veto sending.
      if(!skipNotification(entry)) {
        // The message is built only after every filter has passed. So "message" and "recipient"
        // keep their values from an earlier call, or stay null, whenever a notification is
        // filtered out.
        setupMessage(entry, scopeEntry);
        
        boolean skipSend = SimpleProperties.loadBoolean(config, "skipsend", false);
        skipSend |= SimpleProperties.loadBoolean(context.getUrl(), "skipsend", false);
        boolean forceSend = SimpleProperties.loadBoolean(context.getUrl(), "forcesend", false) ;
        // Sending happens unless "skipsend" is true in either the configuration or the URL, and a
        // "forcesend" URL parameter overrides both. For example, skipsend=true in the
        // configuration with forcesend=true on the URL still sends.
        skipSend = skipSend && ! forceSend;
        
        if(skipSend) {
          Debug.event.println("[", getListenerName(), "] sending email notification (event="        //$NON-NLS-1$ //$NON-NLS-2$
            , event, "; entry=", context.getUrl().getEntry().toString()                             //$NON-NLS-1$
            , "; recipient=\"", context.getUser().getName(), "\" - \""                              //$NON-NLS-1$ //$NON-NLS-2$
            , getEmailAddress(), "\") SKIPPED")                                                     //$NON-NLS-1$
          ;
        } else {
          Debug.event.println("[", getListenerName(), "] sending email notification (event="        //$NON-NLS-1$ //$NON-NLS-2$
            , event, "; entry=", context.getUrl().getEntry().toString()                             //$NON-NLS-1$
            , "; recipient=\"", context.getUser().getName(), "\" - \""                              //$NON-NLS-1$ //$NON-NLS-2$
            , getEmailAddress(), "\")...")                                                          //$NON-NLS-1$
          ;
          message.send();
          // The notification is recorded as sent only after message.send() returns. A send that
          // throws leaves it unrecorded, so a later run for the same id will try again. A skipped
          // send is not recorded either.
          EventTransport.recordSent(context, sentId);
        }
        Debug.log.println("[" + getListenerName() + "] " + event + " event notification for "            //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
          + context.getUrl().getEntry().toString() + " sent to " + recipient + " ("                    //$NON-NLS-1$
          + context.getUser().getName() + ")"                                                       //$NON-NLS-1$
          + (skipSend ? " SKIPPED" : "")                                                                //$NON-NLS-1$
        );
      }
    } catch(AuthenticationException | JournalException | IOException | MessagingException e) {
      // Journal, authentication, I/O and messaging failures are logged through Notifier and not
      // rethrown, so one failed notification ends this run quietly.
      Notifier.logFailedNotification(context, e);
    }
  }

  protected final String getTransportId()
  {
    // The id is keyed on the recipient's preferred email address, so hasAlreadyBeenSent treats two
    // notifications to the same address as duplicates. The same key is checked before building the
    // message and recorded after sending.
    return "email-" +  getEmailAddress();
  }

  /**
   * Returns the recipient email address for this notification.  Default implementaiton returns
   * the 'preferred email address' from the context's preferences.
   *
   * @return  the notification recipient's email address.
   */
  protected String getEmailAddress()
  {
    return context.getPersonal().getPreferences().getPreferredEmail();
  }

  public int getVolumeIndex()
  {
    return 0;
  }

  /**
   * Filters to apply at the current scope entry level of granularity.
   */
  protected boolean skipNotification(Entry entry)
  {
    // Skip email records without content.
    if(Notifier.skipEmailRecordNoContent(context, entry)) {
      return true;
    }

    // Skip reclassify records without visible labels.
    if(Notifier.skipReclassifyRecordNoVisibleLabels(context, entry)) {
      return true;
    }

    // Skip if the user has opted out of notifications for this kind of entry.
    if(skipNotificationBecauseOfAuthorship(context, entry)) {
      return true;
    }

    // Apply the configured user and project lists.
    if(skipNotificationBecauseOfOtherRules(context, entry)) {
      return true;
    }

    Debug.event.println("[" + getListenerName() + "] Notification will proceed (event=" , event, "; entry=", entry);  //$NON-NLS-1$ //$NON-NLS-2$
    return false;
  }

  /**
   * Return true if this notification should be skipped because the user has opted out of
   * notification.
   */
  private final boolean skipNotificationBecauseOfAuthorship(Context context, Entry entry)
  {
    GetProperty prefProps = context.getPersonal().getPreferences().getProperties();
    boolean notifyauthorself = prefProps.getBooleanProperty(EMAIL_NOTIFICATION_SELF_PREFERENCE_NAME);
    boolean notifyauthorothers = prefProps.getBooleanProperty(EMAIL_NOTIFICATION_OTHERS_PREFERENCE_NAME);

    // Quick escape
    if( (!notifyauthorself) && (!notifyauthorothers) ) {
      Debug.event.println("[" + getListenerName() + "] Skipping email notification becuase user has opted out of "        //$NON-NLS-1$ //$NON-NLS-2$
        , "receiving notifications for any events.")                                                                //$NON-NLS-1$
      ;
      return true;
    }

    // Now immediate skip if opt-out cares about who wrote it
    boolean isauthor = entry.isMine();
    // When the user wrote the entry, only the own-events preference is checked. Otherwise only the
    // others'-events preference is checked.
    if(isauthor) {
      if(!notifyauthorself) {
        Debug.event.println("[" + getListenerName() + "] Skipping email notification because user has opted "     //$NON-NLS-1$ //$NON-NLS-2$
          , "out of receiving notifications for own events.")                                                     //$NON-NLS-1$
        ;
        return true;
      }
    } else {
      if(!notifyauthorothers) {
        Debug.event.println("[" + getListenerName() + "] Skipping email notification because user has opted "     //$NON-NLS-1$ //$NON-NLS-2$
          , "out of receiving notifications for others' events.")                                                 //$NON-NLS-1$
        ;
        return true;
      }
    }

    return false;
  }

  /**
   * Return true if this notification should be skippe because of the generic rules in the
   * configuration file:
   * <ul>
   * <li>User allow list
   * <li>User deny list
   * <li>Listen project list
   * <li>Ignore project list
   * </ul>
   */
  private final boolean skipNotificationBecauseOfOtherRules(Context context, Entry entry)
  {
    // Now, generic rules.
    String allowusers = SimpleProperties.loadString(config, ALLOW_USERS_LIST_PROPERTY, null);
    // Names are matched with a pipe on each side, so the list must start and end with "|". For
    // example, "|bob|ann|" matches ann, but "bob|ann" matches neither name. An allow list that is
    // set but empty skips everyone.
    if((allowusers != null) && (allowusers.indexOf("|" + context.getUser().getName() + "|") < 0)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      Debug.event.println("[" + getListenerName() + "] Skipping ", event," notification for entry ", entry
        , "  because the user is not on the allow list.");                                          //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      return true;
    }
    String denyusers = SimpleProperties.loadString(config, DENY_USERS_LIST_PROPERTY, null);
    // A name on both the allow list and the deny list is skipped, because this check also has to
    // pass.
    if((denyusers != null) && (denyusers.indexOf("|" + context.getUser().getName() + "|") > -1)) {      //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      Debug.event.println("[" + getListenerName() + "] Skipping ", event," notification for entry ", entry   //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        , " because the user is on the deny list.");                                                    //$NON-NLS-1$ 
      return true;
    }
    // Projects are matched with the same "|name|" rule as users. A project must be on the listen
    // list, if one is set, and must not be on the ignore list.
    String project = entry.getTractionId().getProject().getName();
    String updateprojects = SimpleProperties.loadString(config, LISTEN_PROJECTS_LIST_PROPERTY, null);
    if((updateprojects != null)
    && (updateprojects.indexOf("|" + project + "|") < 0)                                                //$NON-NLS-1$ //$NON-NLS-2$
    ) {
      Debug.event.println("[" + getListenerName() + "] Skipping ", event," notification for entry ", entry   //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        , " because its project is not on the listen list.");                                           //$NON-NLS-1$ 
      return true;
    }
    String skipprojects = SimpleProperties.loadString(config, IGNORE_PROJECTS_LIST_PROPERTY, null);
    if((skipprojects != null)
    && (skipprojects.indexOf("|" + project + "|") > -1)                                                 //$NON-NLS-1$ //$NON-NLS-2$
    ) {
      Debug.event.println("[" + getListenerName() + "] Skipping ", event," notification for entry ", entry   //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        , " because its project is on the ignore list.");                                               //$NON-NLS-1$ 
      return true;
    }

    return false;
  }

  /**
   * Configures the E-Notification to be delivered to the user associated with this current intance.  
   * This method is intended to setup an E-Notification for a given {@link Entry}.
   * 
   * @param entry the {@link Entry} the notification is about.
   * @param scopeEntry the {@link Entry} used to lookup traction data for template
   *                   variables.
   * @throws ConfigurationException upon an issue regarding the configuration 
   *                                settings for this E-Notification.
   * @throws IOException upon an I/O issue creating the message body.
   */
  protected void setupMessage(Entry entry, Entry scopeEntry)
    throws ConfigurationException, IOException
  {
    String sdltemplate = SimpleProperties.loadString(config, MESSAGE_BODY_SDL_TEMPLATE_PROPERTY, null);
    // A missing template property is reported as a configuration error. This happens only after
    // the filters have passed, so filtered runs never hit it.
    if(sdltemplate == null) {
      throw new ConfigurationException("Configuration Error: Configuration '"  //$NON-NLS-1$
        + config.getName() + "' is missing the property " + MESSAGE_BODY_SDL_TEMPLATE_PROPERTY + "."  //$NON-NLS-1$ //$NON-NLS-2$
      );
    }
    Debug.event.println("[" + getListenerName() + "] Using SDL template ", sdltemplate);
         
    // ==============================================================================
    // Find out what template to use for the message.
    SdlFactory sdl = context.getSdlFactory();
    CompiledTemplate template = sdl.getCompiledTemplate(sdltemplate);
    if(template == null) {
      throw new ConfigurationException("Configuration Error: Configuration '"  //$NON-NLS-1$
        + config.getName() + "' property " + MESSAGE_BODY_SDL_TEMPLATE_PROPERTY 
        + " refers to non-existant template '" + sdltemplate + "'.");
    }
    Tag root = template.getRootBlock();
 
    // ==============================================================================
    // Set variables available in the SDL template.
    Scope scope = sdl.createScope(template, context, root);
    
    // Set current entry for default content to reference for the
    // page in event subject and body.
    scope.setCurrentEntry(scopeEntry);
    // "originalid" always holds the id of the URL entry, even for an edit, where the current entry
    // in the scope is the updated one.
    scope.setVariable("originalid", entry.getTractionId().toString());                               //$NON-NLS-1$
    scope.setGlobalVariable(EVENT_TYPE_SDL_VARIABLE_NAME, event);

    // The edit and reclassify scope changes are applied before rendering, so the body template can
    // use the extra variables they set.
    if(event.equals("edit")) {                                                                      //$NON-NLS-1$
      modifyScopeForEdit(scope);
    }
    if(event.equals("reclassify")) {                                                                //$NON-NLS-1$
      modifyScopeForReclassify(scope);
    }

    // ==============================================================================
    // Begin creating the message
    try {
      message = context.getSdkFactory().createAutomaticallyGeneratedSmtpMessage();
    } catch(MailConfigurationException mce) {
      throw new ConfigurationException("Configuration Error: " + mce.getMessage());                 //$NON-NLS-1$
    }

    // The configured sender takes precedence over the server's default From address. A blank
    // result from both is rejected.
    String sender = SimpleProperties.loadString(config, MESSAGE_SENDER_PROPERTY, context.getServer().getSettings().getDefaultEmailFrom());    //$NON-NLS-1$
    if(StringUtils.isBlank(sender)) {
      throw new ConfigurationException("Configuration Error: No sender specified"                   //$NON-NLS-1$
      + " in email notifier listener's configuration file,"                                  //$NON-NLS-1$
      + " and no digest sender address was present to use instead.");                               //$NON-NLS-1$
    }
    // If it has an @ in it, we assume you meant it.
    if(sender.indexOf("@") == -1) {                                                                 //$NON-NLS-1$
      throw new ConfigurationException("Configuration Error: Sender email address (\""     //$NON-NLS-1$
      + sender + "\") does not appear to be a valid email address.");                               //$NON-NLS-1$
    }
    try {
      message.setFrom(sender);
    } catch(AddressException ae) {
      throw new ConfigurationException("Configuration Error: Sender email address (\""           //$NON-NLS-1$
        + ae.getAddress() + "\") is invalid.\nOriginal Message:  "                                  //$NON-NLS-1$
        + ae.getMessage()
      );
    }

    recipient = getEmailAddress();
    // A blank preferred address is a configuration error. This is checked before the full name is
    // added, because that step changes recipient.
    if(StringUtils.isBlank(recipient)) {
      throw new ConfigurationException("Configuration Error: Cannot notify " + //$NON-NLS-1$
        context.getUser().getName() + " of " + event + " event (" +             //$NON-NLS-1$ //$NON-NLS-2$
        context.getUrl().getEntry().toString() +                                //$NON-NLS-1$
        ") because this user has no preferred email address."                   //$NON-NLS-1$
      );
    }

    String fullname = context.getUser().getFullName();
    if(StringUtils.isNotBlank(fullname)) {
      try {
        // The full name is MIME-encoded as UTF-8 so that non-ASCII names can appear in the address
        // header. If the encoding fails, the bare address is kept and only a stack trace is
        // logged.
        recipient = MailUtil.makeFriendlyNameAddress(recipient, MimeUtility.encodeText(fullname,"utf-8",null));
      } catch(UnsupportedEncodingException uee) {
        uee.printStackTrace(Debug.log);
      }
    }

    try {
      message.addRecipient(recipient, Message.SupportedRecipientType.TO);
    } catch(AddressException ae) {
      throw new ConfigurationException("Configuration Error: Preferred email "
        + "address for user " + context.getUser().getName() + " (\"" +                         //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        ae.getAddress() + "\") is invalid.\nOriginal Message:  "                    //$NON-NLS-1$
        + ae.getMessage()
      );
    }

    // ==============================================================================
    // Get the subject and the content.
    handleSubjectAndBody(entry, scopeEntry, scope, root);
  }

  protected void modifyScopeForEdit(Scope scope)
  {
    EmailTransport.modifyScopeForEdit(scope, entry);
  }
  
  protected void modifyScopeForReclassify(Scope scope)
  {
    EmailTransport.modifyScopeForReclassify(context, scope, entry);
  }

  protected void handleSubjectAndBody(Entry entry, Entry scopeEntry, Scope scope, Tag bodyBlock)
    throws IOException
  {
    // The subject is set as a template variable before the body is rendered, so the template can
    // show it as the page title.
    String subject = EmailTransport.getSubjectForEntry(context, event, scopeEntry);
    scope.setGlobalVariable(HTML_TITLE_SDL_VARIABLE_NAME, subject);

    IncludeManager include = scope.getContext().getIncludeManager();
    IncludeManager.DocumentScope docScope = include.createDocumentScope();
    // JavaScript and CSS includes are inlined, because a mail body cannot load resources relative
    // to the server. These modes are set inside the document scope, which is closed in the finally
    // block below even if rendering fails.
    include.setDefaultIncludeMode(IncludeManager.ResourceType.JS, IncludeManager.Mode.INLINE);
    include.setDefaultIncludeMode(IncludeManager.ResourceType.CSS, IncludeManager.Mode.INLINE);
    try {
      try(TempFile bodyFile = createTransientTempFileForBody(context)) {
        // The writer is closed before the file is attached, so the whole rendered body is flushed
        // into the file first.
        try(PrintWriter out = bodyFile.getUtf8PrintWriter()) {
          bodyBlock.eval(scope, out);
        }
        // The body is attached while the temp file is still open. The file is transient and is
        // released when the outer try-with-resources closes.
        message.setBodyHtml(bodyFile);
        // Echo the rendered body when event debugging is on.
        if(Debug.event.enabled()) {
          try(Reader reader = bodyFile.getReader()) {
            reader.transferTo(context.getWriter());
          }
        }
      }
    } finally {
      docScope.close();
    }

    // Adjust the subject for the target entry.
    subject = EmailTransport.getModifiedSubjectForTargetId(subject, event, scopeEntry, context);
    EmailTransport.setSubject(message, subject);
    
    // Add header identifying the event and the affected entry id.
    try {
      // The header value has the form "<event> <traction id>", and its id is always taken from the
      // URL entry. If the header cannot be set, a warning is logged and the message is still sent
      // without it.
      message.setHeader(new Header(NOTIFICATION_EVENT_HEADER_NAME, event + " " + entry.getTractionId()));
    } catch(MessagingException e) {
      Debug.logWarning(Debug.event, e, "Failed to set X-Traction-Notification-Event header on"
        + " this notification message");
    }
  }

  /**
   * Returns the name of this listener, to be used as a prefix for logging messages.
   *
   * @return String  the name of this listener as determined from the context's
   *                 configuration.
   */
  protected String getListenerName()
  {
    // The name is read from the configuration on every call, so log prefixes stay correct even
    // before generate() has assigned config.
    return context.getViewAssembly().getConfiguration().getName();
  }

  /**
   * Creates a transient temp file to hold the message body.
   *
   * @return the created transient temp file.
   *
   * @throws IOException upon an I/O error creating a transient
   *                     temporary file.
   */
  protected final TempFile createTransientTempFileForBody(Context context)
    throws IOException
  {
    return context.getSdkFactory().createNewTransientTempFile(
      null, getMessageTempFileData(context), null
    );
  }

  protected final FileData getMessageTempFileData(Context context)
  {
    // The body file is typed as UTF-8 HTML. This must match the UTF-8 writer used to render the
    // body.
    return FileData.createInstanceForUnnamedResource(
      "message-" + getListenerName(), MediaType.HTML_UTF_8.toString(), null //$NON-NLS-1$
    );
  }

}
