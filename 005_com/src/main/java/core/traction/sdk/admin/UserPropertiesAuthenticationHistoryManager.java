/*
 * Keeps each user's authentication history in that user's property store. The store holds a
 * current and a previous successful attempt and a current and a previous failed attempt, each a
 * date and remote address in its own namespace, plus a current and a previous failure count. The
 * public record and clear methods wrap their work in a callback, which lockedWrite runs on the
 * user's read-write PropStore while holding a lock striped by user. Each callback stages its edits
 * and then commits them once with an admin record. Reads go through
 * UserPropertiesAuthenticationHistory over the user's properties without defaults and take no
 * lock.
 */
package core.traction.sdk.admin;

import com.google.common.util.concurrent.Striped;
import com.bralatix.sdk.admin.AuthenticationAttempt;
import com.bralatix.sdk.admin.AuthenticationHistory;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.props.SimpleProperties;

import core.traction.event.FailedAuthenticationAttemptEvent;
import core.traction.journal.atom.User_;
import core.traction.sdk.OtherUserContext;

import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.function.Consumer;

import tsi.admin.ServerAdmin;
import tsi.sdk.SdkFactory_;

/**
 * Manages user authentication attempts by storing the data in the user's properties. Writes are
 * serialized per user using a striped lock.
 */
public final class UserPropertiesAuthenticationHistoryManager extends AbstractAuthenticationHistoryManager implements AuthenticationHistoryManager {
	/**
	 * The LAST_* namespaces hold previous values; on a successful attempt they receive whatever
	 * the matching CURRENT_* namespaces held.
	 */
	private static final String PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_LAST_SUCCESSFUL = "authentication_attempt_last_successful";
	private static final String PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_LAST_FAILED = "authentication_attempt_last_failure";
	private static final String PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_LAST_FAILURE_COUNT = "authentication_attempt_last_failure_count";

	/**
	 * Keys inside each attempt namespace; loadAttempt builds an attempt only when both are
	 * present.
	 */
	private static final String PROP_NAME_DATE = "date";
	private static final String PROP_NAME_REMOTE_ADDRESS = "addr";

	private static final String PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_CURRENT_SUCCESSFUL = "authentication_attempt_current_successful";
	private static final String PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_CURRENT_FAILED = "authentication_attempt_current_failure";
	private static final String PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_CURRENT_FAILURE_COUNT = "authentication_attempt_current_failure_count";

	/**
	 * Read view over one user's properties; every getter builds a new result and returns null
	 * where loadAttempt finds no complete attempt.
	 */
	private static final class UserPropertiesAuthenticationHistory implements AuthenticationHistory {
		private final GetProperty userProps;

		private UserPropertiesAuthenticationHistory(GetProperty userPropsNoDefaults) {
			super();
			this.userProps = userPropsNoDefaults;
		}

		private final GetProperty userPropsNamespace(String propNamespace) {
			return userProps.getNamespace(propNamespace);
		}

		private final AuthenticationAttempt getAuthenticationAttempt(String propNamespace) {
			return loadAttempt(userPropsNamespace(propNamespace));
		}

		@Override
		public final AuthenticationAttempt getMostRecentSuccessfulAttempt() {
			return getAuthenticationAttempt(PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_CURRENT_SUCCESSFUL);
		}

		@Override
		public final AuthenticationAttempt getMostRecentFailedAttempt() {
			return getAuthenticationAttempt(PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_CURRENT_FAILED);
		}

		@Override
		public final int getFailedAttemptsSinceMostRecentSuccessfulAttempt() {
			// Failures since the most recent success; reads as 0 when never stored or cleared to
			// null.
			return SimpleProperties.loadInt(userProps, PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_CURRENT_FAILURE_COUNT, 0);
		}

		@Override
		public final AuthenticationAttempt getPreviousSuccessfulAttempt() {
			return getAuthenticationAttempt(PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_LAST_SUCCESSFUL);
		}

		@Override
		public final AuthenticationAttempt getPreviousFailedAttempt() {
			return getAuthenticationAttempt(PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_LAST_FAILED);
		}

		@Override
		public final int getFailedAttemptsBetweenSuccessfulAttempts() {
			// Holds the current count as it stood when the most recent success was recorded, so it
			// counts failures between the previous and the most recent success.
			return SimpleProperties.loadInt(userProps, PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_LAST_FAILURE_COUNT, 0);
		}
	}

	/**
	 * The striped locks are instance state, so writes are serialized per user only when they go
	 * through this one instance.
	 */
	private static final UserPropertiesAuthenticationHistoryManager instance = new UserPropertiesAuthenticationHistoryManager();
	public static final UserPropertiesAuthenticationHistoryManager getInstance() { return instance; }

	private static final SimpleAuthenticationAttempt createAttempt(String remoteAddress) {
		return new SimpleAuthenticationAttempt(new Date(), remoteAddress);
	}

	private static final void commit(PropStore changes) {
		changes.commitChanges(SdkFactory_.getUniversalInstance().createAdminRecord());
	}

	/**
	 * Returns null unless both keys hold values; a namespace written by saveAttempt with a null
	 * attempt therefore loads as null.
	 */
	private static final AuthenticationAttempt loadAttempt(GetProperty namespace) {
		final Date date = SimpleProperties.loadDate(namespace, PROP_NAME_DATE, null);
		if (date == null) {
			return null;
		}

		final String remoteAddress = SimpleProperties.loadString(namespace, PROP_NAME_REMOTE_ADDRESS, null);
		if (remoteAddress == null) {
			return null;
		}

		return new SimpleAuthenticationAttempt(date, remoteAddress);
	}

	/**
	 * A null attempt writes null to both keys, which empties the namespace as loadAttempt sees it.
	 */
	private static final void saveAttempt(PutProperty namespace, AuthenticationAttempt attempt) {
		if (attempt == null) {
			saveAttempt(namespace, (Date)null, (String)null);
		} else {
			saveAttempt(namespace, attempt.getDate(), attempt.getRemoteAddress());
		}
	}

	private static final void saveAttempt(PutProperty namespace, Date date, String remoteAddress) {
		SimpleProperties.saveDate(namespace, PROP_NAME_DATE, date);
		SimpleProperties.saveString(namespace, PROP_NAME_REMOTE_ADDRESS, remoteAddress);
	}

	/**
	 * The three steps stage edits and commit once. Example: current success S1, current failure
	 * F3, count 3, new success S2. Result: previous success S1, current S2, previous failure F3,
	 * no current failure, previous count 3, current count cleared.
	 */
	private static final void recordSuccessfulAttempt(PropStore changes, AuthenticationAttempt successfulAttempt) {
		moveMostRecentSuccessToPreviousAndSetMostRecentSuccess(changes, successfulAttempt);
		moveMostRecentFailureToPreviousAndSetMostRecentFailure(changes, null);
		moveMostRecentFailureCountToPreviousAndZeroOutMostRecentFailureCount(changes);

		commit(changes);
	}

	/**
	 * Returns the incremented count so the caller can report it in the event.
	 */
	private static final int recordFailedAttempt(PropStore changes, AuthenticationAttempt failedAttempt) {
		final int newFailureCount = setMostRecentFailureAndIncrementMostRecentFailureCount(changes, failedAttempt);

		commit(changes);

		return newFailureCount;
	}

	/**
	 * Writes null to all six entries and commits, after which every getter returns null or 0.
	 */
	private static final void clearAll(PropStore changes) {
		final PutProperty changesPut = changes.toWriteOnly();

		saveAttempt(changesPut.getNamespace(PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_LAST_SUCCESSFUL), (AuthenticationAttempt)null);
		saveAttempt(changesPut.getNamespace(PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_LAST_FAILED), (AuthenticationAttempt)null);
		saveAttempt(changesPut.getNamespace(PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_CURRENT_FAILED), (AuthenticationAttempt)null);
		saveAttempt(changesPut.getNamespace(PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_CURRENT_SUCCESSFUL), (AuthenticationAttempt)null);
		SimpleProperties.saveString(changesPut, PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_LAST_FAILURE_COUNT, null);
		SimpleProperties.saveString(changesPut, PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_CURRENT_FAILURE_COUNT, null);

		commit(changes);
	}

	private static final void moveMostRecentSuccessToPreviousAndSetMostRecentSuccess(PropStore changes, AuthenticationAttempt newMostRecentAttempt) {
		moveMostRecentToPreviousAndSetMostRecent(changes, newMostRecentAttempt,
				PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_CURRENT_SUCCESSFUL, PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_LAST_SUCCESSFUL);
	}

	private static final void moveMostRecentFailureToPreviousAndSetMostRecentFailure(
			PropStore changes, AuthenticationAttempt newMostRecentAttempt) {
		moveMostRecentToPreviousAndSetMostRecent(changes, newMostRecentAttempt,
				PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_CURRENT_FAILED, PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_LAST_FAILED);
	}

	/**
	 * The old current value is loaded and copied to previous before the new one is saved; swapping
	 * the saves would copy the new attempt into previous.
	 */
	private static final void moveMostRecentToPreviousAndSetMostRecent(
			PropStore changes, AuthenticationAttempt newMostRecentAttempt, String mostRecentNs, String previousNs) {
		final PropStore mostRecentProps = changes.getNamespace(mostRecentNs);
		final PropStore previousProps = changes.getNamespace(previousNs);

		final AuthenticationAttempt oldMostRecentAttempt = loadAttempt(mostRecentProps);
		saveAttempt(previousProps, oldMostRecentAttempt);

		saveAttempt(mostRecentProps, newMostRecentAttempt);
	}

	/**
	 * The previous-failure namespace is left alone here; it changes only when a success is
	 * recorded. The count defaults to 0, so the first failure after a success or a clear yields 1.
	 */
	private static final int setMostRecentFailureAndIncrementMostRecentFailureCount(PropStore changes, AuthenticationAttempt failedAttempt) {
		final PutProperty mostRecentFailureProps = changes.toWriteOnly().getNamespace(PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_CURRENT_FAILED);
		saveAttempt(mostRecentFailureProps, failedAttempt);

		final int currentFailureCount = SimpleProperties.loadInt(changes, PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_CURRENT_FAILURE_COUNT, 0);
		final int newFailureCount = currentFailureCount + 1;

		SimpleProperties.saveInt(changes, PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_CURRENT_FAILURE_COUNT, newFailureCount);

		return newFailureCount;
	}

	/**
	 * The current count is cleared with null rather than 0; the default in loadInt makes both read
	 * as 0.
	 */
	private static final void moveMostRecentFailureCountToPreviousAndZeroOutMostRecentFailureCount(PropStore changes) {
		final int oldCurrentFailureCount = SimpleProperties.loadInt(changes, PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_CURRENT_FAILURE_COUNT, 0);

		SimpleProperties.saveInt(changes, PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_LAST_FAILURE_COUNT, oldCurrentFailureCount);

		SimpleProperties.saveString(changes, PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_CURRENT_FAILURE_COUNT, null);
	}

	/**
	 * Callbacks for lockedWrite; each one stages edits on the given PropStore and commits them.
	 */
	private abstract static class AttemptRecorder implements Consumer<PropStore> {
		protected final AuthenticationAttempt attempt;

		protected AttemptRecorder(AuthenticationAttempt attempt) {
			super();
			this.attempt = attempt;
		}
	}

	private static final class SuccessfulAttemptRecorder extends AttemptRecorder {
		protected SuccessfulAttemptRecorder(AuthenticationAttempt attempt) {
			super(attempt);
		}

		@Override
		public final void accept(PropStore changes) {
			recordSuccessfulAttempt(changes, this.attempt);
		}
	}

	private static final class FailedAttemptRecorder extends AttemptRecorder {
		/**
		 * Set inside accept. It stays Integer.MIN_VALUE when lockedWrite returns without running
		 * the callback because no PropStore was available.
		 */
		private volatile int updatedAttemptCount = Integer.MIN_VALUE;

		private FailedAttemptRecorder(AuthenticationAttempt attempt) {
			super(attempt);
		}

		@Override
		public final void accept(PropStore changes) {
			updatedAttemptCount = recordFailedAttempt(changes, this.attempt);
		}
	}

	/**
	 * Sixteen weakly referenced lock stripes chosen by the user key's hash. One user always maps
	 * to the same lock, and users that hash to the same stripe share it.
	 */
	private final Striped<Lock> locks = Striped.lazyWeakLock(16);

	@Override
	public final AuthenticationHistory getHistory(User_ forUser) {
		// Builds a new view on each call; no lock is taken.
		return new UserPropertiesAuthenticationHistory(forUser.getUserDataInterpreter().getPropertiesNoDefaults());
	}

	@Override
	public final void recordSuccessfulAttempt(User_ user, String remoteAddress) {
		// skipForUser comes from the superclass; a skipped user gets no record and no event.
		if (skipForUser(user)) {
			return;
		}

		lockedWrite(user, new SuccessfulAttemptRecorder(createAttempt(remoteAddress)));
	}

	@Override
	public final void recordFailedAttempt(User_ user, String remoteAddress) {
		if (skipForUser(user)) {
			return;
		}

		final AuthenticationAttempt attempt = createAttempt(remoteAddress);
		final FailedAttemptRecorder recorder = new FailedAttemptRecorder(attempt);

		lockedWrite(user, recorder);

		// Posted after the lock is released, carrying the count from recordFailedAttempt or
		// Integer.MIN_VALUE if nothing was written.
		ServerAdmin.events.post(new FailedAuthenticationAttemptEvent(user, attempt, recorder.updatedAttemptCount));
	}

	@Override
	public final void clearHistory(User_ user) {
		// Only null is checked here; skipForUser is not applied to clearing.
		if (user == null) {
			return;
		}

		lockedWrite(user, UserPropertiesAuthenticationHistoryManager::clearAll);
	}

	private final void lockedWrite(User_ user, Consumer<PropStore> callback) {
		// The store is fetched before locking; when it is null the write is dropped without error.
		final PropStore changes
				= user.getUserDataInterpreter().getPropStoreForReadWrite(OtherUserContext.forUser(user));

		if (changes == null) {
			return;
		}

		// Holding the lock across load, increment and save keeps two failures for the same user
		// from reading the same old count.
		final Lock lock = this.locks.get(user);
		lock.lock();
		try {
			callback.accept(changes);
		} finally {
			// The lock is released in finally, so a failing commit does not leave it held.
			lock.unlock();
		}
	}
}
