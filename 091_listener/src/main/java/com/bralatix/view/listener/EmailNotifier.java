/*
 * Sends one HTML email to the current user about an event on a journal entry. generate() reads the
 * event from the URL, stops if a notification already went to this user's address, loads the
 * entry, applies the skip rules, builds the message and then sends it or logs it as skipped.
 * setupMessage() builds an SDL scope, creates the SMTP message, sets sender and recipient, and
 * hands off to handleSubjectAndBody(), which renders the template into a temp file used as the
 * body. The fields event, config, entry, message and recipient are filled in that order during
 * generate(), so the helpers that read them only work after generate() has set them.
 */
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
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.MailUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.IncludeManager;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.view.listener.notifier.transport.EmailTransport;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import javax.mail.Header;
import javax.mail.internet.MimeUtility;

import org.apache.commons.lang3.StringUtils;

/**
 * A view that runs once per entry/event/user request and sends at most one message.
 */
public class EmailNotifier extends TractionView {

	/**
	 * Each message gets this header with the value "<event> <traction id>", set in
	 * handleSubjectAndBody().
	 */
	public static final String NOTIFICATION_EVENT_HEADER_NAME = "X-Traction-Notification-Event";
	protected static final String RUN_AS_USER_PROPERTY =  "user";
	
	protected static final String EMAIL_NOTIFICATION_SELF_PREFERENCE_NAME = "emailnotification_on_own_events"; 
	protected static final String EMAIL_NOTIFICATION_OTHERS_PREFERENCE_NAME = "emailnotification_on_others_events";
	/**
	 * These four list properties are matched by substring against "|" + name + "|", so each name
	 * must be wrapped in pipes, e.g. "|admin|guest|"; a name without surrounding pipes never
	 * matches.
	 */
	protected static final String ALLOW_USERS_LIST_PROPERTY = "users.allow";
	protected static final String DENY_USERS_LIST_PROPERTY = "users.deny";
	protected static final String LISTEN_PROJECTS_LIST_PROPERTY = "projects.listen";
	protected static final String IGNORE_PROJECTS_LIST_PROPERTY = "projects.ignore";
	
	protected static final String MESSAGE_BODY_SDL_TEMPLATE_PROPERTY = "sdltemplate";
	protected static final String MESSAGE_SENDER_PROPERTY = "sender";
	protected static final String EVENT_TYPE_SDL_VARIABLE_NAME = "event";
	protected static final String HTML_TITLE_SDL_VARIABLE_NAME = "html_title";
	protected static final String AFFECTED_ENTRIES_MESSAGE_SDL_VARIABLE_NAME = "affected_entries_list";
	protected static final String RECLASSIFIED_ENTRIES_SDL_LIST_VARIABLE_NAME = "reclassified_ids";
	protected static final String RECLASSIFIED_ITEMS_SDL_LIST_VARIABLE_NAME = "reclassified_items";
	protected static final String LABEL_CHANGES_SDL_LIST_VARIABLE_NAME = "label_changes";
	protected static final String COMMA_SEPARATED_LIST_COMMA_LITERAL = "&#x2c;";
	protected static final String REMOVED_LABEL_PREFIX = "-";
	protected static final String ADDED_LABEL_PREFIX = "+";
	protected static final String THREADED_MESSAGE_SUBJECT_PREFIX = "re:";

	
	/**
	 * Set in generate() from the URL "event" parameter and read by the skip rules, the scope setup
	 * and the subject helpers.
	 */
	protected String event;
	protected Configuration config;
	protected Entry entry;
	/**
	 * Created in setupMessage() and sent in generate(); null until setupMessage() runs.
	 */
	protected SmtpMessage message;
	/**
	 * Holds the plain preferred address, then the friendly "name <address>" form when a full name
	 * is known.
	 */
	protected String recipient;

	@Override
	public void generate()
	{
		// The renderer is changed on the request returned by copy(), and that request is made the
		// context default and the main request, so later template evaluation in this view sees the
		// emailarticles renderer.
		final JournalRequest jrequest = context.getDefaultJournalRequest().copy(); 
		jrequest.setRenderer("emailarticles");			//Switch the renderer to emailarticles
		context.setDefaultJournalRequest(jrequest);		//Make into default JR for the context
		setMainJournalRequest(jrequest);				

		try {
			config = context.getViewAssembly().getConfiguration();

			// Figure out why we've been invoked
			event = context.getUrl().getParameter("event");
			// A missing or empty event parameter stops the request here, before any entry lookup
			// or mail setup.
			if (StringUtils.isEmpty(event)) { throw new ConfigurationException("Configuration Error: You must have been trying to invoke the email notifer listener from a browser, but you forgot to specify an event= parameter.  Please specify event=[post|edit|reclassify|email|erase|publish|unpublish|lock|unlock] depending which event type you want to simulate."); }
			Debug.event.println("[", getListenerName(), "] Received ", event, " event; id=", context.getUrl().getEntry().toString(), "; user=\"", context.getUser().getName(), "\"");

			// Check if we've already sent an email notification to this user
			// for a different event, and exit immediately if we have.
			final String sentId = getTransportId();
			// The ID is keyed only by address, so a second event for the same address in the same
			// context is dropped even if its event type differs.
			if (EventTransport.hasAlreadyBeenSent(context, sentId)) {
				Debug.event.println("[", getListenerName(), "] skipping " +
						"email notification (event=", event,
						"; entry=", context.getUrl().getEntry().toString(),
						"; recipient=\"", context.getUser().getName(), "\" - \"",
						getEmailAddress(), "\") SKIPPED because this " +
						"notification has already been sent.");
				return;
			}

			// Now we know we're going to send a notification, so load the entry
			entry = context.getJournal().getEntry(context.getUrl().getEntry(), jreq);
			// For edit the template sees the current version, while the skip rules, originalid and
			// the event header still use the loaded entry.
			Entry scopeEntry;
			if (event.equals("edit")) {
				// For the edit event, the scope gets the current version of the entry
				scopeEntry = entry.getCurrentVersion(jreq);
			}
			else {
				scopeEntry = entry;
			}
			
			// Stop here if this notification shouldn't be sent
			if (skipNotification(entry)) {
				return;
			}
			
			// Set up email and send
			setupMessage(entry, scopeEntry);
			final boolean skipSendConfig =
					SimpleProperties.loadBoolean(config, "skipsend", false);
			final boolean skipSendUrl =
					SimpleProperties.loadBoolean(context.getUrl(), "skipsend", false);
			final boolean forceSendUrl =
					SimpleProperties.loadBoolean(context.getUrl(), "forcesend", false);
			
			// URL forcesend overrides both skip sources: skipsend=true in config with
			// forcesend=true in the URL sends; skipsend=true in the URL without forcesend skips.
			final boolean skipSend = (skipSendConfig || skipSendUrl) && !forceSendUrl;
			if (skipSend)
			{
				Debug.event.println("[", getListenerName(),
						"] sending email notification (event=", event,
						"; entry=", context.getUrl().getEntry().toString(),
						"; recipient=\"", context.getUser().getName(), "\" - \"",
						getEmailAddress(), "\") SKIPPED");
			}
			else
			{
				Debug.event.println("[",getListenerName(),
						"] sending email notification (event=", event,
						"; entry=", context.getUrl().getEntry().toString(),
						"; recipient=\"", context.getUser().getName(), "\" - \"",
						getEmailAddress(), "\")...");
				message.send();
				// The ID is recorded only after a real send, so a skipped send does not block a
				// later notification to the same address.
				EventTransport.recordSent(context, sentId);
			}

			// Finished notifying for this article/event pair
			Debug.log.println("[" + getListenerName() + "] " + event + " event notification for " +
					context.getUrl().getEntry().toString() + " sent to " + recipient +
					" (" + context.getUser().getName() + ")" +
					(skipSend ? " SKIPPED" : ""));
		}
		catch (AuthenticationException | JournalException | IOException | MessagingException e) {
			// Failures are logged by Notifier instead of propagating, so the request itself
			// completes.
			Notifier.logFailedNotification(context, e);
		}
	}
	
	/**
	 * Returns the transport ID that can be used to compare against previous
	 * transport IDs to determine if this notification has already been sent.
	 */
	protected final String getTransportId()
	{
		return "email-" + getEmailAddress();
	}
	
	protected String getEmailAddress()
	{
		return context.getPersonal().getPreferences().getPreferredEmail();
	}
	
	public int getVolumeIndex() {
		return 0;
	}
	
	
	
	/**
	 * Helper to determine whether this entry meets all of the skip criteria.
	 */
	protected boolean skipNotification(Entry entry) {
		// Checks run in this order and the first one that returns true ends the chain; only when
		// none fires is the proceed message logged.
		if (Notifier.skipEmailRecordNoContent(context, entry)) { return true; }
		if (Notifier.skipReclassifyRecordNoVisibleLabels(context, entry)) { return true; }

		if (skipNotificationBecauseOfAuthorship(context, entry)) { return true; }
		if (skipNotificationBecauseOfOtherRules(context, entry)) { return true; }

		Debug.event.println("[", getListenerName(), "] Notification will proceed (event=", event, "; entry=", entry);
		return false;
	}

	/**
	 * Reads two boolean preferences of the current user and decides by whether the entry is
	 * theirs.
	 */
	private final boolean skipNotificationBecauseOfAuthorship(Context context, Entry entry) {
		
		// Check if user has disabled all notifications
		final GetProperty prefProps = context.getPersonal().getPreferences().getProperties();
		final boolean notifyauthorself = prefProps.getBooleanProperty(EMAIL_NOTIFICATION_SELF_PREFERENCE_NAME);
		final boolean notifyauthorothers = prefProps.getBooleanProperty(EMAIL_NOTIFICATION_OTHERS_PREFERENCE_NAME);
		// With both preferences off the user is skipped whatever the authorship.
		if (!notifyauthorself && !notifyauthorothers) {
			Debug.event.println("[", getListenerName(), "] Skipping email notification becuase user has opted out of ", "receiving notifications for any events.");
			return true;
		}

		// Does user want notification of own or others' actions?
		final boolean isauthor = entry.isMine();
		if (isauthor) {
			if (!notifyauthorself) {
				Debug.event.println("[", getListenerName(), "] Skipping email notification because user has opted ", "out of receiving notifications for own events.");
				return true;
			}
		}
		else if (!notifyauthorothers) {
			Debug.event.println("[", getListenerName(), "] Skipping email notification because user has opted ", "out of receiving notifications for others' events.");
			return true;
		}
		return false;		// nothing to suggest skipping
	}

	private final boolean skipNotificationBecauseOfOtherRules(Context context, Entry entry) {
		// A missing property (null) means no restriction; once present, anyone not listed is
		// skipped.
		String allowusers = SimpleProperties.loadString(config, ALLOW_USERS_LIST_PROPERTY, null);
		if (allowusers != null && !allowusers.contains("|" + context.getUser().getName() + "|")) {
			Debug.event.println("[", getListenerName(), "] Skipping ", event, " notification for entry ", entry, "  because the user is not on the allow list.");
			return true;
		}

		String denyusers = SimpleProperties.loadString(config, DENY_USERS_LIST_PROPERTY, null);
		// Deny is checked after allow, so a user on both lists is still skipped.
		if (denyusers != null && denyusers.contains("|" + context.getUser().getName() + "|")) {
			Debug.event.println("[", getListenerName(), "] Skipping ", event, " notification for entry ", entry, " because the user is on the deny list.");
			return true;
		}

		// Project filters use the project of the loaded entry's traction id, not of its current
		// version.
		String project = entry.getTractionId().getProject().getName();

		String updateprojects = SimpleProperties.loadString(config, LISTEN_PROJECTS_LIST_PROPERTY, null);
		if (updateprojects != null && !updateprojects.contains("|" + project + "|")) {
			Debug.event.println("[", getListenerName(), "] Skipping ", event, " notification for entry ", entry, " because its project is not on the listen list.");
			return true;
		}

		String skipprojects = SimpleProperties.loadString(config, IGNORE_PROJECTS_LIST_PROPERTY, null);
		if (skipprojects != null && skipprojects.contains("|" + project + "|")) {
			Debug.event.println("[", getListenerName(), "] Skipping ", event, " notification for entry ", entry, " because its project is on the ignore list.");
			return true;
		}

		return false;		// nothing to suggest skipping
	}


	/**
	 * Builds everything in a fixed order: template and scope, SMTP message, sender, recipient,
	 * then subject and body. Each missing or invalid piece ends with a ConfigurationException, so
	 * no partly configured message reaches send().
	 */
	protected void setupMessage(final Entry entry, final Entry scopeEntry) throws ConfigurationException, IOException {
		String sdltemplate = SimpleProperties.loadString(config, MESSAGE_BODY_SDL_TEMPLATE_PROPERTY, null);
		if (sdltemplate == null) {
			throw new ConfigurationException("Configuration Error: Configuration '" + config.getName() + "' is missing the property " + MESSAGE_BODY_SDL_TEMPLATE_PROPERTY + ".");
		}
		Debug.event.println("[", getListenerName(), "] Using SDL template ", sdltemplate);

		// Set up the notifier tag
		final SdlFactory sdl = context.getSdlFactory();
		final CompiledTemplate template = sdl.createTemplate(sdltemplate);
		if (template == null) {
			throw new ConfigurationException("Configuration Error: Configuration '" + config.getName() + "' property " + MESSAGE_BODY_SDL_TEMPLATE_PROPERTY + " refers to non-existant template '" + sdltemplate + "'.");
		}
		final Tag root = template.getRootBlock(sdl);
		final Scope scope = sdl.createScope(template, context, root);
		scope.setCurrentEntry(scopeEntry);
		// originalid always carries the loaded entry's id, which differs from the scope's current
		// entry for edit.
		scope.setVariable("originalid", entry.getTractionId().toString());
		scope.setGlobalVariable(EVENT_TYPE_SDL_VARIABLE_NAME, event);
		
		if (event.equals("edit"))
		{
			// Both hooks delegate to EmailTransport using the entry field, which generate() has
			// already set.
			modifyScopeForEdit(scope);
		}

		if (event.equals("reclassify"))
		{
			modifyScopeForReclassify(scope);
		}

		// Set up the message structure
		try {
			message = context.getSdkFactory().createAutomaticallyGeneratedSmtpMessage(context);
		}
		catch (MailConfigurationException mce) {
			throw new ConfigurationException("Configuration Error: "+mce.getMessage());
		}

		// Compute the sender
		final String sender =
				SimpleProperties.loadString(config, MESSAGE_SENDER_PROPERTY,
						context.getServer().getSettings().getDefaultEmailFrom());
		if (StringUtils.isBlank(sender)) {
			throw new ConfigurationException("Configuration Error: No sender " +
					"specified in email notifier listener's configuration " +
					"file, and no digest sender address was present to use " +
					"instead.");
		}
		// Only the presence of "@" is checked here; setFrom may still reject the address below.
		if (!sender.contains("@")) {
			throw new ConfigurationException("Configuration Error: Sender " +
					"email address (\"" + sender + "\") does not appear to " +
					"be a valid email address.");
		}
		try {
			message.setFrom(sender);
		}
		catch (AddressException ae) {
			throw new ConfigurationException("Configuration Error: Sender " +
					"email address (\"" + ae.getAddress() + "\") is invalid." +
					"\nOriginal Message:  " + ae.getMessage());
		}

		// Sort out the intended recipient
		recipient = getEmailAddress();
		if (StringUtils.isBlank(recipient)) {
			throw new ConfigurationException("Configuration Error: Cannot notify " +
					context.getUser().getName() + " of " + event + " event (" +
					context.getUrl().getEntry().toString() + ") because this " +
					"user has no preferred email address.");
		}

		// If the user's full name is known, modify the recipient string to
		// include it so that the mail client can display the user's name
		// rather than just the email address
		final String fullname = context.getUser().getFullName();
		if (StringUtils.isNotBlank(fullname))
		{
			try
			{
				// encodeText leaves a pure ASCII name as is and encodes a non-ASCII name for use
				// in a mail header; if encoding fails the bare address is kept.
				recipient = MailUtil.makeFriendlyNameAddress(recipient, MimeUtility.encodeText(fullname, "utf-8", null));
			}
			catch (final UnsupportedEncodingException uee)
			{
				uee.printStackTrace(Debug.log);
			}
		}

		try {
			message.addRecipient(recipient, Message.SupportedRecipientType.TO);
		}
		catch (AddressException ae) {
			throw new ConfigurationException("Configuration Error: " +
					"Preferred email address for user " +
					context.getUser().getName() + " (\"" + ae.getAddress() +
					"\") is invalid." +
					"\nOriginal Message:  " + ae.getMessage());
		}

		// Runs last because it needs the message that now has sender and recipient.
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
	
	/**
	 * The subject is computed first so the template can read it as html_title; the subject
	 * actually set on the message is derived from it after rendering.
	 */
	protected void handleSubjectAndBody(Entry entry, Entry scopeEntry, Scope scope, Tag bodyBlock)
			throws IOException
	{
		// Body
		String subject = EmailTransport.getSubjectForEntry(context, event, scopeEntry);
		
		scope.setGlobalVariable(HTML_TITLE_SDL_VARIABLE_NAME, subject);
		final IncludeManager include = scope.getContext().getIncludeManager();
		// JS and CSS includes default to inline only inside this document scope, which is closed
		// when the body is done.
		try (IncludeManager.DocumentScope docIncludeScope = include.createDocumentScope())
		{
			include.setDefaultIncludeMode(IncludeManager.ResourceType.JS, IncludeManager.Mode.INLINE);
			include.setDefaultIncludeMode(IncludeManager.ResourceType.CSS, IncludeManager.Mode.INLINE);
		
			try (final TempFile bodyFile = createTransientTempFileForBody(context))
			{
				try (PrintWriter out = bodyFile.getUtf8PrintWriter())
				{
					// The writer is closed by try-with-resources before setBodyHtml(), so the
					// whole rendered body is written to the file before the message gets it.
					bodyBlock.eval(scope, out);
				}
	
				message.setBodyHtml(bodyFile);
				
				// With event debugging on, the rendered body is also copied to the response writer
				// for inspection.
				if (Debug.event.enabled())
				{
					try (final Reader reader = bodyFile.getReader())
					{
						IOUtil.copyContent(reader, context.getWriter());
					}
				}
			}
		}
		// Subject
		subject = EmailTransport.getModifiedSubjectForTargetId(subject, event, scopeEntry, context);
		EmailTransport.setSubject(message, subject);

		try
		{
			// A failure here is only logged as a warning; the message is still sent without this
			// header.
			message.setHeader(new Header(NOTIFICATION_EVENT_HEADER_NAME,
					event + " " + entry.getTractionId()));
		}
		catch (final MessagingException e)
		{
			Debug.logWarning(Debug.event, e, "Failed to set " +
					NOTIFICATION_EVENT_HEADER_NAME +
					" header on this notification message");
		}
	}

	/**
	 * The configuration name is used as the log prefix and in the temp file name.
	 */
	protected String getListenerName() {
		return context.getViewAssembly().getConfiguration().getName();
	}
	
	protected final TempFile createTransientTempFileForBody(final Context context) throws IOException
	{
		// Creates a transient temp file described by getMessageTempFileData(); it is closed when
		// handleSubjectAndBody() leaves its block.
		return context.getSdkFactory().createNewTransientTempFile(context, null, getMessageTempFileData(context), null);
	}
	
	protected final FileData getMessageTempFileData(final Context context)
	{
		// The HTML UTF-8 media type matches the UTF-8 writer used to render the body, and the name
		// becomes "message-" plus the listener name.
		return FileData.createInstanceForUnnamedResource("message-" + getListenerName(), MediaType.HTML_UTF_8.toString(), null);
	}
}
