/*
 * Holds one digest's schedule (time of day, frequency and an enabled flag), stores it as named
 * properties, decides whether a digest is due, and builds and sends the digest email.
 * shouldGenerateAndSend checks the enabled flag, the run time against the scheduled time, and then
 * the frequency against the run time's weekday. run times the subclass's generateAndSendDigest,
 * which may call forkAsUserForDigestGeneration; that re-enters the subclass through
 * resumeDigestGeneration as the chosen user. From there, getGeneratedDigest renders the digest and
 * sendDigestMessage mails it. The time, frequency and enabled fields are shared, volatile state.
 */
package core.traction.digest;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.mail.AddressException;
import com.bralatix.sdk.mail.EmailMessageFormat;
import com.bralatix.sdk.mail.MailConfigurationException;
import com.bralatix.sdk.mail.Message;
import com.bralatix.sdk.mail.MessagingException;
import com.bralatix.sdk.mail.SmtpMessage;
import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.MailUtil;
import com.bralatix.sdk.util.RequestTask;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.Engine;
import core.traction.journal.atom.User_;
import core.traction.util.task.RequestTaskService;

import java.time.DateTimeException;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.Context_;

public abstract class DigestInfoBase implements ComplexProperty, GetProperty, Runnable {
	/**
	 * Pairs a run time with the next eligible schedule time computed from it, so the due check and
	 * the weekday check in shouldGenerateAndSend both use the same run time.
	 */
	private static final class Schedule {
		private final Date digestRunTime;
		private final Date scheduledTime;

		private Schedule(final Date digestRunTime, final Date scheduledTime) {
			this.digestRunTime = digestRunTime;
			this.scheduledTime = scheduledTime;
		}

		public final boolean shouldGenerateAndSendNow() {
			if (DigestUtil.isDigestTime(digestRunTime, scheduledTime)) {
				return true;
			} else {
				return false;
			}
		}

		public final Date getScheduledTime() {
			return this.scheduledTime;
		}

		public final Date getDigestRunTime() {
			return this.digestRunTime;
		}
	}

	/**
	 * Task that forkAsUserForDigestGeneration runs as another user; execute casts the SDK context
	 * to Context_ and hands it to the subclass, and failures are only logged with this digest's
	 * description.
	 */
	private final class ResumeDigestData implements RequestTask {
		public ResumeDigestData() {}

		@Override
		public final void execute(final com.bralatix.sdk.Context context) {
			resumeDigestGeneration((Context_) context);
		}

		@Override
		public final void onError(final Exception e) {
			Debug.logError(e, "Unexpected error attempting to generate the digest "+DigestInfoBase.this);
		}

		@Override
		public final String getId() {
			return "digestgen";
		}
	}

	/**
	 * Locale.US fixes the AM/PM text, so 14:05 displays as "2:05PM".
	 */
	private static final DateTimeFormatter DEFAULT_TIME_FORMATTER = DateTimeFormatter.ofPattern("h:mma", Locale.US);
	/**
	 * Property keys shared by loadInstance, saveInstance, getProperty and getPropertyNames; a new
	 * key must be added to all four.
	 */
	public static final String PROP_TIME_HOURS = "hours", PROP_TIME_MINUTES = "minutes", PROP_FREQUENCY = "digestFreq", PROP_ENABLED = "enabled";

	/**
	 * Volatile so a thread checking the schedule sees values written by loadInstance on another
	 * thread; defaults are every day at midnight, disabled.
	 */
	protected volatile DigestFrequency digestFreq = DigestFrequency.EVERYDAY;
	protected volatile boolean enabled;
	protected volatile LocalTime time = LocalTime.of(0, 0);
	/**
	 * When non-null, a fixed run time that overrides the digest processor's current cycle; the
	 * no-arg constructor leaves it null.
	 */
	protected final Date staticDigestRunTime;

	public DigestInfoBase() {
		staticDigestRunTime = null;
	}

	/**
	 * LocalTime.of throws DateTimeException for an hour outside 0–23 or a minute outside 0–59;
	 * digests built here start enabled.
	 */
	protected DigestInfoBase(final Date staticDigestRunTime, final int hour, final int minute, final DigestFrequency digestFreq){
		time = LocalTime.of(hour, minute);
		this.staticDigestRunTime = staticDigestRunTime;
		this.digestFreq = digestFreq;
		enabled = true;
	}

	@Override
	public boolean loadInstance(final GetProperty namespace) {
		final int hourOfDay = SimpleProperties.loadInt(namespace,PROP_TIME_HOURS,Integer.MIN_VALUE);
		// Integer.MIN_VALUE marks a missing hours value, so false is returned and every field
		// keeps its current value; a missing minutes value just means 0.
		if (hourOfDay==Integer.MIN_VALUE) return false;
		final int minuteOfHour = SimpleProperties.loadInt(namespace,PROP_TIME_MINUTES,0);
		// For stored hours 25, the exception is logged and false is returned before the frequency
		// and enabled flag are read, so those keep their old values.
		try {
			time = LocalTime.of(hourOfDay, minuteOfHour);
		} catch (final DateTimeException e) {
			Debug.logWarning(Debug.digest, e, "Invalid local time value: "+hourOfDay+":"+minuteOfHour);
			return false;
		}

		// A missing code is read as -1 and, like any code fromCode cannot map, is meant to fall
		// back to EVERYDAY; a missing enabled flag reads as true.
		digestFreq = DigestFrequency.fromCode(SimpleProperties.loadInt(namespace, PROP_FREQUENCY, -1), DigestFrequency.EVERYDAY);
		enabled = SimpleProperties.loadBoolean(namespace, PROP_ENABLED, true);
		return true;
	}

	@Override
	public void saveInstance(final GetPutProperty namespace) {
		SimpleProperties.saveInt(namespace,PROP_TIME_HOURS,time.getHour());
		SimpleProperties.saveInt(namespace,PROP_TIME_MINUTES,time.getMinute());
		// Frequency is stored as the enum ordinal, the same number getFreq and getProperty report,
		// so reordering the DigestFrequency constants changes what stored values mean.
		SimpleProperties.saveInt(namespace,PROP_FREQUENCY,digestFreq.ordinal());
		SimpleProperties.saveBoolean(namespace, PROP_ENABLED, enabled);
	}

	@Override
	public String getProperty(final String name) {
		// Null and unknown names both yield null rather than an exception.
		if (name==null) return null;
		switch (name) {
			case PROP_TIME_HOURS : return NativeTypeConversion.intToString(time.getHour());
			case PROP_TIME_MINUTES : return NativeTypeConversion.intToString(time.getMinute());
			case PROP_FREQUENCY : return NativeTypeConversion.intToString(digestFreq.ordinal());
			case PROP_ENABLED : return NativeTypeConversion.booleanToString(enabled);
			default:
				return null;
		}
	}

	@Override
	public Set<String> getPropertyNames() {
		return ImmutableSet.of(PROP_TIME_HOURS, PROP_TIME_MINUTES, PROP_FREQUENCY, PROP_ENABLED);
	}

	@Override
	public final void run() {
		// The timer closes even when generation throws; RuntimeExceptions are logged and swallowed
		// so the calling thread carries on, while Errors still propagate.
		try(Resource runningTimer = Stats.digest_sent.getTimer().start()) {
			Debug.digest.println("Generating and sending digest message ", this);
			generateAndSendDigest();
		} catch (final RuntimeException e) {
			Debug.logError(e, "Failed to generate and send digest "+this);
		}
	}

	public final boolean shouldGenerateAndSend() {
		Debug.digest.println("DigestInfoBase.readyToFire: ", this);

		// Checked first so a disabled digest never looks up a run time.
		if (!enabled) {
			Debug.digest.println(" Disabled.");
			return false;
		}

		final Schedule schedule = getSchedule();
		if (!schedule.shouldGenerateAndSendNow()) {
			Debug.digest.println(" Not time to send.");
			return false;
		}

		// The weekday comes from the run time, not the wall clock, so a fixed staticDigestRunTime
		// also decides the day; a Saturday run time passes Calendar.SATURDAY (7) to matchesDay.
		return digestFreq.matchesDay(DateFormats.getGregorianCalendar(schedule.getDigestRunTime()).get(Calendar.DAY_OF_WEEK));
	}

	public final int getFreq() {
		return digestFreq.ordinal();
	}

	public final String getTimeDisplay() {
		return time.format(DEFAULT_TIME_FORMATTER);
	}

	public abstract String getEmailAddress(Context context);

	/**
	 * Order of precedence: the fixed run time, then the processor's current cycle, and only as a
	 * last resort the current moment, with a warning logged.
	 */
	protected final Date getDigestRunTime() {
		if (staticDigestRunTime != null) {
			return staticDigestRunTime;
		}

		final Date currentCycleRunTime = Engine.tasks.getDigestProcessor().getCurrentCycleRunTime();
		if (currentCycleRunTime != null) {
			return currentCycleRunTime;
		}

		Debug.logWarning(Debug.digest, new IllegalStateException(), "No current digest cycle to use for digest run time");
		return new Date();
	}

	protected abstract void generateAndSendDigest();
	protected abstract void resumeDigestGeneration(Context_ ctx);
	protected abstract String getDigestScheduleTypeId();

	/**
	 * Returns null when no reply-to address is configured; with a non-blank name the two are
	 * combined by makeFriendlyNameAddress, otherwise the bare address is used.
	 */
	protected String getReplyTo(final Context context, final GetProperty digestSkinConfiguration) {
		final String replyToEmail = SimpleProperties.loadString(digestSkinConfiguration, "digest_replyto_address");
		if (StringUtils.isBlank(replyToEmail)) {
			return null; //no reply-to assigned, no need to try further.
		}

		final String replyToName = SimpleProperties.loadString(digestSkinConfiguration, "digest_replyto_name");
		if (StringUtils.isNotBlank(replyToName)) {
			return MailUtil.makeFriendlyNameAddress(replyToEmail, replyToName);
		} else {
			return replyToEmail;
		}
	}

	protected final GeneratedDigest getGeneratedDigest(final Context_ ctx, final EmailMessageFormat format) throws DigestGenerationFailedException {
		// Render time is metered separately from send time; DigestGenerationFailedException passes
		// straight to the caller.
		try (Resource runningTimer = Meter.digestRender.getTimer().start()) {
			return DigestUtil.generateDigest(ctx, getDigestRunTime(), getEmailAddress(ctx), format);
		}
	}

	protected final void forkAsUserForDigestGeneration(final User_ user) {
		final RequestTask forked = new ResumeDigestData();
		Debug.digest.println("Forking as user ", user, " to generate and send a digest.");
		// Runs synchronously in the current thread, so the second log line prints only after
		// resumeDigestGeneration has returned; the initiator attribute is "digest-" followed by
		// the subclass's schedule type id.
		RequestTaskService.runInCurrentThreadAsUser(forked, user, TractionUrlGenerator.getReadWriteFormAction(), Collections.singletonMap("initiator", "digest-"+getDigestScheduleTypeId()));
		Debug.digest.println("Forked digest generation for ",user, " complete");
	}

	//true => digest sent successfully
	//false => digest couldn't be sent
	protected final boolean sendDigestMessage(final Context_ ctx, final GetProperty digestSkinConfiguration, final GeneratedDigest digest) {
		// Only DigestSendFailedException and MailConfigurationException become false; other
		// RuntimeExceptions thrown while building the message reach the caller, such as run's
		// handler.
		try(Resource runningTimer = Meter.digestSend.getTimer().start()) {
			sendDigestMessageImpl(ctx, digestSkinConfiguration, digest);
			return true;
		} catch(DigestSendFailedException | MailConfigurationException e ) {
			Debug.logError(e, "Digest could not be sent to "+ctx.getUser());
		}

		return false;
	}

	private static final String getCustomFromAddress(final Context context, final GetProperty digestSkinConfiguration) {
		final String fromEmail = SimpleProperties.loadString(digestSkinConfiguration, "digest_sender_address");
		if (StringUtils.isBlank(fromEmail)) {
			return null; //no custom 'from' address assigned, no need to try further.
		}

		// Unlike getReplyTo, the sender name is passed along even when it is blank.
		return MailUtil.makeFriendlyNameAddress(fromEmail, SimpleProperties.loadString(digestSkinConfiguration, "digest_sender_name"));
	}

	private final Schedule getSchedule() {
		final Date digestRunTime = getDigestRunTime();
		// Built afresh on each call, so it reflects the current time setting and run time.
		return new Schedule(digestRunTime, DigestUtil.getNextEligibleScheduleTime(digestRunTime, time));
	}

	private final void sendDigestMessageImpl(final Context_ ctx, final GetProperty digestSkinConfiguration, final GeneratedDigest digest) throws DigestSendFailedException {
	    final String emailAddress = getEmailAddress(ctx);
	    // A blank recipient fails before any message object is created.
	    if (StringUtils.isBlank(emailAddress)) {
	    	throw new DigestSendFailedException("A digest was generated for "+ctx.getUser()+", but there was no email address specified/available to send it to.");
	    }

	    Debug.log.println("Digest ready to send to "+ctx.getUser()+" ("+emailAddress+")");
	    final SmtpMessage message = ctx.getSdkFactory().createAutomaticallyGeneratedSmtpMessage();

		// A bad From or Reply-To address only logs a warning and the message goes out without it,
		// whereas a bad recipient aborts the send below.
		final String customFrom = getCustomFromAddress(ctx, digestSkinConfiguration);
		if (StringUtils.isNotBlank(customFrom)) {
			try {
				message.setFrom(customFrom);
			} catch (final AddressException e) {
				Debug.logWarning(Debug.digest, e, "Unable to use custom From: address '"+customFrom+"' for this digest message");
			}
		}

		final String replyTo = getReplyTo(ctx, digestSkinConfiguration);
		if (StringUtils.isNotBlank(replyTo)) {
			try {
				message.setReplyTo(replyTo);
			} catch (final AddressException e) {
				Debug.logWarning(Debug.digest, e, "Unable to use Reply-To: address '"+replyTo+"' for this digest message");
			}
		}

		try {
			message.addRecipient(emailAddress, Message.SupportedRecipientType.TO);
		} catch (final AddressException e) {
			throw new DigestSendFailedException("Invalid email address for the user "+ctx.getUser()+" '"+emailAddress+"'", e);
		}

		// The subject uses the same run time the schedule check used.
		message.setSubject(DigestUtil.getMessageSubject(ctx.userDataInterpreter(), getDigestRunTime()));

		if (digest.hasTextVersion()) {
			message.setBodyText(digest.getBodyTextResponse());
		}

		if (digest.hasHtmlVersion()) {
			message.setBodyHtml(digest.getBodyHtmlResponse());
		}

		// Related attachments are added with true (inline) and the rest with false; the counts
		// exist only for the log line.
		int inlineAttachCount = 0;
		for( final FileInfo file : digest.getRelatedAttachments()) {
			message.addAttachment(file, true);
			++inlineAttachCount;
		}

		int otherAttachCount = 0;
		for( final FileInfo file : digest.getOtherAttachments()) {
			message.addAttachment(file, false);
			++otherAttachCount;
		}

		Debug.digest.println("Attached ", otherAttachCount ," files for attachments and ", inlineAttachCount ," for embedded (inline) attachments to digest message.");

		Debug.digest.println("Starting to send digest email message to ", ctx.getUser(), " (", emailAddress, ")");
		try {
			// Both messaging failures and runtime failures during delivery are wrapped, so
			// sendDigestMessage reports them as false instead of throwing.
			message.send();
		}catch (MessagingException | RuntimeException e){
			throw new DigestSendFailedException(e);
		}

		Debug.log.println("Digest successfully sent to "+ctx.getUser()+" ("+emailAddress+")");
	}
}
