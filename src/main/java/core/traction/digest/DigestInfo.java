package core.traction.digest;

import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.mail.EmailMessageFormat;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.data.UserDataInterpreter;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import tsi.sdk.Context_;
import tsi.sdk.admin.AdminRecord_;

/**
 * A DigestInfo object. This class is abstract, its subclasses provide most
 * of the logic and implementation of this class.
 * 
 */
public abstract class DigestInfo extends DigestInfoBase {

	/**
	 * Save the time of the last digest sent to the user
	 * 
	 * @param ctx
	 *            The context
	 * @param userInt
	 *            The UserInterpreter
	 * @param lastDigest
	 *            The time that the last digest was sent
	 * @throws SettingsChangeException
	 */
	@SuppressWarnings("unchecked")
	protected static final void setLastDigest(
			Context_ ctx, UserDataInterpreter userInt, Date lastDigest) throws SettingsChangeException {
		// Writes the time through the user's read-write property store and commits it at once. A
		// commit result of 1 is treated as failure; other values are accepted.
		PropStore prop = userInt.getPropStoreForReadWrite(ctx.getUserContext());
		SimpleProperties.saveDate(prop, "lastdigest", lastDigest);
		int result = prop.commitChanges(new AdminRecord_());

		if (result == 1) {
			throw new SettingsChangeException("There was an unexpected error setting the time of the last digest.");
		}
	}

	/**
	 * Create an instance of DigestInfo
	 */
	public DigestInfo() {
		super();
	}

	/**
	 * Create a new DigestInfo
	 * 
	 * @param digestRunTime
	 *            The time for the digest to run.
	 * @param hourOfDay
	 *            The hour of day (24 hour clock)
	 * @param minuteOfHour
	 *            The minute of the hour
	 * @param digestFreq
	 *            The frequency of the digest
	 */
	protected DigestInfo(final Date digestRunTime, final int hourOfDay, final int minuteOfHour,
			final DigestFrequency digestFreq) {
		super(digestRunTime, hourOfDay, minuteOfHour, digestFreq);

	}

	// implementation methods

	/**
	 * Get a String represent this object
	 */
	@Override
	public final String toString() {

		// Joins the time display, the frequency display name and the subclass's extra text with
		// single spaces. For example, parts "08:00", "Daily" and "x" give "08:00 Daily x".
		final List<String> parts = Arrays.asList(getTimeDisplay(), digestFreq.getDisplayName(), getExtraString());
		final String ret = StringUtil.join(parts, ' ');
		return ret;
	}

	/**
	 * Get extra information required to be included in the String represent this
	 * DigestInfo
	 * 
	 * @return Extra information to be included in this DigestInfo
	 */
	protected abstract String getExtraString();

	/**
	 * Resume generation of this DigestInfo, this method must:
	 * <ol>
	 * <li>Actually generate the digest</li>
	 * <li>Update the last time of execution</li>
	 * </ol>
	 * 
	 * @param ctx
	 *            The context
	 */
	@Override
	protected final void resumeDigestGeneration(Context_ ctx) {
		UserDataInterpreter userInt = ctx.userDataInterpreter();
		try {
			// The generated digest is closed on every path, including when sending throws.
			try (final GeneratedDigest digest = getGeneratedDigest(ctx, getFormat(userInt))) {
				// An empty digest still advances the last-digest time, so the same empty window is
				// not checked again.
				if (digest.isEmpty()) {
					Debug.log.println("Digest will not be sent - No entries to send [" + ctx.getUser().getName() + "]");
					updateLastDigestTime(ctx, userInt);
				} else {
					// The returned subject is not used here.
					DigestUtil.getMessageSubject(userInt, getDigestRunTime());
					final GetProperty skinConf = DigestUtil.getDigestSkinConfiguration(ctx, userInt);
					// The last-digest time moves only when sending reports success. After a failed
					// send the next run covers the same period again.
					if (sendDigestMessage(ctx, skinConf, digest)) {
						updateLastDigestTime(ctx, userInt);
					}
				}
			}
		} catch (DigestGenerationFailedException e) {
			Debug.logInfo(Debug.digest, e, "Digest generation failed");
		}
	}

	protected abstract EmailMessageFormat getFormat(UserDataInterpreter user);

	/**
	 * Update the last digest time
	 * 
	 * @param ctx
	 *            The context
	 * @param userInt
	 *            The user interpreter
	 */
	@SuppressWarnings({ "unchecked" })
	private final void updateLastDigestTime(
			Context_ ctx, UserDataInterpreter userInt) {
		// Next save the time this digest was run
		try {
			// Saves the scheduled run time rather than the current clock time, so a late run does
			// not shift the window.
			setLastDigest(ctx, userInt, getDigestRunTime());
		} catch (SettingsChangeException e) {
			Debug.logWarning(Debug.digest, e,
					"Unexpected problem updating the last digest time for " + ctx.getUser());
		}
	}
}
