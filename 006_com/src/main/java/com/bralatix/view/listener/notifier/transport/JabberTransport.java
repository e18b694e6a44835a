/*
 * Sends event notifications as Jabber chat messages through the Smack Chat API. send wraps send_,
 * which first opens a chat with the recipient through JabberService, then builds the message body
 * by evaluating the "message" block of an SDL template, and finally sends the body unless it is
 * empty or a skipsend flag applies. The template is named by a server setting, and that setting's
 * name comes from this transport's configuration. Before evaluation the scope is filled either
 * with the event's file or with its entry, depending on the event source type.
 */
package com.bralatix.view.listener.notifier.transport;

import com.bralatix.jabber.JabberService;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.event.EventContext;
import com.bralatix.sdk.event.EventTransport;
import com.bralatix.sdk.event.NotificationProfile;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.Encoding;
import com.bralatix.sdk.util.log.Debug;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPException;

/**
 * A transport for sending event notifications as Jabber messages.
 */
public class JabberTransport extends EventTransport {
  public static final String PROP_JABBER_SDL = "jabber_sdl";
  /**
   * Names the transport configuration property whose value is the name of the server setting
   * holding the SDL template; getMessageBodyTemplate falls back to "notifier_sdl" when it is
   * absent.
   */
  public static final String PROP_NAME_MESSAGE_BODY_SDL_TEMPLATE_SETTING = "sdltemplate_setting";

  /**
   * setupMessageContent sets these variables using literal strings rather than these constants, so
   * changing a constant here does not rename the variable the template sees.
   */
  public static final String VAR_EVENT = "event";
  public static final String VAR_SOURCE_TYPE = "sourceType";
  public static final String VAR_NOTIFIER_STATE = "notifier-state";

  @Override
  public String getDisplayName(Context context, NotificationProfile profile) {
    // Combines the profile name with the fully qualified Jabber address, for example a profile
    // named "Work" shows as "Work (" + address + ")".
    return profile.getName() + " (" + getJabberAddress(context, profile)
           + ")";
  }

  /** send the jabber message */
  @Override
  public void send(final Context context, final NotificationProfile profile) {
    // Runtime exceptions are rethrown unchanged so callers keep the original type. Checked
    // exceptions from send_ (XMPP, I/O, authentication) are wrapped in a RuntimeException that
    // keeps the cause, because the overridden signature declares none.
    try {
      send_(context, profile);
    }
    catch (RuntimeException re) {
      throw re;
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public boolean validateConfiguration(Configuration config, PrintWriter stdout) {
    // Returns false for every configuration and writes nothing to stdout.
    return false;
  }

  @Override
  protected String getSentId(Context context, NotificationProfile profile) {
    // Builds the id from the fully qualified address, so the same recipient address always yields
    // the same sent-id, whichever profile it came from.
    return "jabber-" + getJabberAddress(context, profile);
  }

  /**
   * @return false if the jabber server connection properties are not available.
   */
  public boolean isAvailable(Context context, NotificationProfile profile) {
    // Availability depends only on the server connection settings; the profile's address is not
    // checked here, so a profile without an address still counts as available.
    return JabberService.getInstance()
                        .hasMinimumRequiredProperties(getServerConnectionProperties(context,
                                                                                    profile));
  }

  public String getJabberAddress(Context context, NotificationProfile profile)
  {
    // Reads the raw "address" property from the profile and lets JabberService turn it into a
    // fully qualified address.
    return JabberService.getInstance()
                        .getFqAddress(profile.getProperty("address"));
  }

  /** send the jabber message */
  protected void send_(Context context, NotificationProfile profile)
  throws AuthenticationException, DocumentLoadFailedException,
                IOException, XMPPException
  {
    // The chat is opened before the body is rendered, so a missing address or a connection failure
    // throws before any template work is done.
    Chat chat = setupChat(context, profile);
    StringBuilder messageContent = setupMessageContent(context, profile);

    // sending of the jabber may be disabled via configuration or URL params.
    boolean skipSendConfig = SimpleProperties.loadBoolean(getConfiguration(),
                                                          "skipsend", false);
    // Lets a single request suppress sending through a skipsend URL parameter, as the transport
    // configuration can.
    boolean skipSendUrl = SimpleProperties.loadBoolean(context.getUrl(),
                                                       "skipsend", false);
    // forcesend overrides both skipsend flags but never an empty message. For example, with
    // skipsend=true in the configuration, forcesend=true in the URL and a non-empty body: skipSend
    // = false || ((true || false) && false) = false, so the message is sent.
    boolean forceSendUrl = SimpleProperties.loadBoolean(context.getUrl(),
                                                        "forcesend",
                                                        false);
    // messageContent is null when modifyScopeForEntry or modifyScopeForFile rejected the event,
    // and empty when the template produced nothing; in both cases nothing is sent.
    boolean noMessage = messageContent == null || messageContent.length() == 0;
    boolean skipSend = noMessage || ((skipSendConfig || skipSendUrl)
                                     && !forceSendUrl);

    if (Debug.event.enabled()) {
      // Building the debug text resolves the address and event details, so it is done only when
      // the event debug channel is on.
      printDebugInfo(context, profile, skipSend);
    }

    // send it, unless configuration/url/message says to skip
    if (!skipSend) chat.sendMessage(messageContent.toString());

    // The confirmation is logged even when sending was skipped; it then ends in " SKIPPED".
    printSendConfirmation(context, profile, skipSend);
  }

  private final void printSendConfirmation(Context context,
                                           NotificationProfile profile,
                                           boolean skipSend) {
    EventContext eventContext = context.getRequest().getEventContext();
    // For file events the log names the file path; for all other source types it names the event
    // source.
    Debug.log.println("[" + getListenerName(context) + "] "
                      + eventContext.getEvent() + " event notification for "
                      + (eventContext.getSourceType() == EventContext.SourceType.File
                                   ? eventContext.getFileSource()
                                   : eventContext.getSource())
                      + " sent to " + getJabberAddress(context, profile) + " ("
                      + context.getUser().getName() + ")"
                      + (skipSend ? " SKIPPED" : ""));
  }

  /**
   * Covers the four combinations of skipped or sending and file or non-file source; each variant
   * differs only in the path/entry label and the ending.
   */
  private final void printDebugInfo(Context context,
                                    NotificationProfile profile,
                                    boolean skipSend)
  {
    EventContext eventContext = context.getRequest().getEventContext();
    String recipient = getJabberAddress(context, profile);
    if (skipSend) {
      if (eventContext.getSourceType() == EventContext.SourceType.File) {
        Debug.event.println("[", getListenerName(context), "] ",
                            "sending email notification (event=",
                            eventContext.getEvent(), "; path=",
                            eventContext.getFileSource(), "; recipient=\"",
                            context.getUser().getName(), "\" - \"", recipient,
                            "\") SKIPPED");
      }
      else {
        Debug.event.println("[", getListenerName(context), "] ",
                            "sending email notification (event=",
                            eventContext.getEvent(), "; entry=",
                            eventContext.getSource(), "; recipient=\"",
                            context.getUser().getName(), "\" - \"", recipient,
                            "\") SKIPPED");
      }
    }
    else {
      if (eventContext.getSourceType() == EventContext.SourceType.File) {
        Debug.event.println("[", getListenerName(context), "] ",
                            "sending email notification (event=",
                            eventContext.getEvent(), "; path=",
                            eventContext.getFileSource(), "; recipient=\"",
                            context.getUser().getName(), "\" - \"", recipient,
                            "\")...");
      }
      else {
        Debug.event.println("[", getListenerName(context), "] ",
                            "sending email notification (event=",
                            eventContext.getEvent(), "; entry=",
                            eventContext.getSource(), "; recipient=\"",
                            context.getUser().getName(), "\" - \"", recipient,
                            "\")...");
      }
    }
  }

  protected Chat setupChat(Context context, NotificationProfile profile)
  throws XMPPException, ConfigurationException
  {
    String recipientAddress = getJabberAddress(context, profile);
    // A null address ends the send with a ConfigurationException before any connection is
    // attempted.
    if (recipientAddress == null) {
      throw new ConfigurationException("The NotificationProfile for "
                                       + context.getUser() + " did not "
                                               + "include an address.");
    }
    return JabberService.getInstance()
                        .createMessage(recipientAddress,
                                       getServerConnectionProperties(context,
                                                                     profile));
  }

  protected JabberService.ServerConnectionProperties getServerConnectionProperties(Context context,
                                                                                   NotificationProfile profile) {
    // A new properties object is built on each call from the server settings, with the event debug
    // channel and this listener's name passed along.
    return new JabberService.SimpleServerConnectionProperties(context.getServer()
                                                                     .getSettings(),
                                                              Debug.event,
                                                              getListenerName(context));
  }

  /** set up the body of the message */
  protected StringBuilder setupMessageContent(Context context,
                                              NotificationProfile profile)
  throws AuthenticationException, DocumentLoadFailedException, IOException {
    // determine which message body we are to use
    String sdltemplate = getMessageBodyTemplate(context);
    // Null means the server settings have no value for the setting name chosen in
    // getMessageBodyTemplate.
    if (sdltemplate == null) {
      throw new ConfigurationException("[" + getListenerName(context)
                                       + "] Configuration Error: can't "
                                       + "determine which SDL template to use.");
    }

    Debug.event.println("[", getListenerName(context),
                        "] Using SDL template ", sdltemplate);

    // assemble the message body
    SdlFactory sdl = context.getSdlFactory();
    // A null template means the spec resolved from settings matches no known SDL template.
    CompiledTemplate template = sdl.createTemplate(sdltemplate);
    if (template == null) {
      throw new ConfigurationException("Configuration Error: Configuration Error: "
                                       + "the SDL template " + sdltemplate
                                       + " cannot be found.");
    }

    // Only the "message" block is evaluated, and the scope is created for that block, so content
    // outside it never reaches the chat.
    Tag messageBlock = template.getBlock(sdl, "message");
    Scope scope = sdl.createScope(template, context, messageBlock);
    StringBuilder messageContent = new StringBuilder(1024);
    EventContext eventContext = context.getRequest().getEventContext();
    String event = eventContext.getEvent();
    EventContext.SourceType sourceType = eventContext.getSourceType();
    // sourceType and notifier-state are set as scope variables, while event is set as a global
    // variable so that it is visible to nested template code as well.
    scope.setVariable("sourceType", sourceType.getName());
    scope.setGlobalVariable("event", event);
    scope.setVariable("notifier-state", eventContext.getState());

    // Only File sources get file handling; every other source type falls to the default branch and
    // is treated as an entry.
    switch (sourceType) {
      case File:
        if (!modifyScopeForFile(context, eventContext, profile, scope,
                                messageContent)) {
          // Returning null makes send_ treat the message as empty and skip sending.
          return null;
        }
      break;
      default:
        if (!modifyScopeForEntry(context, eventContext, profile, scope,
                                 messageContent)) {
          return null;
        }
        break;
    }

    // Evaluate the block to get the message body...
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // The block output goes to an in-memory buffer through an SDK stream and is decoded with the
    // internal encoding, so the characters match the encoding the output stream wrote.
    messageBlock.eval(scope, context.getSdkFactory()
                                    .createOutputStream(baos));
    String bodyStr = baos.toString(Encoding.getInternalEncoding());
    messageContent.append(bodyStr);

    if (Debug.event.enabled()) {
      // With event debugging on, the rendered body is also echoed to the current context's output
      // stream.
      context.getOutputStream().print(bodyStr);
    }
    return messageContent;
  }

  protected final String getListenerName(Context context) {
    // Joins the view assembly's configuration name and this transport's configuration name with
    // "-", for example "notifier" and "jabber" give "notifier-jabber".
    return context.getViewAssembly()
                  .getConfiguration()
                  .getName()
           + "-" + getConfiguration().getName();
  }

  /**
   * @return the SDL template that is to be used to create the message body
   *         based on the setting in the configuration.
   */
  protected String getMessageBodyTemplate(Context context) {
    String templatePropName;
    // Two-step lookup: the transport configuration gives the name of a server setting (by default
    // "notifier_sdl"), and that server setting's value is the template spec that is returned.
    templatePropName = SimpleProperties.loadString(getConfiguration(),
                                                   PROP_NAME_MESSAGE_BODY_SDL_TEMPLATE_SETTING,
                                                   "notifier_sdl");
    return SimpleProperties.loadString(context.getServer()
                                              .getSettings(),
                                       templatePropName, null);
  }

  protected boolean modifyScopeForEntry(Context context,
                                        EventContext eventContext,
                                        NotificationProfile profile,
                                        Scope scope, StringBuilder messageContent)
  throws AuthenticationException, JournalException {
    // Get the entry
    CTractionUrl url = context.getUrl();
    TractionId id = url.getEntry();
    CJournalRequest jreq = context.getDefaultJournalRequest();
    // The volume is set on a copy, so the context's default journal request keeps its own volume
    // while the entry is loaded with volume 'n'.
    JournalRequest fulljreq = jreq.copy();
    fulljreq.setVolume('n');
    Journal j = context.getJournal();
    Entry entry = j.getEntry(id, fulljreq);
    // The template sees the same request that loaded the entry, so entry content rendered in the
    // message is read with volume 'n'.
    scope.setCurrentJournalRequest(fulljreq);
    scope.setCurrentEntry(entry);
    return true;
  }

  protected boolean modifyScopeForFile(Context context,
                                       EventContext eventContext,
                                       NotificationProfile profile,
                                       Scope scope, StringBuilder messageContent)
  throws AuthenticationException, DocumentLoadFailedException {
    String event = eventContext.getEvent();
    String filePath = eventContext.getFileSource();
    File scopeFile;

    // Get the file - it won't exist anymore if the file has been deleted though
    if ("file_delete".equals(event)) {
      // A deleted file can no longer be loaded, so for file_delete only the path is exposed to the
      // template.
      scopeFile = null;
    }
    else {
      scopeFile = context.getJournal().getFile(filePath,
                                               context.getDefaultJournalRequest());
    }
    scope.setVariable("path", filePath);
    if (scopeFile != null) {
      scope.setCurrentFile(scopeFile);
      // The file is also set on the context's current scope, so the template sees it both in its
      // own scope and through the context.
      context.getCurrentScope().setCurrentFile(scopeFile);
    }
    return true;
  }
}
