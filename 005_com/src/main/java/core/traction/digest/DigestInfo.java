/*
 * Adds the step that runs as the recipient user: generate the digest, send it, and record the run
 * time as the user's last digest. Subclasses supply the email format and an extra label that
 * toString appends after the time and frequency.
 */
package core.traction.digest;

import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.mail.EmailMessageFormat;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.data.UserDataInterpreter;

import java.util.Arrays;
import java.util.Date;

import tsi.sdk.Context_;
import tsi.sdk.admin.AdminRecord_;

public abstract class DigestInfo extends DigestInfoBase
{
	protected static final void setLastDigest(Context_ ctx, UserDataInterpreter user, Date lastDigest) throws SettingsChangeException
	{
		PropStore userProps = user.getPropStoreForReadWrite(ctx.getUserContext());
		SimpleProperties.saveDate(userProps, "lastdigest", lastDigest);
		// A commit result of 1 is treated as failure and raised as SettingsChangeException.
		int ret = userProps.commitChanges(new AdminRecord_());
		if (ret == 1) throw new SettingsChangeException("There was an unexpected error setting the time of the last digest.");
	}

	public DigestInfo()
	{
		super();
	}

	protected DigestInfo(Date digestRunTime, int hourOfDay, int minuteOfHour, DigestFrequency digestFreq)
	{
		super(digestRunTime, hourOfDay, minuteOfHour, digestFreq);
	}

	@Override
	public final String toString()
	{
		return StringUtil.join(Arrays.asList(getTimeDisplay(), digestFreq.getDisplayName(), getExtraString()), ' ');
	}

	protected abstract String getExtraString();

	@Override
	protected final void resumeDigestGeneration(Context_ ctx)
	{
		UserDataInterpreter user = ctx.userDataInterpreter();
		// try-with-resources closes the generated digest on every exit path, including the early
		// return.
		try (GeneratedDigest generatedDigest = getGeneratedDigest(ctx, getFormat(user)))
		{
			if (generatedDigest.isEmpty())
			{
				Debug.log.println("Digest will not be sent - No entries to send [" + ctx.getUser().getName() + "]");
				// An empty digest still advances the last digest time, while a failed send leaves
				// it unchanged.
				updateLastDigestTime(ctx, user);
				return;
			}
			DigestUtil.getMessageSubject(user, getDigestRunTime());
			if (sendDigestMessage(ctx, DigestUtil.getDigestSkinConfiguration(user), generatedDigest))
			{
				updateLastDigestTime(ctx, user);
			}
		}
		catch (DigestGenerationFailedException e)
		{
			// Generation failure is only logged, and the last digest time is not updated.
			Debug.logInfo(Debug.digest, e, "Digest generation failed");
		}
	}

	protected abstract EmailMessageFormat getFormat(UserDataInterpreter user);

	private final void updateLastDigestTime(Context_ ctx, UserDataInterpreter user)
	{
		try
		{
			setLastDigest(ctx, user, getDigestRunTime());
		}
		catch (SettingsChangeException e)
		{
			// The failure is only logged, so the caller still treats the digest as handled.
			Debug.logWarning(Debug.digest, e, "Unexpected problem updating the last digest time for " + ctx.getUser());
		}
	}
}
