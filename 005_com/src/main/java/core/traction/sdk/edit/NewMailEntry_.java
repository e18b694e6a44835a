/*
 * Builds a mail entry whose MailMessage holds the sender, recipients and headers, and sends it
 * once the record exists. A subclass supplies the initial format and include-links holders during
 * construction. preProcess applies filters, then checks the project, sender and recipients.
 * setRecordEntryProperties copies the flushed raw headers onto the record, and getReadyOperation
 * reports whether the message is ready to send. postProcess re-reads the new entry through a clean
 * journal request, renders the subject and HTML body with inline resources, passes both to the
 * subclass's setupEmail, and then sends.
 */
package core.traction.sdk.edit;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EmailHeaders;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.edit.NewMailEntry;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.mail.AddressException;
import com.bralatix.sdk.mail.EmailMessageFormat;
import com.bralatix.sdk.mail.HeaderException;
import com.bralatix.sdk.mail.MailConfigurationException;
import com.bralatix.sdk.mail.Message;
import com.bralatix.sdk.mail.MessagingException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.LockableValueHolder;
import com.bralatix.sdk.util.MailUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.EntryFormat;
import com.bralatix.sdk.view.IncludeManager;
import com.bralatix.sdk.view.TractionView;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;
import core.traction.journal.record.EmailHeaderField;
import core.traction.journal.record.NewContentEntryRecord;
import core.traction.sdk.mail.MailMessage;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import javax.mail.Header;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;
import tsi.sdk.TractionUrl_;

/**
 * Mail goes out only from postProcess, and EntryForMessage requires result to already carry a new
 * record ID.
 */
public abstract class NewMailEntry_ extends NewEntry_ implements NewMailEntry {

	/**
	 * Kept lower-case because both header methods lower-case the supplied name before calling
	 * contains, so "REPLY-TO" is rejected just like "Reply-To".
	 */
	protected static final List<String> RESERVED_HEADER_NAMES = ImmutableList.of(
			"From".toLowerCase(),
			"To".toLowerCase(),
			"Cc".toLowerCase(),
			"Bcc".toLowerCase(),
			"Reply-To".toLowerCase(),
			"In-Reply-To".toLowerCase(), 
			"References".toLowerCase(),
			"Message-ID".toLowerCase());
	
	/**
	 * Used by the round-trip journal request: every item renders with SHOW only, and mail headers
	 * are left out of the rendered entry.
	 */
	protected static final EntryFormat DEFAULT_ROUND_TRIP_ENTRY_FORMAT = new EntryFormat() {
		
		@Override
		public final Set<? extends Item.DisplayOption> getItemDisplayOptions(CJournalRequest jrequest,
				Item item) {
			return EnumSet.of(Item.StandardDisplayOption.SHOW);
		}

		@Override
		public final boolean includeMailHeaders(CJournalRequest jreq, Entry entry) {
			return false;
		}
	};
	
	protected static final class EntryForMessage {
		
		/**
		 * A missing entry, result or record ID fails with NullPointerException.
		 * EntryOutOfRangeException is rethrown unchecked, so postProcess's RuntimeException catch
		 * wraps it.
		 */
		private static final EntryForMessage createInstance(NewMailEntry_ newEntry, RenderingOptions options) {
			Objects.requireNonNull(newEntry, "NewMailEntry");
			Objects.requireNonNull(newEntry.result, "result");
			Objects.requireNonNull(newEntry.result.getNewRecordId(), "new record ID");
			
			Entry entry;
			try
			{
				entry = newEntry.getJustCreatedEntry();
			}
			catch(EntryOutOfRangeException e)
			{ throw new TractionRuntimeException(e); }
			
			return new EntryForMessage(entry, Rendering.createInstance(entry, options));
		}
		
		private final Entry entry;
		private final Rendering rendering;
		
		private EntryForMessage(Entry entry, Rendering rendering) {
			this.entry = entry;
			this.rendering = rendering;
		}
		
		public final Entry getEntry() { return entry; }
		public final Rendering getRendering() { return rendering; }
	}
	
	/**
	 * Both options default to true. asGetProperty exposes them to templates through the scope
	 * variable "options".
	 */
	protected interface RenderingOptions {
		
		default boolean includeTractionLinks() { return true; }
		default boolean includeLabels() { return true; }
		
		default GetProperty asGetProperty() {
			return new GetProperty() {
				
				@Override
				public final String getProperty(String key) {
					if(key == null)
						return null;
					switch(key) {
					// Both link keys map to the same value, but getPropertyNames lists only
					// "include_links". An unknown key or a null key yields null.
					case "include_links":
					case "include_traction_links":
						return NativeTypeConversion.booleanToString(RenderingOptions.this.includeTractionLinks());
						
					case "include_labels":
						return NativeTypeConversion.booleanToString(RenderingOptions.this.includeLabels());
						
					default:
						return null;
					}
				}

				@Override
				public final String[] getPropertyNames() {
					return new String[] { "include_links", "include_labels" };
				}
			};
		}
	}
	
	protected static final class Rendering {

		private static final String VAR_OPTIONS = "options";
		
		/**
		 * Saves the context's URL, default request and view request, swaps in the entry's request
		 * and a cleaned URL for the render, then restores the saved values in finally, even if
		 * rendering throws.
		 */
		private static final Rendering createInstance(Entry entry, RenderingOptions options) {
			Objects.requireNonNull(entry, "entry");
			Objects.requireNonNull(options, "options");
			
			String subject, htmlBody;
			IncludeManager.IncludedFiles includedFiles;

			final Context ctx = entry.getContext();
			
			final CTractionUrl originalUrl = ctx.getUrl();
			final CJournalRequest defaultJreq = ctx.getDefaultJournalRequest();
			final TractionView view = ctx.getTractionView();
			final CJournalRequest viewJreq = view == null ? null : view.getMainJournalRequest();
			final CJournalRequest entryJreq = entry.getJournalRequest();

			final TractionUrl url = getUrlForRoundTrippedEntry(ctx, false);
			// The entry's own request becomes both the default and the view's main request while
			// rendering.
			setCurrentJournalRequestsAndUrl(entryJreq, entryJreq, url);
			final Scope scope = entry.getContext().getCurrentScope();
			scope.setVariable(VAR_OPTIONS, options.asGetProperty());
			final IncludeManager include = ctx.getIncludeManager();
			// The document scope gathers every file included during rendering. CSS and JS are
			// inlined and images are referenced by content ID, and the result is read before the
			// scope closes.
			try(IncludeManager.DocumentScope docScope = include.createDocumentScope()) {
				include.setDefaultIncludeMode(IncludeManager.ResourceType.CSS, IncludeManager.Mode.INLINE);
				include.setDefaultIncludeMode(IncludeManager.ResourceType.JS, IncludeManager.Mode.INLINE);
				include.setDefaultIncludeMode(IncludeManager.ResourceType.IMAGE, IncludeManager.Mode.CONTENT_ID);

				entry.sendAttachments();

				final ItemIterator items = entry.getItems();
				// nextItem consumes the title, so the body below holds only the later items. Blank
				// bodies are dropped: items "A", " ", "B" give "A<br><br>B".
				subject = items.nextItem().getContentText(); // Use the plain text of the title.
				htmlBody = StringUtil.join(Iterators.filter(Iterators.transform(items, Item::getContent), StringUtils::isNotBlank), "<br><br>");
				
				includedFiles = docScope.getIncludedFiles();
			}
			finally
			{ setCurrentJournalRequestsAndUrl(defaultJreq, viewJreq, originalUrl); }
			
			return new Rendering(subject, htmlBody, includedFiles);
		}
		
		private final String htmlBody;
		private final String subject;
		private final IncludeManager.IncludedFiles includedFiles;
		/**
		 * Derived lazily from htmlBody on the first getTextBody call and reused afterwards.
		 */
		private String textBody;
		
		private Rendering(String subject, String htmlBody, IncludeManager.IncludedFiles includedFiles) {
			this.subject = subject;
			this.htmlBody = htmlBody;
			this.includedFiles = includedFiles;
		}
		
		public final String getSubject() { return subject; }
		
		public final String getHtmlBody() { return htmlBody; }
		
		public final String getTextBody() {
			if(textBody == null)
				textBody = Transformer.htmlToTextOnly().transform(htmlBody);
			
			return textBody;
		}
		
		public final IncludeManager.IncludedFiles getIncludedFiles() { return includedFiles; }
	}
	
	/**
	 * Acts as the MimeMessage factory passed to MailMessage.createInstance. The first apply
	 * creates a MimeMessage and remembers its Session. Later calls return that same object, or
	 * throw if the Session differs.
	 */
	private static final class MessageWrapperBuilder implements Function<Session, MimeMessage> {
		
		private MimeMessage mimeMessage;
		private MailMessage message;
		private Session session;
		
		public final MessageWrapper build(Context ctx) throws MailConfigurationException {
			// The wrapper's mimeMessage is filled only if createInstance called apply. Once
			// mimeMessage is set, a repeat build keeps the earlier MailMessage.
			if(mimeMessage == null)
				message = MailMessage.createInstance(ctx, MailMessage.Type.PERSONAL, false, this);
			
			return new MessageWrapper(mimeMessage, message);
		}

		@Override
		public final MimeMessage apply(Session forSession) {
			if(mimeMessage == null) { // 1st call
				mimeMessage = new MimeMessage(forSession);
				session = forSession;
			} else if(session != forSession) { // 2nd call and beyond must be the same Session
				throw new IllegalStateException("Can't create another message for a different Session object.");
			}
			
			return mimeMessage;
		}
	}
	
	protected static final class MessageWrapper {
		
		public final MimeMessage mimeMessage;
		public final MailMessage message;
		
		private MessageWrapper(MimeMessage localMessage, MailMessage message) {
			this.mimeMessage = localMessage;
			this.message = message;
		}
	}
	
	/**
	 * Each call uses a fresh builder, so every wrapper pairs its own MailMessage with its own
	 * MimeMessage.
	 */
	protected static final MessageWrapper createMessageWrapper(Context ctx) {
		final MessageWrapperBuilder b = new MessageWrapperBuilder();
		return b.build(ctx);
	}
	
	protected static final TractionUrl getUrlForRoundTrippedEntry(Context ctx, boolean preview) {
		// Works on a copy, so the context's URL is untouched. The listed sticky parameters, the
		// list itself and every edit_ parameter are removed: with edit_title and x present, only x
		// remains.
		final TractionUrl_ url = (TractionUrl_)ctx.getUrl().copy();
		url.getUrlspec().dp = null;
		url.setFullyQualifyMode(1);
		for(String sticky : SimpleProperties.loadList(ctx.getUrl(), "stickyparams"))
			url.removeParameter(sticky);
		url.removeParameter("stickyparams");
		final Iterator<String> allParamNames = url.getParameterNames();
		while(allParamNames.hasNext()) {
			final String paramName = allParamNames.next();
			if(paramName.startsWith("edit_"))
				url.removeParameter(paramName);
		}
		url.setType("home");
		return url;
	}
	
	protected static final void setCurrentJournalRequestsAndUrl(CJournalRequest defaultJreq, CJournalRequest viewJreq, CTractionUrl url) {
		// The context comes from defaultJreq, which must therefore be non-null. The view request
		// is applied only when a view exists.
		final Context ctx = defaultJreq.getContext();
		ctx.setDefaultJournalRequest(defaultJreq);
		final TractionView view = ctx.getTractionView();
		if(view != null) view.setMainJournalRequest(viewJreq);
		ctx.setUrl(url);
	}
	
	/**
	 * Rendering options that follow this entry's include-links setting.
	 * Used during post processing. 
	 */
	protected class DefaultRenderingOptions implements RenderingOptions {
		
		@Override
		public boolean includeTractionLinks() { return getIncludeTractionLinks(); }
	}
	
	/**
	 * Mirrors the headers accepted through addEmailHeader and setEmailHeader, and is handed out
	 * read-only by getCustomHeaders.
	 */
	protected List<Header> customHeaders = new LinkedList<>();
	protected final MessageWrapper message;
	private final LockableValueHolder<EmailMessageFormat> format;
	private final LockableValueHolder<Boolean> includeTractionLinks;
	
	protected NewMailEntry_(
			Context_ ctx,
			User_ user,
			Project_ proj,
			int recordType,
			MessageWrapper message) {
		super(ctx, user, proj, recordType, true);
		this.message = message;
		// The abstract hooks run inside this constructor, before any subclass field initialisers,
		// so they must not depend on subclass instance state.
		this.format = getInitFormat();
		this.includeTractionLinks = getInitIncludeTractionLinks();
	}
	
	/* -------------------------------------------------- Configure NewMailEntry Subclass -------------------------------------------------- */

	/**
	 * Callback from {@link #setMessageFormat(EmailMessageFormat)}, invoked only if a change was made.
	 */
	protected void onMessageFormatChange() {}

	/**
	 * Supplies the initial message format holder; called from the constructor.
	 */
	protected abstract LockableValueHolder<EmailMessageFormat> getInitFormat();

	/**
	 * Supplies the initial include-links holder; called from the constructor.
	 */
	protected abstract LockableValueHolder<Boolean> getInitIncludeTractionLinks();
	
	/* -------------------------------------------------- i/NewMailEntry -------------------------------------------------- */
	
	@Override
	public final void setMessageFormat(EmailMessageFormat format) {
		// A null format is ignored. setValue's boolean result decides whether the change callback
		// fires.
		if(format != null && this.format.setValue(format))
			onMessageFormatChange();
	}
	
	@Override
	public final EmailMessageFormat getMessageFormat() { return format.getValue(); }
	
	@Override
	public final boolean isMessageFormatLocked() { return format.isLocked(); }

	@Override
	public final void setIncludeTractionLinks(boolean include) { includeTractionLinks.setValue(include); }

	@Override
	public final boolean getIncludeTractionLinks() { return includeTractionLinks.getValue(); }

	@Override
	public final boolean isIncludeTractionLinksLocked() { return includeTractionLinks.isLocked(); }

	@Override
	public final void setFrom(String addr) throws AddressException {
		getMessage().setFrom(addr);
	}

	@Override
	public final String getFrom() {
		// A missing From address reads as an empty string, not null.
		return StringUtils.defaultString(MailUtil.makeFriendlyNameAddress(getMessage().getFrom()));
	}

	@Override
	public final String getRecipients(Message.SupportedRecipientType type) {
		// A null type falls back to TO. Addresses are joined with ", ".
		return StringUtil.join(Iterables.transform(
				getMessage().getRecipients(ObjectUtils.defaultIfNull(type, Message.SupportedRecipientType.TO)),
				MailUtil::makeFriendlyNameAddress),
				", ");
	}

	@Override
	public final void addRecipient(String recipient, Message.SupportedRecipientType type)
			throws AddressException {
		getMessage().addRecipient(recipient, type);
	}

	@Override
	public final void addRecipients(String addresslist, Message.SupportedRecipientType type)
			throws AddressException {
		getMessage().addRecipients(addresslist, type);
	}

	@Override
	public final void setReplyTo(String address) throws AddressException {
		getMessage().setReplyTo(address);
	}

	@Override
	public final String getReplyTo() {
		return StringUtils.defaultString(MailUtil.makeFriendlyNameAddress(getMessage().getReplyTo()));
	}

	@Override
	public final String getMessageID() throws MessagingException {
		return getMessage().getMessageID();
	}

	@Override
	public final void addEmailHeader(Header header) throws HeaderException {
		// A null header or a null name is ignored silently, while a reserved name throws. The
		// header enters customHeaders only after the message accepts it. Repeated names are kept
		// side by side.
		if (header == null)
			return;

		final String name = header.getName();
		if (name == null)
			return;

		if (RESERVED_HEADER_NAMES.contains(name.toLowerCase()))
			throw new HeaderException(header,
					"The name '" + name + "' may not be manually supplied as a header name.");

		try {
			getMessage().addHeader(header);
			customHeaders.add(header);
		} catch (MessagingException me) {
			throw new HeaderException(header, me.getMessage());
		}
	}

	@Override
	public final EmailHeaders getEmailHeaders() {
		return getMessage().getHeaders();
	}

	@Override
	public final List<Header> getCustomHeaders() {
		return Collections.unmodifiableList(customHeaders);
	}

	@Override
	public final void setEmailHeader(Header header) throws HeaderException {
		// Same guards as addEmailHeader, but this replaces: every custom header whose name
		// matches, ignoring case, is removed before the new one is appended. For example, [X-A:1,
		// x-a:2] followed by setting X-A:3 becomes [X-A:3].
		if (header == null)
			return;

		final String name = header.getName();
		if (name == null)
			return;

		if (RESERVED_HEADER_NAMES.contains(name.toLowerCase()))
			throw new HeaderException(header,
					"The name '" + name + "' may not be manually supplied as a header name.");

		try {
			getMessage().setHeader(header);
			customHeaders.removeIf(existing -> {
				if (StringUtils.equalsIgnoreCase(existing.getName(), header.getName()))
					return true;
				return false;
			});
			customHeaders.add(header);
		} catch (MessagingException me) {
			throw new HeaderException(header, me.getMessage());
		}
	}
	
	/* -------------------------------------------------- i/NewEntry_ -------------------------------------------------- */
	
	@Override
	protected final void preProcess() throws SubmitException {
		// Filters run first, so the checks below see the filtered entry. The first failing check
		// throws SubmitException.
		applyEntryFilters();
		
		checkProjectX();
		checkSenderX();
		checkAtLeastOneRecipientX();
	}
	
	/**
	 * Validate that there is a sender address on the email.
	 * @throws SubmitException
	 */
	private final void checkSenderX() throws SubmitException {
		if(getMessage().getFrom() == null)
			throw new SubmitException(i18n.core("editentry_email_requires_sender_address"));
	}
	
	/**
	 * Validate that there is at least one recipient address on the email (To, Cc, or Bcc).
	 * @throws SubmitException
	 */
	private final void checkAtLeastOneRecipientX() throws SubmitException {
		// Any one list is enough, so a message addressed only by Bcc passes.
		if(getMessage().getRecipients(Message.SupportedRecipientType.TO).isEmpty() &&
		   getMessage().getRecipients(Message.SupportedRecipientType.CC).isEmpty() &&
		   getMessage().getRecipients(Message.SupportedRecipientType.BCC).isEmpty()) {
			throw new SubmitException(i18n.core("emailarticles_alert_message_submit_add_recipients"));
		}
	}
	
	@Override
	protected void setRecordEntryProperties(NewContentEntryRecord record) throws SubmitException {
		// Base properties are stored first. A javax.mail failure while storing headers becomes a
		// SubmitException, so the submit fails.
		super.setRecordEntryProperties(record);
		try {
			storeEmailHeaders(record);
		} catch(javax.mail.MessagingException me) {
			throw new SubmitException(me);
		}
	}

	/**
	 * Flushes the message headers and stores their raw lines on the record.
	 * @throws javax.mail.MessagingException
	 */
	private final void storeEmailHeaders(NewContentEntryRecord record) throws javax.mail.MessagingException {
		// Headers are flushed first because the raw lines are read straight from the paired
		// MimeMessage. An empty list adds nothing to the record.
		getMessage().flushHeaders();
		List<String> rawHeaderLines = MailUtil.getRawHeaderLines(message.mimeMessage);
		if(!rawHeaderLines.isEmpty())
			record.addEmailHeaders(Iterables.transform(rawHeaderLines, EmailHeaderField::fromRawHeader));
		Debug.mail.println(message.mimeMessage.getMessageID());
	}
	
	/**
	 * The readiness from getReadyToSend is wrapped for the base class. A MessagingException aborts
	 * the submit.
	 */
	@Override
	protected final NewRecord_.ReadyOperation getReadyOperation() throws SubmitException {
		try
		{ return new NewRecord_.SimpleReadyOperation(getMessage().getReadyToSend()); }
		catch(MessagingException e)
		{ throw new SubmitException(e); }
	}
	
	@Override
	protected final void postProcess() {
		// super.postProcess runs before rendering. Any MessagingException or runtime error from
		// rendering, setupEmail or send is rethrown as TractionRuntimeException after the record
		// has been created.
		super.postProcess();
		
		try
		{
			final EntryForMessage entry = EntryForMessage.createInstance(this, new DefaultRenderingOptions());
			
			// This local holds the MailMessage, not the MessageWrapper field of the same name.
			final com.bralatix.sdk.mail.Message message = getMessage();
			setupEmail(message, entry);
			message.send();
		}
		catch(MessagingException | RuntimeException e)
		{ throw new TractionRuntimeException(e); }
	}
	
	/* -------------------------------------------------- Extensibility -------------------------------------------------- */
	
	protected abstract void setupEmail(com.bralatix.sdk.mail.Message message, EntryForMessage entry);
	
	/* -------------------------------------------------- Internal -------------------------------------------------- */
	
	private final MailMessage getMessage() {
		return message.message;
	}
	
	protected Entry getJustCreatedEntry() throws EntryOutOfRangeException {
		// Looks the new record up by its fqid and reads it with the round-trip request, so
		// rendering uses the email settings rather than the caller's.
		JournalRequest_ jreq = getJournalRequestForRoundTrippedEntry();
		return Engine.meta.getEntryInfo(result.getNewRecordId().getFqid()).getEntry(jreq);
	}

	protected JournalRequest_ getJournalRequestForRoundTrippedEntry() {
		// Valid only after submit has set result. The clean request is scoped to the new record's
		// project, and links are fully qualified and shown according to the current include-links
		// value.
		if(result == null)
			throw new IllegalStateException("No result created yet.");
		
		JournalRequest_ jreq = (JournalRequest_)ctx.createCleanJournalRequest();
		jreq.setProject(result.getNewRecordId().getProject());
		jreq.setFullyQualifyLinks(true);
		jreq.setEntryFormat(DEFAULT_ROUND_TRIP_ENTRY_FORMAT);
		jreq.setRenderer("emailarticles");
		jreq.setShowLinks(getIncludeTractionLinks());
		return jreq;
	}
}
