package core.traction.sdk;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.JournalOperation;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionException;
import com.bralatix.sdk.util.MultiTimer;
import com.bralatix.sdk.util.OperationRegistration;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.util.shutdown.OperationTracker;

import tsi.sdk.Context_;

/** 

 * A base class to facilitate the various types of add,
 * modify and delete (this includes copy) operations on 
 * entries, users, etc.
 *
 * <p>Includes stats capabilities, so subclasses must
 * provide a {@link Stats.Counter}.</p>
 */
public abstract class AbstractJournalOperation<T extends Object, X extends TractionException> implements JournalOperation<T, X>  { 
	protected final Context_ 	ctx;

	private boolean cancelled = false;
	private boolean submitted = false;

	private boolean 	succeeded = false;

	private T 	 		submitResult;


	/** Constructor.
	 *
	 * @param ctx The context to use when this new produces something.
	 */
	protected AbstractJournalOperation(Context_ ctx) {
		this.ctx = ctx;
	}

    @Override
	public final Context getContext() {
		return ctx;
	}

    @Override
	public final T getResult() {
		return submitResult;
	}


	/** Cancels this new so that it cannot be
	 * submitted.
	 *
	 * @param cancel Whether or not to cancel.
	 */
	@Override
	public final void setCancelled(boolean cancel) {
		cancelled = cancel;
	}

	/** Returns the status of this new.
	 *
	 * @return One of the constants in
	 * 		{@link SubmissionStatus}
	 */
	@Override
	public final SubmissionStatus getSubmissionStatus() {
		if (cancelled) {
			return SubmissionStatus.CANCELLED;
		}
		if (!submitted) {
			return SubmissionStatus.WAITING;
		}
		// A submitted operation whose subclass never calls setSubmitResult, or passes null, stays
		// IN_PROGRESS for good.
		if (submitResult == null) {
			return SubmissionStatus.IN_PROGRESS;
		}
		if (succeeded) {
			return SubmissionStatus.SUBMIT_SUCCEEDED;
		}
		else {
			return SubmissionStatus.SUBMIT_FAILED;
		}
	}

	/**
	 * Order is preProcess, check(true), performOperation, then postProcess, cleanup and
	 * fireEvents. Any failure before postProcess is turned into X by fatalException, and cleanup
	 * and events are then skipped.
	 */
	protected final void submit_() throws AuthenticationException, X {

		if (isCancelled()) {
			throw newException("This operation has been cancelled.", 3);
		}
		if (isSubmitted()) {
			throw newException("This new record has already been submitted.", 3);
		}

		// Register with the operation tracker while the operation runs.
		try (OperationRegistration reg = getOperationTracker().getOperationRegistration(toString())) {
			process();
			onSuccessfulProcess();
		}
	}

	protected abstract OperationTracker getOperationTracker();

	/**
	 * Cleanup and events still run after postProcess fails, and that failure is rethrown only once
	 * they are done. The cast works because postProcess declares no checked exceptions, so only
	 * unchecked ones can reach here.
	 */
	private final void onSuccessfulProcess() { 

		Exception exceptionDuringPostProcess = null;
		try {
			postProcess();
		} catch (Exception e) {
			Debug.logError(e, this.getClass().getName() + " post-processsing failed");
			exceptionDuringPostProcess = e;
		}
		safeCleanup();
		safeFireEvents();
		
		if (exceptionDuringPostProcess != null) {
			throw (RuntimeException)exceptionDuringPostProcess;
		}
	}

	/**
	 * A cleanup failure is logged and swallowed, so it can neither hide a postProcess exception
	 * nor stop events from firing.
	 */
	private final void safeCleanup() {
		try {
			cleanup();
		} catch (Exception e) {
			Debug.logSevere(e, "An unexpected exception was encountered while attempting to clean up after performing this admin operation.");
		}
	}

	private final void safeFireEvents() {
		try {
			fireEvents();
		} catch (Exception e) {
			Debug.logSevere(e, "An unexpected exception was encountered while attempting to fire events to notify event listeners of this admin operation.");
		}
	}

	protected abstract X newException(String message, int errorCode);

	/**
	 * Every exception, including AuthenticationException from check, is passed through
	 * fatalException, so the caller only sees what that method returns.
	 */
	private final void process() throws AuthenticationException, X {
		try {
			preProcess();
			check(true);
			performOperationWithStats();
		} catch (Exception e) {
			Debug.logError(e, this.getClass().getName() + " processing failed");
			throw fatalException(e);
		}
	}

	protected abstract void cleanup();

	protected abstract void fireEvents();


	/** Called just before verifying users permissions.
	 *
	 * <p>Note that {@link #check(boolean)} is called after
	 * this method. Keep the code in this method minimal:
	 * just enough to determine what information must be
	 * retrieved for the {@link #check(boolean)} operation.
	 * </p>
	 *
	 * <p><em>Nothing</em> should be adjusted
	 * in the database at this point other than, possibly,
	 * &quot;read-only&quot; adjustments like caching resources,
	 * otherwise some system-resources could be locked for read
	 * operations for a longer period that they are required
	 * to be.</p>
	 *
	 * <p>It may be that an operation has no particular
	 * need for locking out the system: no problem. In
	 * that case this method should simply do nothing.</p>
	 *
	 * <p>Caches or other &quot;read&quot;-like 
	 * information-gathering operations that do not lock 
	 * out the system should be placed in this method.</p>
	 */
	protected abstract void preProcess();


	/** Verifies that this new operation is allowed to perform
	 * the requested operation.
	 *
	 * @param withSecurity Whether to include security-related
	 * 		measures. 
	 * @throws AuthenticationException If any security measures 
	 * 		fail.
	 */
	protected abstract void check(boolean withSecurity) throws AuthenticationException, X;


	/**
	 * submitted is set in finally, so a performOperation that throws still counts as submitted and
	 * cannot be retried on this instance.
	 */
	private final void performOperationWithStats() throws X {

		try (Resource runningTimer = getTimer().start()) {
			performOperation();
		} finally {
			submitted = true;
		}
	}

	/** Performs the add/modify/delete (etc) operation.
	*/
	protected abstract void performOperation() throws X;


	/** Optional post-processing hook.
	 */
	protected abstract void postProcess();

	protected abstract Stats.Counter getStatsCounter();


	protected abstract Meter getMeter();


	protected abstract X fatalException(Exception e);


	/** This method submits this new without
	* performing any security measures to ensure
	* that this request can be performed for the
	* user name associated with the context.
	*/
	protected final void submitWithNoSecurity_() throws X {

		if (isCancelled()) {
			throw newException("This operation has been cancelled.", 3);
		}

		if (isSubmitted()) {
			throw newException("This new record has already been submitted.",
				3);
		}

		processWithNoSecurity();
		onSuccessfulProcess();
	}

	private final void processWithNoSecurity() throws X {
		try {
			preProcess();
			check(false);
			performOperationWithStats();
		} catch (Exception e) {
			e.printStackTrace(Debug.log);
			// TODO: more elegant scheme
			throw fatalException(e);
		}
	}

	/**
	 * The result must be non-null for the status to leave IN_PROGRESS.
	 */
	protected final void setSubmitResult(T submitResult, boolean succeeded) { 
		this.submitResult = submitResult;
		this.succeeded = succeeded;
	}

	/**
	 * A new timer is built on every call, and it feeds both the meter and the stats counter.
	 */
	private final Timer getTimer() {
		return MultiTimer.forMeterAndStatsCounter(getMeter(), getStatsCounter());
	}
}
