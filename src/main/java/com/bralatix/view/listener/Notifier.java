package com.bralatix.view.listener;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.UserPreferences;
import com.bralatix.sdk.event.EventContext;
import com.bralatix.sdk.event.EventTransport;
import com.bralatix.sdk.event.NotificationProfile;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.util.OperationDurationChecker;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * This {@link TractionView} implementation handles the notifications that it
 * may receive for each event in a user's subscription set.
 * 
 * <p/>
 * Each subscription names a {@link com.bralatix.sdk.event.NotificationProfile}
 * of the user, and the
 * {@link com.bralatix.sdk.event.NotificationProfile#getTransport() profile transport}
 * is used to carry the notification to the subscribed user, unless the
 * transport is unavailable or the notification has already been sent.
 */
public class Notifier extends TractionView {
	/**
	 * This is a helper method for backward compatability. If the profile name
	 * is one of the names of the default "Preferred Email" profile, then this
	 * normalizes it into "preferred-email".
	 * 
	 * @param profileName
	 *            This should be the name of the notification profile.
	 */
	public static final String getNormalizedProfileName(final String profileName) {
		// Both the fixed English name and the localized default-profile name map to
		// "preferred-email", so subscriptions stored under either name resolve to the same
		// profile. Any other name, including null, is returned unchanged.
		if (("Preferred Email".equals(profileName))
				|| (i18n.core(
						"setting_user_notifier_default_profile_default_value")
						.equals(profileName))) {
			// This is the historical name of the default notification profile
			// that we need to be backward compatible with for older
			// subscriptions.
			return "preferred-email";
		} else {
			return profileName;
		}
	}

	/**
	 * Entry events report their source id and file events their file path. Every other source type
	 * shows "(?)" in log lines.
	 */
	private static final String getSourceString(final EventContext eventContext) {
		final String sourceString;

		switch (eventContext.getSourceType()) {
		case ENTRY:
			sourceString = eventContext.getSource().toString();
			break;
		case FILE:
			sourceString = eventContext.getFileSource();
			break;
		default:
			sourceString = "(?)";
			break;
		}

		return sourceString;
	}

	public static final void logSkippedNotification(final Context context,
			final String reason) {
		final EventContext eventContext = context.getRequest()
				.getEventContext();

		Debug.event.println("[",
				context.getViewAssembly().getConfiguration().getName(),
				"] Not sending notification to ", context.getUser(), " for ",
				eventContext.getEvent(), " event (",
				getSourceString(eventContext), "): ", reason);
	}

	/**
	 * Shared thresholds of 30, 10 and 5 seconds, passed to Debug.checkPerformanceIssue each time a
	 * transport finishes a send.
	 */
	public static final OperationDurationChecker DEFAULT_DURATION_CHECKER = OperationDurationChecker
			.getInstance(Duration.ofSeconds(30), Duration.ofSeconds(10),
					Duration.ofSeconds(5));

	/**
	 * Logs the innermost cause, falling back to the exception itself when it has no cause, so the
	 * underlying failure shows rather than its wrappers.
	 */
	public static final void logFailedNotification(final Context context,
			final Exception ex) {
		Throwable rootCause = ExceptionUtils.getRootCause(ex);
		if (rootCause == null)
			rootCause = ex;

		final EventContext eventContext = context.getRequest()
				.getEventContext();

		Debug.logError(rootCause,
				"[" + context.getViewAssembly().getConfiguration().getName()
						+ "] Not sending notification to " + context.getUser()
						+ " for " + eventContext.getEvent() + " event ("
						+ getSourceString(eventContext) + "): ");
	}

	/**
	 * Applies only to "email" events. Entries of type 5 are skipped there and the skip is logged.
	 */
	public static final boolean skipEmailRecordNoContent(
			final Context context, final Entry entry) {
		final EventContext eventContext = context.getRequest()
				.getEventContext();
		final String event = eventContext.getEvent();
		if (!"email".equals(event)) {
			return false;
		}

		if (entry.getEntryType() == Entry.Type.EMAIL_RECORD) {
			Notifier.logSkippedNotification(context,
					"the entry is an email record with no content.");
			return true;
		}

		return false;
	}

	/**
	 * Checked journal failures are rethrown unchecked. generate's catch-all then logs them and
	 * abandons all notifications for this request.
	 */
	public static final Entry getEntry(final Context context) {
		try {
			return context.getJournal().getEntry(
					context.getRequest().getEventContext().getSource(),
					context.getDefaultJournalRequest());
		} catch (AuthenticationException | JournalException xcp) {
			throw new TractionRuntimeException(xcp);
		}
	}

	/**
	 * Applies only to "reclassify" events. The notification is skipped when the entry applied no
	 * reclassifications of kind 2.
	 */
	public static final boolean skipReclassifyRecordNoVisibleLabels(
			final Context context, final Entry entry) {
		final EventContext eventContext = context.getRequest()
				.getEventContext();
		final String event = eventContext.getEvent();
		if (!"reclassify".equals(event)) {
			return false;
		}

		if (entry.getReferences().getReclassifications(Reference.DIRECTION_OUTGOING).isEmpty()) {
			Notifier.logSkippedNotification(context,
					"no labels were applied by this entry that are visible to the user.");
			return true;
		}

		return false;
	}

	/**
	 * @see TractionView#TractionView(ViewAssembly)
	 */
	public Notifier(ViewAssembly assembly) {
		super(assembly);
	}

	/**
	 * Method generate.
	 * 
	 * @throws IOException
	 * @see com.bralatix.sdk.view.TractionView#generate()
	 */
	@Override
	public void generate() throws IOException {
		// A missing event context raises MessageException. This happens before the try block, so
		// it propagates out of generate.
		final EventContext eventContext = context.getRequest()
				.getEventContext();
		if (eventContext == null) {
			throw new MessageException();
		}

		final String event = eventContext.getEvent();
		// "init" only sets up the notification tables and sends nothing.
		if ("init".equals(event)) {
			initTablesIfNotPresent();
			return;
		}

		// Any exception escaping the subscription loop is logged and swallowed, so generate
		// completes normally.
		try {
			notifyForEachSubscription();
		} catch (final Exception e) {
			Debug.logError(
					e,
					"There was an unexpected exception while attempting to send"
							+ " one or more notifications to " + context.getUser()
							+ " for " + eventContext);
		}
	}

	/**
	 * Call the SDL function that handles the init event and initializes the
	 * data tables used for notifications.
	 * 
	 * @throws IOException
	 *             If an I/O exception occurs while evaluating the SDL function.
	 */
	protected void initTablesIfNotPresent() throws IOException {
		final SdlEvaluator eval = context.getSdlFactory().createSdlEvaluator(
				context, "com.bralatix.sdl.watchlist.schema#handle-init-event");
		eval.evalIgoringOutput();
	}

	protected void notifyForEachSubscription() {
		// The entry is looked up and checked against the skip rules only when the event has a
		// source. Source-less events go straight to the subscriptions.
		if (context.getRequest().getEventContext().getSource() != null) {
			// Some events are not related to a specific entry, and so an entry
			// does not always exist.
			final Entry entry = getEntry(context);
			if ((skipEmailRecordNoContent(context, entry))
					|| (skipReclassifyRecordNoVisibleLabels(context, entry))) {
				return;
			}
		}

		final EventContext eventContext = context.getRequest()
				.getEventContext();

		final UserPreferences prefs = context.getUser().getUserPreferences(
				context);

		// The event data is keyed by the user id as a string. Each user's value maps subscription
		// ids to maps that carry a "profile" name.
		final Map<? super String, Object> data = eventContext.getData();
		if (data == null) {
			throw new IllegalArgumentException(
					"Unable to retrieve \"data\" from EventContext state.");
		}

		@SuppressWarnings("unchecked")
		final Map<? super String, Object> userIdData = (Map<? super String, Object>) data
				.get(String.valueOf(context.getUser().getId()));
		// A subscribed user with no data gets a logged warning and no notifications, but no
		// exception.
		if (userIdData == null) {
			Debug.logWarning(
					Debug.event,
					new IllegalStateException("No event context state data for user " + context.getUser()),
					"User data should not be missing if a user was subscribed to receive a notification for this event ("
							+ eventContext + ")");
			return;
		}

		Debug.event.println(
				"Notifier sending notifications for user ",
				context.getUser()
						.getId(), " ->",
				userIdData);

		// Each subscription is handled on its own. A malformed, unknown, unavailable, already-sent
		// or failing entry is logged and skipped, and the loop moves on to the rest.
		for (final Map.Entry<? super String, Object> subscriptionId2Obj : userIdData
				.entrySet()) {
			final Object obj = subscriptionId2Obj.getValue();
			if (obj instanceof Map<?, ?>) {
				final Map<?, ?> profileData = (Map<?, ?>) obj;
				final Object nameObj = profileData.get("profile");
				if (nameObj == null) {
					Debug.event.println(
							"No 'profile' data found in the subscription map (",
							obj, ")");
					continue;
				}

				// We do this for backward compatability with older subscriptions
				// in which the built-in profile was named in a different way.
				final String profileName = getNormalizedProfileName(nameObj
						.toString());
				final NotificationProfile profile = prefs
						.getNotificationProfile(profileName);
				if (profile == null) {
					Debug.event.println("There is no such profile '",
							profileName, "' defined for the user ",
							context.getUser());
					continue;
				}

				final EventTransport tx = profile.getTransport();

				if (!tx.isAvailable(context, profile)) {
					Debug.event.println(
							"Skipping the transport ", tx,
							" to this user of an ", eventContext.getEvent(),
							" event because the transport reports that it is not available.");
					continue;
				}

				if (tx.hasAlreadyBeenSent(context, profile)) {
					Debug.event
							.println(
									"Skipping the profile '",
									profileName,
									"' refers to a notification that has already been sent to this user.");
					continue;
				}

				// recordSent runs only after send returns without throwing, so a failed send is
				// not marked as sent. The timer resource closes before recordSent, so the measured
				// time covers only the send.
				try {
					try (Resource runningTimer = startSendTimer(tx)) {
						tx.send(context, profile);
					}

					tx.recordSent(context, profile);
				} catch (final Exception ex) {
					logFailedNotification(context, ex);
					continue;
				}
			} else {
				Debug.event.println(
						"Invalid subscription data found in the subscription ID to object map (",
						obj, ").");
			}
		}
	}

	/**
	 * This view doesn't specify what volume to use by default, so assume it's
	 * 0.
	 * 
	 * @see TractionView#getVolumeIndex()
	 */
	@Override
	public int getVolumeIndex() {
		return 0;
	}
	
	/**
	 * When the timer stops, the callback passes the elapsed send time to checkSendDuration.
	 */
	private final Resource startSendTimer(final EventTransport tx) {
		return tx.getMeter().getTimer()
				.start(sendDuration -> checkSendDuration(tx, sendDuration));
	}

	private final void checkSendDuration(final EventTransport tx,
			final Duration sendDuration) {
		Debug.checkPerformanceIssue(Debug.event, null,
				DEFAULT_DURATION_CHECKER, sendDuration, () -> tx + " via "
						+ Notifier.this);
	}
}
