/*
 * Delivers an event notification as a Jabber chat message. send_ opens a chat to the recipient's
 * fully qualified address through JabberService. It then renders the "message" block of a
 * configured SDL template, with the event, its state and the affected entry or file in scope. The
 * rendered text is sent unless it is blank or sending is switched off. Account settings come from
 * the server settings, and log lines are tagged with a listener name built from the view assembly
 * and transport configurations.
 */
package com.bralatix.view.listener.notifier.transport;

import com.bralatix.jabber.JabberService;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.CTractionUrl;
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
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPException;

public class JabberTransport extends EventTransport
{
	public static final String PROP_JABBER_SDL = "jabber_sdl";
	public static final String PROP_NAME_MESSAGE_BODY_SDL_TEMPLATE_SETTING = "sdltemplate_setting";

	public static final String VAR_EVENT = "event";
	public static final String VAR_NOTIFIER_STATE = "notifier-state";
	public static final String VAR_SOURCE_TYPE = "sourceType";

	public JabberTransport(com.bralatix.sdk.Configuration config)
	{
		super(config);
	}

	/**
	 * Shows the profile name followed by the resolved address, e.g. a profile named Work with
	 * address bot@host gives "Work (bot@host)".
	 */
	public String getDisplayName(Context context, NotificationProfile profile)
	{
		return (profile.getName() + " (" + this.getJabberAddress(context, profile) + ")");
	}

	@Override
	public void send(Context context, NotificationProfile profile)
	{
		// send has no throws clause, so checked exceptions from send_ are wrapped in
		// RuntimeException; runtime ones are rethrown unchanged.
		try {
			this.send_(context, profile);
		} catch (RuntimeException re) {
			throw re;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected String getSentId(Context context, NotificationProfile profile)
	{
		// Prefixes the address, so recipient bot@host gives "jabber-bot@host".
		return "jabber-" + this.getJabberAddress(context, profile);
	}

	@Override
	public final Meter getMeter()
	{
		return Meter.notificationTransportJabber;
	}

	@Override
	public boolean isAvailable(Context context, NotificationProfile profile)
	{
		JabberService.ServerConnectionProperties props = this.getServerConnectionProperties(context, profile);
		return JabberService.getInstance().hasMinimumRequiredProperties(props);
	}

	public String getJabberAddress(Context context, NotificationProfile profile)
	{
		// Takes the profile's address property and adds the configured server when it has no '@';
		// a blank address gives null.
		return JabberService.getInstance().getFqAddress(profile.getProperty("address"));
	}

	protected void send_(Context context, NotificationProfile profile) throws AuthenticationException, DocumentLoadFailedException, IOException, XMPPException
	{

		// The chat is opened before the content is built, so the connection and login happen even
		// when the send is skipped below.
		Chat chat = this.setupChat(context, profile);

		StringBuilder messageContent = this.setupMessageContent(context, profile);

		boolean skipSendConfig = com.bralatix.sdk.props.SimpleProperties.loadBoolean(this.getConfiguration(), "skipsend", false);
		boolean skipSendUrl = com.bralatix.sdk.props.SimpleProperties.loadBoolean(context.getUrl(), "skipsend", false);
		boolean forceSendUrl = com.bralatix.sdk.props.SimpleProperties.loadBoolean(context.getUrl(), "forcesend", false);
		// StringUtils.isBlank also treats a null result from setupMessageContent as blank, which
		// leads to a skip.
		boolean noMessage = StringUtils.isBlank(messageContent);
		// && binds tighter than ||, so a blank message is always skipped, while skipsend from the
		// configuration or URL is overridden by forcesend. E.g. config skipsend true, URL
		// forcesend true and non-blank text give false || (true && false) = false, so the message
		// is sent.
		boolean skipSend = noMessage || (skipSendConfig || skipSendUrl) && !forceSendUrl;

		if (Debug.event.enabled()) {
			this.printDebugInfo(context, profile, skipSend);
		}

		if (!skipSend) {
			chat.sendMessage(messageContent.toString());
		}

		// Logged whether or not the message went out, with SKIPPED appended for skipped sends.
		this.printSendConfirmation(context, profile, skipSend);
	}

	private final void printSendConfirmation(Context context, NotificationProfile profile, boolean skipSend)
	{
		EventContext eventContext = context.getRequest().getEventContext();
		Debug.log.println("[" + this.getListenerName(context) + "] " +
			eventContext.getEvent() + " event notification for " +
			(eventContext.getSourceType() == EventContext.SourceType.FILE ? eventContext.getFileSource() : eventContext.getSource()) +
			" sent to " + this.getJabberAddress(context, profile) +
			" (" + context.getUser().getName() + ")" + (skipSend ? " SKIPPED" : ""));
	}

	/**
	 * Chooses the log line by source type: file events show the path and other events the entry,
	 * ending in SKIPPED or an ellipsis.
	 */
	private final void printDebugInfo(Context context, NotificationProfile profile, boolean skipSend)
	{
		EventContext eventContext = context.getRequest().getEventContext();
		String recipient = this.getJabberAddress(context, profile);

		if (skipSend) {
			if (eventContext.getSourceType() == EventContext.SourceType.FILE) {
				Debug.event.println("[",
					this.getListenerName(context),
					"] sending email notification (event=",
					eventContext.getEvent(),
					"; path=",
					eventContext.getFileSource(),
					"; recipient=\"",
					context.getUser().getName(),
					"\" - \"",
					recipient,
					"\") SKIPPED");
			} else {
				Debug.event.println("[",
					this.getListenerName(context),
					"] sending email notification (event=",
					eventContext.getEvent(),
					"; entry=",
					eventContext.getSource(),
					"; recipient=\"",
					context.getUser().getName(),
					"\" - \"",
					recipient,
					"\") SKIPPED");
			}
		} else {
			if (eventContext.getSourceType() != EventContext.SourceType.FILE) {
				Debug.event.println("[",
					this.getListenerName(context),
					"] sending email notification (event=",
					eventContext.getEvent(),
					"; entry=",
					eventContext.getSource(),
					"; recipient=\"",
					context.getUser().getName(),
					"\" - \"",
					recipient,
					"\")...");
			} else {
				Debug.event.println("[",
					this.getListenerName(context),
					"] sending email notification (event=",
					eventContext.getEvent(),
					"; path=",
					eventContext.getFileSource(),
					"; recipient=\"",
					context.getUser().getName(),
					"\" - \"",
					recipient,
					"\")...");
			}
		}
	}

	protected Chat setupChat(Context context, NotificationProfile profile) throws XMPPException, ConfigurationException
	{
		String recipientAddress = this.getJabberAddress(context, profile);

		// getJabberAddress gives null for a blank address, which is reported as a configuration
		// problem.
		if (recipientAddress == null) {
			String user = String.valueOf(context.getUser());
			throw new ConfigurationException("The NotificationProfile for " + user + " did not include an address.");
		} else {
			JabberService.ServerConnectionProperties props = this.getServerConnectionProperties(context, profile);
			return JabberService.getInstance().createMessage(recipientAddress, props);
		}
	}

	protected JabberService.ServerConnectionProperties getServerConnectionProperties(Context context, NotificationProfile profile)
	{
		// Account values come from the server settings, and connection log lines go to Debug.event
		// under this transport's listener name.
		return new JabberService.SimpleServerConnectionProperties(
			context.getServer().getSettings(),
			Debug.event,
			this.getListenerName(context));
	}

	protected StringBuilder setupMessageContent(Context context, NotificationProfile profile)
		throws AuthenticationException, DocumentLoadFailedException, IOException
	{
		StringBuilder messageContent;
		String sdltemplate = this.getMessageBodyTemplate(context);

		// A missing template name is a configuration error raised before any rendering work.
		if (sdltemplate == null) {
			throw new ConfigurationException("[" + this.getListenerName(context) + "] Configuration Error: can't determine which SDL template to use.");
		} else {
			Debug.event.println("[", this.getListenerName(context), "] Using SDL template ", sdltemplate);
		}

		SdlFactory sdl = context.getSdlFactory();
		CompiledTemplate template = sdl.getCompiledTemplate(sdltemplate);

		if (template == null) {
			throw new ConfigurationException("Configuration Error: Configuration Error: the SDL template " + sdltemplate + " cannot be found.");
		}

		Tag messageBlock = template.getBlock("message");

		// The scope is built for the message block, and the template sees the variables set below
		// as sourceType, event (set globally) and notifier-state.
		Scope scope = sdl.createGlobalScope(template, context, messageBlock);
		messageContent = new StringBuilder(1024);

		EventContext eventContext = context.getRequest().getEventContext();
		String event = eventContext.getEvent();
		EventContext.SourceType sourceType = eventContext.getSourceType();
		scope.setVariable(VAR_SOURCE_TYPE, sourceType.getName());
		scope.setGlobalVariable(VAR_EVENT, event);
		scope.setVariable(VAR_NOTIFIER_STATE, eventContext.getState());

		// If a scope hook returns false this method returns null, which send_ treats as an empty
		// message and skips.
		switch (sourceType) {
			case FILE:
				if (!this.modifyScopeForFile(context, eventContext, profile, scope, messageContent)) {
					return null;
				}

				break;
			default:
				if (!this.modifyScopeForEntry(context, eventContext, profile, scope, messageContent)) {
					return null;
				}

				break;
		}

		ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
		// The block is rendered into a byte buffer, which is then decoded with the internal
		// encoding.
		messageBlock.eval(scope, context.getSdkFactory().createOutputStream(baos));

		String bodyStr = baos.toString(com.bralatix.sdk.util.Encoding.getInternalEncoding());
		messageContent.append(bodyStr);

		// With event debugging enabled, the rendered body is also written to the request's output
		// stream.
		if (Debug.event.enabled()) {
			context.getOutputStream().print(bodyStr);
		}

		return messageContent;
	}

	protected final String getListenerName(Context context)
	{
		// E.g. view assembly configuration notifier and transport configuration jabber give
		// "notifier-jabber".
		return context.getViewAssembly().getConfiguration().getName() + "-" + this.getConfiguration().getName();
	}

	protected String getMessageBodyTemplate(Context context)
	{
		String templatePropName;
		// Two-step lookup: the transport configuration names the server setting that holds the
		// template, notifier_sdl by default, and that setting's value is the template name. It is
		// null when that setting is absent.
		templatePropName =
			com.bralatix.sdk.props.SimpleProperties.loadString(this.getConfiguration(), PROP_NAME_MESSAGE_BODY_SDL_TEMPLATE_SETTING, "notifier_sdl");
		return com.bralatix.sdk.props.SimpleProperties.loadString(context.getServer().getSettings(), templatePropName, null);
	}

	protected boolean modifyScopeForEntry(Context context, EventContext eventContext, NotificationProfile profile, Scope scope, StringBuilder messageContent)
		throws AuthenticationException, JournalException
	{
		CTractionUrl url = context.getUrl();
		// The entry id comes from the request URL, not from the event context.
		TractionId id = url.getEntry();

		CJournalRequest jreq = context.getDefaultJournalRequest();

		// The entry is loaded with a copy of the default journal request set to volume 'n', and
		// that same request is handed to the scope.
		JournalRequest fulljreq = jreq.copy();
		fulljreq.setVolume('n');

		Journal journal = context.getJournal();

		Entry entry = journal.getEntry(id, fulljreq);

		scope.setCurrentJournalRequest(fulljreq);
		scope.setCurrentEntry(entry);

		return true;
	}

	protected boolean modifyScopeForFile(Context context, EventContext eventContext, NotificationProfile profile, Scope scope, StringBuilder messageContent)
		throws AuthenticationException, DocumentLoadFailedException
	{

		String event = eventContext.getEvent();
		String filePath = eventContext.getFileSource();

		File scopeFile;

		// For a file_delete event no file is loaded, but the template still gets the path
		// variable.
		if ("file_delete".equals(event)) {
			scopeFile = null;
		} else {
			scopeFile = context.getJournal().getFile(filePath, context.getDefaultJournalRequest());
		}

		scope.setVariable("path", filePath);

		if (scopeFile != null) {
			scope.setCurrentFile(scopeFile);
			// The file is set on both the template scope and the context's current scope.
			context.getCurrentScope().setCurrentFile(scopeFile);
		}

		return true;
	}
}
