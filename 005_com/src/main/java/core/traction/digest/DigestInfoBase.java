/*
 * Holds one digest schedule (time of day, frequency, enabled flag) saved and loaded through
 * property namespaces, and carries the shared generate-and-send pipeline. shouldGenerateAndSend
 * decides from the run time whether the schedule is due; run meters a call to the subclass's
 * generateAndSendDigest, which can use forkAsUserForDigestGeneration to run resumeDigestGeneration
 * as a given user. getDigestRunTime feeds both the due check and the digest content, and
 * sendDigestMessage builds and sends the SMTP message from a generated digest and skin settings.
 */
package core.traction.digest;

import com.bralatix.sdk.Context;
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

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.Context_;

public abstract class DigestInfoBase implements ComplexProperty, GetProperty, Runnable
{
	/**
	 * Formats e.g. 14:05 as 2:05PM.
	 */
	private static final DateTimeFormatter DEFAULT_TIME_FORMATTER = DateTimeFormatter.ofPattern("h:mma", Locale.US);
	/**
	 * Pairs a run time with the schedule time derived from it, so the due check and the weekday
	 * check use the same run time.
	 */
	private static final class Schedule
	{
		private final Date digestRunTime, scheduledTime;

		private Schedule(Date digestRunTime, Date scheduledTime)
		{
			this.digestRunTime = digestRunTime;
			this.scheduledTime = scheduledTime;
		}

		public final boolean shouldGenerateAndSendNow()
		{
			if (DigestUtil.isDigestTime(digestRunTime, scheduledTime)) return true;
			return false;
		}

		public final Date getScheduledTime()
		{
			return scheduledTime;
		}

		public final Date getDigestRunTime()
		{
			return digestRunTime;
		}
	}

	/**
	 * Non-static, so execute calls resumeDigestGeneration on the enclosing instance; the context
	 * it receives must be a Context_ or the cast throws ClassCastException.
	 */
	private final class ResumeDigestData implements RequestTask
	{
		public ResumeDigestData()
		{
			super();
		}

		@Override
		public final void execute(Context context)
		{
			resumeDigestGeneration((Context_) context);
		}

		@Override
		public final void onError(Exception e)
		{
			Debug.logError(e, "Unexpected error attempting to generate the digest " + DigestInfoBase.this);
		}

		@Override
		public final String getId()
		{
			return "digestgen";
		}
	}

	/**
	 * Returns null when no sender address is configured, so no custom From is set; a configured
	 * sender name is combined with the address by MailUtil.
	 */
	private static final String getCustomFromAddress(Context context, GetProperty digestSkinConfiguration)
	{
		String fromEmail = SimpleProperties.loadString(digestSkinConfiguration, "digest_sender_address");
		if (StringUtils.isBlank(fromEmail)) return null;

		return MailUtil.makeFriendlyNameAddress(fromEmail, SimpleProperties.loadString(digestSkinConfiguration, "digest_sender_name"));
	}

	public static final String PROP_TIME_HOURS = "hours";
	public static final String PROP_TIME_MINUTES = "minutes";
	public static final String PROP_FREQUENCY = "digestFreq";
	public static final String PROP_ENABLED = "enabled";

	/**
	 * volatile so values written by loadInstance on one thread are visible to threads that read
	 * them later.
	 */
	protected volatile DigestFrequency digestFreq = DigestFrequency.EVERYDAY;
	protected volatile boolean enabled;
	protected volatile LocalTime time = LocalTime.of(0, 0);
	/**
	 * When non-null, fixes the run time and bypasses the current digest cycle.
	 */
	protected final Date staticDigestRunTime;

	/**
	 * Leaves enabled false, frequency EVERYDAY and time midnight until loadInstance fills them.
	 */
	public DigestInfoBase()
	{
		// expected subclassing or that loadInstance will get called
		// soon after construction.
		staticDigestRunTime = null;
	}

	protected DigestInfoBase(Date staticDigestRunTime, int hour, int minute, DigestFrequency freq)
	{
		this.time = LocalTime.of(hour, minute);
		this.staticDigestRunTime = staticDigestRunTime;
		this.digestFreq = freq;
		// Unlike the no-argument constructor, a schedule built from explicit values starts
		// enabled.
		this.enabled = true;
	}

	@Override
	public boolean loadInstance(GetProperty namespace)
	{
		int hourOfDay = SimpleProperties.loadInt(namespace, PROP_TIME_HOURS, Integer.MIN_VALUE);
		// A missing hours value means no stored schedule, and the fields keep their previous
		// values.
		if (hourOfDay == Integer.MIN_VALUE) return false;

		int minuteOfHour = SimpleProperties.loadInt(namespace, PROP_TIME_MINUTES, 0);
		try
		{
			// Out-of-range values such as 25:00 make LocalTime.of throw, and loading fails with
			// the time unchanged.
			time = LocalTime.of(hourOfDay, minuteOfHour);
		}
		catch (DateTimeException e)
		{
			Debug.logWarning(Debug.digest, e, "Invalid local time value: " + hourOfDay + ":" + minuteOfHour);
			return false;
		}

		// Missing or unknown frequency codes fall back to EVERYDAY, since -1 matches no ordinal.
		digestFreq = DigestFrequency.fromCode(SimpleProperties.loadInt(namespace, PROP_FREQUENCY, -1), DigestFrequency.EVERYDAY);
		enabled = SimpleProperties.loadBoolean(namespace, PROP_ENABLED, true);
		return true;
	}

	@Override
	public void saveInstance(GetPutProperty namespace)
	{
		SimpleProperties.saveInt(namespace, PROP_TIME_HOURS, time.getHour());
		SimpleProperties.saveInt(namespace, PROP_TIME_MINUTES, time.getMinute());
		// Frequency is stored as its ordinal, the code loadInstance reads back through
		// DigestFrequency.fromCode.
		SimpleProperties.saveInt(namespace, PROP_FREQUENCY, digestFreq.ordinal());
		SimpleProperties.saveBoolean(namespace, PROP_ENABLED, enabled);
	}

	@Override
	public String getProperty(String property)
	{
		// A switch on a null String would throw NullPointerException, hence the early return.
		if (property == null) return null;

		switch (property)
		{
			case PROP_TIME_HOURS:
				return NativeTypeConversion.intToString(time.getHour());
			case PROP_TIME_MINUTES:
				return NativeTypeConversion.intToString(time.getMinute());
			case PROP_FREQUENCY:
				return NativeTypeConversion.intToString(digestFreq.ordinal());
			case PROP_ENABLED:
				return NativeTypeConversion.booleanToString(enabled);
			default:
				return null;
		}
	}

	@Override
	public String[] getPropertyNames()
	{
		return new String[] { PROP_TIME_HOURS, PROP_TIME_MINUTES, PROP_FREQUENCY, PROP_ENABLED };
	}

	@Override
	public final void run()
	{
		// The meter is exited in finally, so it closes even when generation throws.
		long meter = Stats.digest_sent.enter();
		try
		{
			Debug.digest.println("Generating and sending digest message ", this);
			generateAndSendDigest();
		}
		catch (RuntimeException e)
		{
			Debug.logError(e, "Failed to generate and send digest " + this);
		}
		finally
		{
			Stats.digest_sent.exit(meter);
		}
	}

	public final boolean shouldGenerateAndSend()
	{
		Debug.digest.println("DigestInfoBase.readyToFire: ", this);

		if (!enabled) Debug.digest.println(" Disabled.");

		Schedule schedule = getSchedule();

		if (!schedule.shouldGenerateAndSendNow())
		{
			Debug.digest.println(" Not time to send.");
			return false;
		}

		// The day is taken from the digest run time, not the current time.
		return digestFreq.matchesDay(DateFormats.getGregorianCalendar(schedule.getDigestRunTime()).get(Calendar.DAY_OF_WEEK));
	}

	public final int getFreq()
	{
		return digestFreq.ordinal();
	}

	public final String getTimeDisplay()
	{
		return time.format(DEFAULT_TIME_FORMATTER);
	}

	public abstract String getEmailAddress(Context context);

	/**
	 * Preference order is the fixed run time, then the digest processor's current cycle time, then
	 * the current time with a warning.
	 */
	protected final Date getDigestRunTime()
	{
		if (staticDigestRunTime != null) return staticDigestRunTime;

		Date currentCycleRunTime = Engine.tasks.getDigestProcessor().getCurrentCycleRunTime();
		if (currentCycleRunTime != null) return currentCycleRunTime;

		Debug.logWarning(Debug.digest, new IllegalStateException(), "No current digest cycle to use for digest run time");
		return new Date();
	}

	protected abstract void generateAndSendDigest();

	protected abstract void resumeDigestGeneration(Context_ ctx);

	protected abstract String getDigestScheduleTypeId();

	/**
	 * A blank address gives null; a non-blank name turns the result into a friendly-name address,
	 * otherwise the bare address is returned.
	 */
	protected String getReplyTo(Context context, GetProperty digestSkinConfiguration)
	{
		String replyToEmail = SimpleProperties.loadString(digestSkinConfiguration, "digest_replyto_address");
		if (StringUtils.isBlank(replyToEmail)) return null;

		String replyToName = SimpleProperties.loadString(digestSkinConfiguration, "digest_replyto_name");

		if (StringUtils.isNotBlank(replyToName)) return MailUtil.makeFriendlyNameAddress(replyToEmail, replyToName);

		return replyToEmail;
	}

	protected final GeneratedDigest getGeneratedDigest(Context_ ctx, EmailMessageFormat format) throws DigestGenerationFailedException
	{
		// The render meter is ended in finally, so a DigestGenerationFailedException still closes
		// it.
		long meter = Meter.digestRender.start();
		try
		{
			return DigestUtil.generateDigest(ctx, getDigestRunTime(), getEmailAddress(ctx), format);
		}
		finally
		{
			Meter.digestRender.end(meter);
		}
	}

	protected final void forkAsUserForDigestGeneration(User_ user)
	{
		ResumeDigestData task = new ResumeDigestData();

		Debug.digest.println("Forking as user ", user, " to generate and send a digest.");

		// Runs the task in this thread as the given user, tagging the request with an initiator
		// made of digest- followed by the schedule type id.
		RequestTaskService.runInCurrentThreadAsUser(task, user, TractionUrlGenerator.getReadWriteFormAction(), Collections.singletonMap("initiator", "digest-" + getDigestScheduleTypeId()));

		Debug.digest.println("Forked digest generation for ", user, " complete");
	}

	/**
	 * Returns true only when sendDigestMessageImpl completes; send and mail configuration failures
	 * are logged and give false, and the send meter is ended in each case.
	 */
	protected final boolean sendDigestMessage(Context_ ctx, GetProperty digestSkinConfiguration, GeneratedDigest digest)
	{
		long meter = Meter.digestSend.start();
		try
		{
			sendDigestMessageImpl(ctx, digestSkinConfiguration, digest);
			return true;
		}
		catch (DigestSendFailedException | MailConfigurationException e)
		{
			Debug.logError(e, "Digest could not be sent to " + ctx.getUser());
			return false;
		}
		finally
		{
			Meter.digestSend.end(meter);
		}
	}

	private final Schedule getSchedule()
	{
		Date digestRunTime = getDigestRunTime();
		// The scheduled time comes from DigestUtil.getNextEligibleScheduleTime applied to the run
		// time and the configured time of day.
		return new Schedule(digestRunTime, DigestUtil.getNextEligibleScheduleTime(digestRunTime, time));
	}

	private final void sendDigestMessageImpl(Context_ ctx, GetProperty digestSkinConfiguration, GeneratedDigest digest) throws DigestSendFailedException
	{
		String emailAddress = getEmailAddress(ctx);
		// Checked before any message is created, so a missing address fails without building one.
		if (StringUtils.isBlank(emailAddress))
		{
			throw new DigestSendFailedException("A digest was generated for " + ctx.getUser() + ", but there was no email address specified/available to send it to.");
		}

		Debug.log.println("Digest ready to send to " + ctx.getUser() + " (" + emailAddress + ")");
		SmtpMessage message = ctx.getSdkFactory().createAutomaticallyGeneratedSmtpMessage(ctx);

		String customFrom = getCustomFromAddress(ctx, digestSkinConfiguration);
		if (StringUtils.isNotBlank(customFrom))
		{
			// A rejected From or Reply-To address only logs a warning, and the message is still
			// sent without that header.
			try
			{
				message.setFrom(customFrom);
			}
			catch (AddressException e)
			{
				Debug.logWarning(Debug.digest, e, "Unable to use custom From: address '" + customFrom + "' for this digest message");
			}
		}

		String replyTo = getReplyTo(ctx, digestSkinConfiguration);
		if (StringUtils.isNotBlank(replyTo))
		{
			try
			{
				message.setReplyTo(replyTo);
			}
			catch (AddressException e)
			{
				Debug.logWarning(Debug.digest, e, "Unable to use Reply-To: address '" + replyTo + "' for this digest message");
			}
		}

		try
		{
			// Unlike the optional headers, an invalid recipient aborts the send.
			message.addRecipient(emailAddress, Message.SupportedRecipientType.TO);
		}
		catch (AddressException e)
		{
			throw new DigestSendFailedException("Invalid email address for the user " + ctx.getUser() + " '" + emailAddress + "'", e);
		}

		// The subject uses the same run time as the digest content.
		message.setSubject(DigestUtil.getMessageSubject(ctx.userDataInterpreter(), getDigestRunTime()));
		if (digest.hasTextVersion()) message.setBodyText(digest.getBodyTextResponse());
		if (digest.hasHtmlVersion()) message.setBodyHtml(digest.getBodyHtmlResponse());

		int inlineAttachCount = 0;
		for (FileInfo file : digest.getRelatedAttachments())
		{
			// Related attachments are added with true (inline) and the others with false; the
			// counts only feed the debug log.
			message.addAttachment(file, true);
			inlineAttachCount++;
		}

		int otherAttachCount = 0;
		for (FileInfo file : digest.getOtherAttachments())
		{
			message.addAttachment(file, false);
			otherAttachCount++;
		}

		Debug.digest.println("Attached ", otherAttachCount, " files for attachments and ", inlineAttachCount, " for embedded (inline) attachments to digest message.");
		Debug.digest.println("Starting to send digest email message to ", ctx.getUser(), " (", emailAddress, ")");

		try
		{
			message.send();
		}
		catch (MessagingException | RuntimeException e)
		{
			throw new DigestSendFailedException(e);
		}
		Debug.log.println("Digest successfully sent to " + ctx.getUser() + " (" + emailAddress + ")");
	}
}
