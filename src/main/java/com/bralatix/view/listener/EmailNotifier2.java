package com.bralatix.view.listener;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalProperties;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.mail.AddressException;
import com.bralatix.sdk.mail.Message;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.MailUtil;
import com.bralatix.sdk.util.SectionsUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.Section;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.view.listener.notifier.transport.EmailTransport;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

import javax.mail.internet.MimeUtility;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;

/**
 * An attempt at a next-generation email notifier
 *
 */
public class EmailNotifier2 extends EmailNotifier {

	public EmailNotifier2(ViewAssembly assembly) {
		super(assembly);
	}

	/**
	 * The name of the property specifying which projects the user has subscribed to receive
	 * notifications for.
	 * <br><br>
	 * Property Type: configuration and personal preference
	 * <br>
	 * Property Format: simple list of project ids
	 */
	public static final String PROJECT_LIST_PROP_NAME ="emailnotifier2_projects";

	/**
	 * The default SDL template used for the message body.
	 */
	public static final String DEFAULT_SDL_TEMPLATE = "com.bralatix.sdl.notify.emailnotifier2";
	/**
	 * The name of the property specifying whether the list of projects is a positive (true)
	 * or negative (false) subscription list.
	 * <br><br>
	 * Property Type: personal preference
	 * <br>
	 * Property Format: boolean.  Absence is assumed true.
	 *
	 */
	public static final String PROJECT_LIST_SUBSCRIBED_PROP_NAME = SimplePropertyNameMapper.ns(PROJECT_LIST_PROP_NAME, "store_unused");

	/**
	 * The name of the property specifying which project events the user has subscribed to receive
	 * notifications for.
	 * <br><br>
	 * Property Type: personal preference
	 * <br>
	 * Property Format: simple list of project event types
	 */
	public static final String EVENTS_SUBSCRIBED_PROP_NAME = "emailnotifier2_events";

	/**
	 * The name of the property for storing whether the user has limited receiving
	 * notifications to certain events types (as specified under {@link #EVENTS_SUBSCRIBED_PROP_NAME}).
	 * <br><br>
	 * Property Type: personal preference
	 * <br>
	 * Property Format: boolean
	 */
	public static final String USE_EVENTS_PROP_NAME ="emailnotifier2_use_events";

	/**
	 * The name of the property specifying which subscription sections the user has
	 * selected to use for their email subscriptions.
	 * <br><br>
	 * Property Type: personal preference
	 * <br>
	 * Property Format: string
	 */
	public static final String SUBSCRIPTION_SECTIONS_PROP_NAME ="emailnotifier2_sections";

	/**
	 * The name of the property specifying whether the user limits their email
	 * notifications to certain subscription sections, as listed under {@link #SUBSCRIPTION_SECTIONS_PROP_NAME}.
	 * <br><br>
	 * Property Type: personal preference
	 * <br>
	 * Property Format: boolean
	 */
	public static final String SUBSCRIPTION_USE_SECTIONS_PROP_NAME ="emailnotifier2_use_sections";

	/**
	 * The name of the property indicating whether the user prefers to receive email
	 * notifications about their own personal activities, such as changes they made themselves.
	 * <br><br>
	 * Property Type: personal preference
	 * <br>
	 * Property Format: boolean
	 */
	public static final String EMAIL_NOTIFICATION2_SELF_PREFERENCE_NAME = "emailnotifier2_enabled_own";

	/**
	 * The name of the property indicating whether the user prefers to receive email
	 * notifications about other users' activities.
	 * <br><br>
	 * Property Type: personal preference
	 * <br>
	 * Property Format: boolean
	 */
	public static final String EMAIL_NOTIFICATION2_OTHERS_PREFERENCE_NAME = "emailnotifier2_enabled_others";

	/**
	 * The name of the property for storing the email address for email subscriptions of this subscriber.
	 * <br><br>
	 * Property Type: personal preference
	 * <br>
	 * Property Format: String (email address)
	 */
	public static final String EMAIL_NOTIFICATION2_EMAIL_ADDRESS_PREFERENCE_NAME = "emailnotifier2_address";

	/**
	 * The listener configuration property naming the server setting that holds the SDL template to use for the message body.  Note that this is an indirection:  this property will define yet another property whose value will be used as the template path.
	 */
	public static final String LISTENER_CONFIG_PROP_NAME_MESSAGE_BODY_SDL_TEMPLATE = "sdltemplate_setting";

	/**
	 * The SDL template evaluated to test whether an entry is a hit in the user's subscription sections.
	 */
	private static final String TEST_HIT_SDL_TEMPLATE_SPEC = "com.bralatix.sdl.admin.settings#sectionlist.hashit";

	/**
	 * The email address of the recipient, taken from the user's preferences and falling back to the preferred email.
	 */
	@Override
	protected String getEmailAddress() {
		User user = context.getUser();
		return SimpleProperties.loadString(user.getUserPreferences(context).getProperties(), EMAIL_NOTIFICATION2_EMAIL_ADDRESS_PREFERENCE_NAME, context.getPersonal().getPreferences().getPreferredEmail());
	}

	/**
	 * What more stringent checks does this notifier have to perform before deciding to send the message?
	 *
	 * Sub-classes should call this method then layer on their checks.
	 *
	 */
	@Override
	protected boolean skipNotification(Entry entry) {
		// The checks run cheapest first. The section test, which evaluates an SDL template and
		// swaps journal requests, runs last and only for entries that passed every other rule.
		if(Notifier.skipEmailRecordNoContent(context, entry))
		{
			return true;
		}
		if(Notifier.skipReclassifyRecordNoVisibleLabels(context, entry))
		{
			return true;
		}

		if(skipNotificationBecauseOfAuthorship(context, entry)) {return true;}
		if(skipNotificationOfEventType(context)) {return true;}
		if(skipNotificationOfProject(context, entry)) {return true;}

		if(skipNotificationBecauseOfNoMatchingSubscriptionSection(context, entry)) {return true;}

		Debug.event.println("[" + getListenerName() + "] Notification will proceed (event=", event, "; entry=",  entry);
		return false;
	}

	/**
	 * Should the notifier skip notification because the user opted out of notifications
	 * for entries they did, or did not, author?
	 */
	private final boolean skipNotificationBecauseOfAuthorship(Context context, Entry entry) {
		//Second criterion: was the user the author of the entry?  If so, and s/he doesn't want notices of personal activities, don't send the note
		GetProperty prefProps = context.getPersonal().getPreferences().getProperties();
		// Both preferences default to false, so a user who set neither gets no notifications at
		// all.
		boolean notifyauthorself = SimpleProperties.loadBoolean(prefProps, EMAIL_NOTIFICATION2_SELF_PREFERENCE_NAME, false);
		boolean notifyauthorothers = SimpleProperties.loadBoolean(prefProps, EMAIL_NOTIFICATION2_OTHERS_PREFERENCE_NAME, false);

		// Rejects everything up front when both opt-ins are off, before authorship is consulted.
		if(!notifyauthorself && !notifyauthorothers)
		{
			//User doesn't want notifications.  OK
			Debug.event.println("[" + getListenerName() + "] Skipping email notification becuase user has opted out of ","receiving notifications for any events.");
			return true;
		}

		boolean isauthor = entry.isMine();
		if(isauthor)
		{
			if(!notifyauthorself)
			{
				//If the user was the author and s/he has opted out of receiving notices for this user's own activities, we're done
				Debug.event.println("[" + getListenerName() + "] Skipping email notification because user has opted ","out of receiving notifications for own events.");

				return true;
			}
		} else {
			if(!notifyauthorothers)
			{
				//Similarly, if the user wasn't the author, but s/he has opted out of receiving notices of others' activities, then we're done
				Debug.event.println("[" + getListenerName() + "] Skipping email notification because user has opted ","out of receiving notifications for others' events.");
				return true;
			}
		}
		return false;
	}

	/**
	 * Should the notifier skip notification based on the event type (per
	 * the user's personal preferences that explicitly control events
	 * for which notifications will be received)?
	 *
	 * <br><br>
	 * Technical specifications follow...
	 *
	 *
	 * <br><br>
	 * Property and Insertion Points:
	 *
	 * user preference:
	 *   {@link #EVENTS_SUBSCRIBED_PROP_NAME} specifies a list of which events the user wants to receive via this notifier
	 *   {@link #USE_EVENTS_PROP_NAME} is a boolean that the user uses to toggle whether to honor the event specifications above or just report all relevant events
	 */
	private final boolean skipNotificationOfEventType(Context context) {
		GetProperty prefProps = context.getPersonal().getPreferences().getProperties();

		// Filtering by event type applies only when switched on; off or absent means every event
		// type passes.
		if(SimpleProperties.loadBoolean(prefProps, USE_EVENTS_PROP_NAME, false))		{
			Set<String> events = SimpleProperties.loadSet(prefProps, EVENTS_SUBSCRIBED_PROP_NAME);
			// An absent or empty event list under an enabled filter skips every event.
			if(!events.contains(event)) //If the event was not listed, and we're restricting by events, we're done
			{
				if (Debug.event.enabled()) {
					Debug.event.println("[", getListenerName(), "] Skipping email notification because user has opted ", " out of receiving notifications for ", event, " events.");
				}
				return true;

			}
		}

		return false;
	}

	/**
	 * Should the notifier skip notification because the user is not subscribed to the entry's project?
	 *
	 * @param context
	 * @param entry
	 * @return
	 */
	private final boolean skipNotificationOfProject(Context context, Entry entry) {
		GetProperty prefProps = context.getPersonal().getPreferences().getProperties();

		Project proj = entry.getTractionId().getProject();

		String projidStr = String.valueOf(proj.getId());
		// Absence reads as true, which makes the project list exclude the projects in it rather
		// than include them.
		boolean not_subscribed_list = SimpleProperties.loadBoolean(prefProps, PROJECT_LIST_SUBSCRIBED_PROP_NAME, true);
		Set<String> proj_list = SimpleProperties.loadSet(prefProps, PROJECT_LIST_PROP_NAME);

		//Skip notification if exactly one of the following is true: either user prefs say don't notify when proj is in list, or when not in list
		if (proj_list.contains(projidStr) == not_subscribed_list)
		{
			Debug.event.println("[", getListenerName(), "] Skipping ", event, " notification for entry ", entry,
					" because the user is not subscribed to email notifications for the ", proj.getName(), " project.");
			return true;
		}
		return false;

	}

	private final boolean skipNotificationBecauseOfNoMatchingSubscriptionSection(Context context, Entry entry)
	{

		GetProperty prefProps = context.getPersonal().getPreferences().getProperties();
		// Defaults to true, so a user who never set the preference is filtered by section hits
		// unless they turn it off.
		if(SimpleProperties.loadBoolean(prefProps, SUBSCRIPTION_USE_SECTIONS_PROP_NAME, true))
		{
			// Runs the hit test, which rewrites the context's default journal request for the
			// duration of the evaluation.
			if(!containsHitAroundEntry(context, entry, "user", SUBSCRIPTION_SECTIONS_PROP_NAME))
			{
				Debug.event.println("[", getListenerName(), "] Skipping ", event, " notification for entry ",
						context.getUrl().getEntry().toString(), " because ", context.getUser().getName(),
						" does not have a notification query that would include that entry).");

				return true;
			}
		}
		return false;
	}



	/**
	 * Builds the message from the body template, sender, reply-to and recipients.
	 */
	@Override
	protected void setupMessage(Entry entry, Entry scopeEntry) throws IOException {
		String	sdltemplate;
		//Offer a chance to specify a specific SDL template just for this notifier/listener
		sdltemplate = getMessageBodyTemplate();
		if(sdltemplate == null)
		{
			throw new ConfigurationException("["+ getListenerName() + "] Configuration Error: can't determine which SDL template to use.");

		}

		Debug.event.println("[", getListenerName(), "] Using SDL template ", sdltemplate);

		SdlFactory sdl = context.getSdlFactory();
		CompiledTemplate template = sdl.getCompiledTemplate(sdltemplate);
		if(template == null)
		{
			throw new ConfigurationException("Configuration Error: Configuration Error: the SDL template " + sdltemplate + " cannot be found.");
		}
		Tag bodyBlock = template.getBlock("html");

		// The entry is set on both the context's current scope and the new scope, so template code
		// reaching either one sees the same entry.
		context.getCurrentScope().setCurrentEntry(scopeEntry);

		Scope scope = sdl.createScope(template, context, bodyBlock);
		scope.setCurrentEntry(scopeEntry);
		// Templates branch on this variable, and the edit and reclassify additions below depend on
		// the same event name.
		scope.setGlobalVariable("event", event);




		/* SDL template authors may wish to display some number of edit differences. Right now,
		 * their only possible source is the (stage, scopeEntry) pair.
		 */
		if(event.equals("edit"))
		{
			modifyScopeForEdit(scope);
		}

		if(event.equals("reclassify"))
		{
			//Create (or replace) template variable that exposes classification differences
			modifyScopeForReclassify(scope);
		}



		/*
		 * Intialize the MailMessage object
		 */
		message = context.getSdkFactory().createAutomaticallyGeneratedSmtpMessage();
		//Determine the FROM field from the entry being notified about
		TractionId id = context.getUrl().getEntry();

		// Fails with a ConfigurationException when the resolved address is blank, before the
		// message has any fields set.
		String sender = getSenderAddress(id, scopeEntry);
		//Add the sender's friendly name, if any
		String friendlySenderName = getSenderFriendlyName(id, scopeEntry);
		if(friendlySenderName != null)
		{
			// The friendly name is MIME-encoded as UTF-8 so names outside ASCII survive in the
			// header.
			sender  = MailUtil.makeFriendlyNameAddress(sender, MimeUtility.encodeText(friendlySenderName, "utf-8", null));
		}
		try {
			message.setFrom(sender);
		}
		catch(AddressException ae)
		{
			throw new ConfigurationException("Configuration Error: Sender email address (\"" + ae.getAddress()  + "\") is invalid.\nOriginal Message:  " + ae.getMessage());
		}



		JournalProperties jProps = context.getJournal().getJournalProperties();
		String replyTo = jProps.getMailboxAddress();
		// A reply-to is set only when the mailbox is enabled and has an address; otherwise the
		// message has none.
		if((replyTo != null) && (jProps.getMailboxEnabled()))
		{

		  // The reply-to is adjusted for the target entry before any friendly name is wrapped
		  // around it.
		  replyTo = EmailTransport.getModifiedReplyToForTargetId(replyTo, event, scopeEntry, context);

		  try
		  {
			String friendlyReplyTo = jProps.getMailboxFriendlyName();// Server-Configured name
			if(friendlyReplyTo != null)
			{
				replyTo  = MailUtil.makeFriendlyNameAddress(replyTo, MimeUtility.encodeText(friendlyReplyTo, "utf-8", null));
			}
			message.setReplyTo(replyTo);
		  }
		  catch(AddressException ae)
		  {
			  throw new ConfigurationException("Configuration Error: Server mailbox address (\"" + ae.getAddress()  + "\") is invalid.\nOriginal Message:  " + ae.getMessage());
		  }
		}


		User user = context.getUser();

		// This is the same lookup as getEmailAddress. The personal preference wins, with the
		// preferred email as the fallback.
		recipient = SimpleProperties.loadString(user.getUserPreferences(context).getProperties(), EMAIL_NOTIFICATION2_EMAIL_ADDRESS_PREFERENCE_NAME, context.getPersonal().getPreferences().getPreferredEmail());
		// A blank address is a configuration error rather than a silent skip.
		if(StringUtils.isBlank(recipient))
		{
			throw new ConfigurationException("Configuration Error: Cannot notify " + context.getUser().getName() + " of " + event + " event (" + context.getUrl().getEntry().toString() + ") because this user has no preferred email address.");

		}
		//Support fullname/friendlyname
		String fullname = user.getFullName();
		if (StringUtils.isNotBlank(fullname)) {
			try {
				// If encoding fails, the error is logged and the bare address is kept, so sending
				// continues without the full name.
				recipient = MailUtil.makeFriendlyNameAddress(recipient, MimeUtility.encodeText(fullname, "utf-8", null));
			} catch (UnsupportedEncodingException e) {
				Debug.logError(e, "Failed to get UTF-8 encoding");
			}
		}
		try {
			message.addRecipient(recipient, Message.SupportedRecipientType.TO);
		}
		catch(AddressException ae)
		{
			throw new ConfigurationException("Configuration Error: Preferred email address for user " + context.getUser().getName() + " (\"" + ae.getAddress()  + "\") is invalid.\nOriginal Message:  " + ae.getMessage());
		}
		// if url test set, add test recipient
		if(SimpleProperties.loadBoolean(context.getUrl(), "test", false))
		{
			ArrayList<String> testRecipients = new ArrayList<>();
			SimpleProperties.loadList(context.getViewAssembly().getConfiguration(), "test_recipients", testRecipients, 1);
			for(String testBcc : testRecipients)
			{
				try {
					message.addRecipient(testBcc, Message.SupportedRecipientType.BCC);
					Debug.event.println("Adding BCC ", testBcc);
				}
				catch(AddressException ae)
				{
					throw new ConfigurationException("Configuration Error: Test recipient " +  testBcc + " (\"" + ae.getAddress()  + "\") is invalid.\nOriginal Message:  " + ae.getMessage());
				}
			}
		}
		handleSubjectAndBody(entry, scopeEntry, scope, bodyBlock);

	}

	@Override
	protected final String getListenerName() {
		return context.getViewAssembly().getConfiguration().getName();
	}

	protected String getMessageBodyTemplate()
	{
		// Two-step lookup. The listener configuration names a server setting, which defaults to
		// "<listener name>" namespaced with "sdl", and that setting holds the template path, with
		// DEFAULT_SDL_TEMPLATE as the fallback.
		String templatePropName = SimpleProperties.loadString(config, EmailNotifier2.LISTENER_CONFIG_PROP_NAME_MESSAGE_BODY_SDL_TEMPLATE, SimplePropertyNameMapper.ns(getListenerName(), "sdl"));
		return SimpleProperties.loadString(context.getServer().getSettings(), templatePropName, DEFAULT_SDL_TEMPLATE);
	}

	protected String getSenderAddress(TractionId id, Entry scopeentry) throws ConfigurationException
	{
		return testForDefault(EmailTransport.getServerConfiguredSenderAddress(context, event, EmailTransport.getTargetAuthor(context, id, event, scopeentry), getDefaultSenderAddress()));
	}

	protected String getDefaultSenderAddress()
	{
		return MailUtil.getRawAddressFromFriendlyEncoding(ServerAdmin.getServerDataInterpreter().getDigestSender());
	}

	/**
	 * Could be overridden (even here) to create a notion of a friendly "sender" name
	 * @param id
	 * @param scopeentry
	 * @return
	 */
	protected String getSenderFriendlyName(TractionId id, Entry scopeentry)
	{
		// The project comes from the inherited entry field, not from the id passed in.
		return EmailTransport.getSenderFriendlyName(context, EmailTransport.getTargetAuthor(context, id, event, scopeentry), entry.getTractionId().getProject());
	}


	/**
	 * Rejects null, empty or whitespace-only addresses, so a blank sender never reaches setFrom.
	 */
	protected final String testForDefault(String address) throws ConfigurationException
	{
		if(StringUtils.isBlank(address))
		{
			throw new ConfigurationException("["+ getListenerName() + "] Configuration Error: unable to use '" + address + "' as From address.");
		}

		return address;
	}



	/**
	 * Does the presence of this event record correspond to any item in this user's section
	 * specified notification scope?
	 *
	 * @param context
	 * @param entry
	 * @param sectionStoreType
	 * @param sectionPropName
	 * @return
	 */
	public static final boolean containsHitAroundEntry(Context context, Entry entry, String sectionStoreType , String sectionPropName)
	{
		SdlFactory sfactory = context.getSdlFactory();

		SdlEvaluator sdl = sfactory.createSdlEvaluator(context, TEST_HIT_SDL_TEMPLATE_SPEC);

		if(!sdl.isValid())
		{
			Debug.logWarning("Unable to find SDL template '" + TEST_HIT_SDL_TEMPLATE_SPEC + "'.");
			// A missing template means no hit. With the sections preference on, the caller then
			// skips every notification.
			return false;
		}

		boolean hit = false;

		// The original request is kept so the finally block can restore it. The view and the
		// context are overwritten before evaluation, and other code reading the default journal
		// request would otherwise see the narrowed range.
		CJournalRequest origJreq = context.getDefaultJournalRequest();
		//TODO:  context.getCurrentScope() instead?
		Scope scope = sdl.getScope();

		scope.setCurrentEntry(entry);

		//Push the user's section store
		scope.setGlobalVariable("current.Sections", SectionsUtil.getSectionsFromStore(context, Section.PropertyType.SUBSCRIPTION, sectionStoreType,  sectionPropName, origJreq::getOnlyProject, context::getUser, entry::getOriginalId));
		//empty out any existing interaction with the dreaded hit variable
		scope.setGlobalVariable("hit", "false");

		//So  get the focus range.  Set the journal request in the scope and context.

		JournalRequest jreq = origJreq.copy();
		
		// The focus range spans one millisecond either side of the entry's own timestamp. For an
		// entry stamped at 1000 ms, the range runs from 999 to 1001, so the hit test sees this
		// entry's moment and nothing wider.
		long entryDate = entry.getDate().getTime();
		
		Date sDate = new Date(entryDate - 1L);
		
		Date eDate = new Date(entryDate + 1L);
		jreq.setFocusRange(new StandardDateRange(sDate, eDate));

		scope.setCurrentJournalRequest(jreq);
		//TODO: Figure out if default journal request is even appropriate...
		context.getViewAssembly().getView().setMainJournalRequest(jreq);
		context.setDefaultJournalRequest(jreq);

		try {
			sdl.evalIgoringOutput();
			Object hitVar = scope.getGlobalVariable("hit");
			// If the template cleared the variable to null, the result is no hit. The finally
			// block still restores the journal request before this returns.
			if(hitVar == null) return false;
			if(hitVar instanceof Boolean)
			{
			   hit = ((Boolean) hitVar).booleanValue();
			} else
			{
			    // Non-Boolean values are parsed as text, and anything unparseable counts as false.
			    hit = NativeTypeConversion.stringToBoolean(hitVar.toString(), false);
			}
		} catch (IOException | RuntimeException e) {
			//RuntimeException is a catch-all to prevent SDL bugs from halting the notification pipeline. 
			Debug.logWarning(Debug.event, e, "Problem evaluating the SDL template '" + TEST_HIT_SDL_TEMPLATE_SPEC + "'" );
		} finally {
			//Set the default journal request back to the old one
			jreq = origJreq.copy();
			// Restores a fresh copy of the original request rather than the original object, on
			// success, on a caught exception and on the early null return alike.
			context.setDefaultJournalRequest(jreq);
			context.getViewAssembly().getView().setMainJournalRequest(jreq);
		}

		return hit;

	}
}
