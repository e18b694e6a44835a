/*
 * Immutable snapshot of one user's one operation on one target, holding a State plus start and
 * last-refresh times. A state change never mutates a record: copyToStateAndRefresh returns a new
 * one with a fresh refresh time, keeping the old start unless the new state asks for a new one. A
 * record expires once more than 30 seconds pass since its last refresh. Equality and hashing use
 * user, target, operation and state only, and the date checks are separate methods.
 */
package core.traction.sdk.live;

import com.bralatix.sdk.User;
import com.bralatix.sdk.live.Activity;
import com.bralatix.sdk.live.Operation;
import com.bralatix.sdk.live.State;
import com.bralatix.sdk.live.Target;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * 
 * Holds one user's single activity on
 * an object.
 * 
 * Parsed into Activity during retrieval
 *
 */
public class ActivityRecord {

	private final User user;
	private final Target target;
	private final Operation operation;
	private final State state;
	private final Date started;
	private final Date lastRefresh;
	
	/**
	 * 30 * 1000 = 30000 ms; a record refreshed exactly 30000 ms ago is not yet expired, one
	 * refreshed 30001 ms ago is.
	 */
	private static final long EXPIRED_UPDATE_INTERVAL_MS = 30 * 1000L;
	
	protected ActivityRecord(User user, Target target, Operation operation, State state, Date started, Date lastRefresh) {
		this.user = user;
		this.target = target;
		this.operation = operation;
		this.state = state;
		this.started = started;
		this.lastRefresh = lastRefresh;
	}
	
	/**
	 * The same Date object serves as both start and last refresh, so a new record has an age of
	 * zero and no time since refresh.
	 */
	public static final ActivityRecord fromParameters(User user, Target target, Operation operation, State state) {
		Date now = nowFromSystemTime();
		return new ActivityRecord(user, target, operation, state, now, now);
	}

	/**
	 * Copies the Activity's dates as they are, so an expired Activity gives an already expired
	 * record.
	 */
	public static final ActivityRecord fromActivity(Activity activity) {
		return new ActivityRecord(activity.getUser(), activity.getTarget(), activity.getOperation(), 
				activity.getState(), activity.getStarted(), activity.getLastRefreshed());
	}
	
	public final Activity toActivity() {
		return Activity.createInstance(user, target, operation, state, started, lastRefresh);
	}
	public final User getUser() {
		return user;
	}
	public final Target getTarget() {
		return target;
	}
	public final Operation getOperation() {
		return operation;
	}
	public final State getState() {
		return state;
	}
	/**
	 * Age, expiry and copies all read the clock through the overridable now(). The static factory
	 * uses nowFromSystemTime directly, so an override does not affect it.
	 */
	public final long getAgeMs() {
		return now().getTime() - started.getTime();
	}
	public final long getTimeSinceLastRefresh() {
		return now().getTime() - lastRefresh.getTime();
	}
	public final boolean isExpired() {
		return getTimeSinceLastRefresh() > EXPIRED_UPDATE_INTERVAL_MS;
	}
	
	/**
	 * Set started date to now if this state requires a new one.
	 * Set lastRefreshed date to now either way. 
	 * 
	 * @param newState
	 * @return
	 */
	public final ActivityRecord copyToStateAndRefresh(State newState) {
		// requiresNewStart is asked with the current state, letting the State decide whether this
		// transition restarts the timer.
		if(newState.requiresNewStart(state)) {
			return copyToStateAndRefresh(newState, now());
		} else {
			return copyToStateAndRefresh(newState, started);
		}
	}
	
	/**
	 * Only the start date is chosen by the caller; the refresh date is always now().
	 */
	public final ActivityRecord copyToStateAndRefresh(State newState, Date freshStart) {
		return new ActivityRecord(user, target, operation, newState, freshStart, now());
	}
	
	/**
	 * Dates are left out, so a refreshed copy in the same state equals the original. hashCode
	 * hashes the same four fields to stay consistent.
	 */
	public final boolean equals(Object other) {
		if(other == this) return true;
		if(other instanceof ActivityRecord) {
			final ActivityRecord otherActivityRecord = (ActivityRecord) other;
			if(isSameActivity(otherActivityRecord) && isInSameState(otherActivityRecord)) return true;
		} 
		return false;
	}
	
	public final int hashCode() {
		return Objects.hash(user, target, operation, state);
	}
	
	public final boolean isSameActivity(ActivityRecord other) {
		return user.equals(other.user) && target.equals(other.target) && operation.equals(other.operation);
	}

	public final boolean isInSameState(ActivityRecord other) {
		return state.equals(other.state);
	}
	
	public final boolean hasSameStartDate(ActivityRecord other) {
		return started.equals(other.started);
	}
	
	public final boolean hasSameStartAndRefreshDates(ActivityRecord other) {
		return hasSameStartDate(other) && lastRefresh.equals(other.lastRefresh);
	}

	/**
	 * A new formatter per call, because SimpleDateFormat is not thread-safe and records may be
	 * printed from several threads.
	 */
	private static final SimpleDateFormat toStringDateFormat() {
		return new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
	}
	
	protected static final Date nowFromSystemTime() {
		return new Date();
	}
	
	protected Date now() {
		return nowFromSystemTime();
	}
	
	public final String getStateAndOperationDisplay() {
		return "[ ActivityRecord: " + user.getName() + " " + operation.getName() + " " + target.getId() + " (" + state + ") ]";
	}

	public final String toString() {
		final SimpleDateFormat sdf = toStringDateFormat();
		return getStateAndOperationDisplay() + " (" + sdf.format(started) + " - " + sdf.format(lastRefresh) + ")";
	}

	/**
	 * Protected so classes in this package, such as the registry's property export, can read the
	 * raw dates.
	 */
	protected final Date getStarted() {
		return started;
	}

	protected final Date getLastRefreshed() {
		return lastRefresh;
	}
}
