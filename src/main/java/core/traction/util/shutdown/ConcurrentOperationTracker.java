package core.traction.util.shutdown;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.ServerShuttingDownException;
import com.bralatix.sdk.util.OperationRegistration;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ThreadsUtil;

import java.io.PrintWriter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Tracks a number of operations which are in progress. The operations are
 * assumed to be executed concurrently, and this class is thread-safe.
 * 
 */
public final class ConcurrentOperationTracker implements
		OperationTracker {
	/**
	 * States only move forward from RUNNING toward one of the two SHUTDOWN states; both NORMAL and
	 * FORCED refuse new operations.
	 */
	private enum State {
		RUNNING, SHUTDOWN_REQUESTED, SHUTDOWN_NORMAL, SHUTDOWN_FORCED
	}

	/**
	 * Adapter for {@code OperationRegistration} calls off to
	 * the parent {@link ConcurrentOperationTracker}.
	 */
	private final class OperationRegistrationImpl implements OperationRegistration {
		private final String description;
		private final AtomicBoolean running;

		public OperationRegistrationImpl(String description) {
			this.description = description;
			this.running = new AtomicBoolean(true);
		}

		@Override
		public final String toString() {
			return "OperationRegistrationAdapter[" + description + "]";
		}

		/**
		 * Indicate that this operation is complete. It is safe to call this
		 * method more than once (e.g. in a 'finally' block where you don't know
		 * whether it was already closed).
		 */
		@Override
		public final void close() {
			// the atomic flag ensures the end is reported only once
			if (running.compareAndSet(true, false)) {
				Debug.logInfo(Debug.shutdown, "Just finished operation " + description);
				notifyEnd();
			}
		}
	}

	/**
	 * Waits for the shutdown-completion notification to occur.
	 */
	private final class WaitingShutdownRequest implements Runnable {
		private final CountDownLatch onShutdownConfirmed;

		private WaitingShutdownRequest(CountDownLatch onShutdownConfirmed) {
			this.onShutdownConfirmed = onShutdownConfirmed;
		}

		@Override
		public final void run() {
			lock.lock();
			try {
				// The loop guards against spurious wakeups; only SHUTDOWN_NORMAL or
				// SHUTDOWN_FORCED ends it.
				while (stillWaitingForShutdownCompleteSignal()) {
					Debug.shutdown.println(ConcurrentOperationTracker.this,
							" - waitForShutdownCompleteSignal: waiting");
					shutdownComplete.awaitUninterruptibly();
				}

				Debug.shutdown.println(ConcurrentOperationTracker.this,
						" - waitForShutdownCompleteSignal: signal received");
			} finally {
				lock.unlock();
			}

			// Counted down after the lock is released, so whoever awaits the latch is never
			// blocked by this tracker's lock.
			onShutdownConfirmed.countDown();
		}

		/**
		 * Must be run in a lock.
		 */
		private final boolean stillWaitingForShutdownCompleteSignal() {
			switch (state) {
			case RUNNING:
				Debug.logWarning("The state of "
						+ ConcurrentOperationTracker.this
						+ " somehow reverted to Running.");
				return true;
			case SHUTDOWN_REQUESTED:
				Debug.shutdown.println(ConcurrentOperationTracker.this,
						" has not yet shut down.");
				return true;
			default:
				return false;
			}
		}
	}

	private final class SummarySnapshot {
		private final State state;
		private final int count;
		private final int waitingSize;
		private final String shutdownReqSummary;

		private SummarySnapshot(State state, int count, int waitingSize,
				String shutdownReqSummary) {
			this.state = state;
			this.count = count;
			this.waitingSize = waitingSize;
			this.shutdownReqSummary = shutdownReqSummary;
		}

		@Override
		public final String toString() {
			return ConcurrentOperationTracker.this + ": " + state + "; "
					+ this.count + " operations registered; "
					+ this.waitingSize + " dependent trackers; "
					+ shutdownReqSummary + ".";
		}
	}

	/**
	 * Guards count, state and currentlyWaitingOn; zeroCount and shutdownComplete are conditions on
	 * this lock.
	 */
	private final Lock lock = new ReentrantLock();
	private int count = 0;
	private final Condition zeroCount = lock.newCondition();
	private final Condition shutdownComplete = lock.newCondition();
	private State state;
	private final String name;
	/**
	 * Copy-on-write so dependencies can be added while a shutdown thread is iterating them without
	 * holding the lock.
	 */
	private final List<ConcurrentOperationTracker> waitForShutdown;
	private ConcurrentOperationTracker currentlyWaitingOn;

	private final Runnable shutdownManager = new Runnable() {

		@Override
		public final void run() {
			setShutdownStateWhenReady();
		}
	};

	/**
	 * Creates a new tracker in the running state
	 */
	public ConcurrentOperationTracker(String name) {
		this.state = State.RUNNING;
		this.name = name;
		this.waitForShutdown = new CopyOnWriteArrayList<ConcurrentOperationTracker>();
	}

	@Override
	public final int getCount() {
		lock.lock();
		try {
			return count;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public final OperationRegistration getOperationRegistration(String description)
			throws ServerShuttingDownException {
		// Operations may still start while shutdown is requested but not yet complete; they delay
		// the transition to SHUTDOWN_NORMAL.
		if (notifyStart()) {
			return new OperationRegistrationImpl(description);
		} else {
			throw new ServerShuttingDownException();
		}
	}

	@Override
	public final String toString() {
		return "[ConcurrentOperationTracker] " + name;
	}

	public final void printSummary(PrintWriter out) {
		// Built under the lock so state and counts form one consistent view; printing happens
		// after the lock is released.
		out.print(createSnapshot());
	}

	private final SummarySnapshot createSnapshot() {
		lock.lock();
		try {
			String statusText;
			switch (state) {
			case SHUTDOWN_REQUESTED:
				if (currentlyWaitingOn == null) {
					statusText = "shutdown requested, unblocked";
				} else {
					statusText = "shutdown requested, currently waiting on "
							+ this.currentlyWaitingOn;
				}
				break;
			case SHUTDOWN_NORMAL:
				statusText = "shutdown complete";
				break;
			case SHUTDOWN_FORCED:
				statusText = "shutdown forced";
				break;
			default:
				statusText = "shutdown not yet requested";
				break;
			}
			return new SummarySnapshot(state, count, waitForShutdown.size(),
					statusText);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Registers the start of an operation.
	 * 
	 * @return false if the tracker has already shut down.
	 */
	@VisibleForTesting
	public final boolean notifyStart() {
		lock.lock();
		try {
			// no new operations once shutdown has completed
			if (!startAllowed()) {
				return false;
			}
			count++;
			Debug.shutdown.println(this, " - operation started; count = ",
					count);

			return true;
		} finally {
			lock.unlock();
		}

	}

	@VisibleForTesting
	public final void notifyEnd() {
		lock.lock();
		try {
			// Double ending is caught here; OperationRegistrationImpl already prevents it for
			// registrations it issued.
			if (count == 0) {
				throw new IllegalStateException(
						"The count was already 0. Did you forget to call notifyStart along this code path?");
			}
			count--;

			Debug.shutdown.println(this, " - operation completed; count = ",
					count);

			// if no more operations, signal shutdown thread that we are ready
			if (count == 0) {
				zeroCount.signalAll();
			}

		} finally {
			lock.unlock();
		}

	}

	/**
	 * Makes this tracker's shutdown wait until the other tracker has shut
	 * down.
	 */
	final void mustWaitFor(ConcurrentOperationTracker otherTracker) {
		this.waitForShutdown.add(otherTracker);
	}

	/**
	 * Returns true when all dependent trackers and this tracker have shut
	 * down and no operations are registered.
	 */
	final boolean hasSafelyShutDown() {
		// Recurses through dependencies without holding this lock, to avoid holding several
		// trackers' locks at once; cycles would recurse endlessly.
		for (ConcurrentOperationTracker cim : waitForShutdown) {
			if (!cim.hasSafelyShutDown()) {
				return false;
			}
		}
		lock.lock();
		try {
			if (count > 0) {
				return false;
			}
			boolean shutDown;
			switch (state) {
			case SHUTDOWN_NORMAL:
			case SHUTDOWN_FORCED:
				shutDown = true;
				break;
			default:
				shutDown = false;
				break;
			}
			return shutDown;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Never blocks the caller: waiting happens in separate threads and completion is reported by
	 * counting down the latch exactly once.
	 */
	final void shutdown(CountDownLatch onShutdownConfirmed) {
		lock.lock();
		try {
			switch (state) {
			case RUNNING:
				// this is our first notification, so we'll manage the shutdown
				// process in another thread
				Debug.shutdown.println(this,
						" - shutdown - Shutdown requested.");
				this.state = State.SHUTDOWN_REQUESTED;
				// Started while the lock is held, but that thread must take the lock itself, so it
				// cannot proceed until this method returns.
				completeShutdownInOtherThread();

				tryToWaitForRequestedShutdownToComplete(onShutdownConfirmed);
				break;
			case SHUTDOWN_REQUESTED:
				// no need to do anything here, since we'll be notified when it
				// happens. But wait to allow for someone else to do the
				// shutdown completely
				Debug.shutdown
						.println(this,
								" - shutdown - Another thread already requested to disable this tracker.");
				tryToWaitForRequestedShutdownToComplete(onShutdownConfirmed);
				break;
			case SHUTDOWN_NORMAL:
				Debug.shutdown
						.println(
								this,
								" - shutdown - Another thread already successfully disabled this tracker.");
				onShutdownConfirmed.countDown();
				break;
			case SHUTDOWN_FORCED:
				Debug.shutdown
						.println(
								this,
								" - shutdown - shutdown - Another thread already forced this tracker into the disabled state.");
				onShutdownConfirmed.countDown();
				break;
			default:
				Debug.logWarning(this
						+ " - shutdown - This tracker had no state?");
				onShutdownConfirmed.countDown();
				break;
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Must be called from within a lock.
	 * 
	 * @return true if a new operation may start, false if shutdown has
	 *         already completed.
	 */
	private final boolean startAllowed() {
		boolean allowed;
		switch (this.state) {
		case SHUTDOWN_NORMAL:
		case SHUTDOWN_FORCED:
			allowed = false;
			break;
		default:
			allowed = true;
			break;
		}
		return allowed;
	}

	private final void completeShutdownInOtherThread() {
		ThreadsUtil.runInSeparateThread(shutdownManager);
	}

	/**
	 * This method is bound to a thread.
	 */
	private final void setShutdownStateWhenReady() {
		// Skips all waiting if forceShutdown already ran.
		if (isShutDown()) {
			return;
		}

		// wait for dependent trackers to shut down first
		waitForOthersShutdown();
		Debug.shutdown
				.println(this, " - dependent trackers have all shut down.");

		lock.lock();
		try {
			waitForZeroOperations();
			// Only changes the state if it is still SHUTDOWN_REQUESTED, so a forced shutdown that
			// happened during the wait is not overwritten.
			setShutdownNormal();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Must be run in a lock
	 */
	private final void waitForZeroOperations() {
		while (this.count > 0 && !isShutDownImpl()) {
			Debug.shutdown.println(this,
					" - waiting for active operation count to reach 0.");
			this.zeroCount.awaitUninterruptibly();
		}

		Debug.shutdown.println(this, " - active operation count is 0.");

	}

	/**
	 * Must be run in a lock
	 */
	private final void setShutdownNormal() {
		if (this.state == State.SHUTDOWN_REQUESTED) {
			this.state = State.SHUTDOWN_NORMAL;
			Debug.shutdown.println(this, " - normal shutdown.");
			this.shutdownComplete.signalAll();
		} else {
			Debug.shutdown.println(this, " - state was already set to ",
					this.state, ".");
		}
	}

	/**
	 * Must not be called from within a lock.
	 */
	private final void waitForOthersShutdown() {
		for (ConcurrentOperationTracker tracker : this.waitForShutdown) {
			setCurrentlyWaitingOn(tracker);
			Debug.shutdown.println(this, " - waiting for ", tracker,
					" to shut down.");
			// Blocks until the dependency finishes; if that tracker never receives a shutdown
			// request, this thread waits indefinitely.
			tracker.waitForShutdown();
			setCurrentlyWaitingOn(null);
		}
	}

	private final void setCurrentlyWaitingOn(
			ConcurrentOperationTracker tracker) {
		this.lock.lock();
		try {
			this.currentlyWaitingOn = tracker;
		} finally {
			this.lock.unlock();
		}
	}

	/**
	 * Waits forever for the shutdown flag to be set, or in other words, waits
	 * until the shutdown state is reached.
	 */
	private final void waitForShutdown() {
		lock.lock();
		int waited = 0;
		try {
			while (!this.isShutDownImpl()) {
				Debug.shutdown.println(this, " - waitForShutdown: waiting");
				this.shutdownComplete.awaitUninterruptibly();
				waited++;
				Debug.shutdown.println(this, " - waitForShutdown: done");
			}
			if (waited == 0) {
				Debug.shutdown.println(this, " was already shut down.");
			}
		} finally {
			lock.unlock();
		}
	}

	private final boolean isShutDown() {
		lock.lock();
		try {
			return isShutDownImpl();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Must be called from within a lock.
	 * 
	 * @return true if this tracker has been shut down completely.
	 */
	private final boolean isShutDownImpl() {
		boolean shutDown;
		switch (this.state) {
		case SHUTDOWN_NORMAL:
		case SHUTDOWN_FORCED:
			shutDown = true;
			break;
		default:
			shutDown = false;
			break;
		}
		return shutDown;
	}

	/**
	 * Must be run in a lock
	 */
	private final void tryToWaitForRequestedShutdownToComplete(
			final CountDownLatch onShutdownConfirmed) {
		Debug.shutdown.println(this, " - Waiting for for requested shutdown.");
		// By this point a shutdown has always been requested, so RUNNING is matched only as a
		// fallback.
		if ((this.state == State.SHUTDOWN_REQUESTED)
				|| (this.state == State.RUNNING)) {
			ThreadsUtil.runInSeparateThread(new WaitingShutdownRequest(onShutdownConfirmed));
		} else {
			Debug.shutdown.println(this, " - No waiting necessary.");
			onShutdownConfirmed.countDown();
		}
	}

	/**
	 * Forces an immediate transition to the shutdown state.
	 */
	final void forceShutdown() {
		lock.lock();
		try {
			switch (this.state) {
			case RUNNING:
			case SHUTDOWN_REQUESTED:
				forceShutdownImpl();
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Must be run in a lock
	 */
	private final void forceShutdownImpl() {
		final String error = this
				+ " - Forcing shutdown ("
				+ this.count
				+ " operations registered; "
				+ waitForShutdown.size()
				+ " dependent trackers).";
		Debug.err.println(error);

		Debug.shutdown.println(this, " - forced shutdown.");
		this.state = State.SHUTDOWN_FORCED;
		// Wakes both kinds of waiters; each wait loop then sees a shutdown state and stops, even
		// though count may still be above zero.
		this.zeroCount.signalAll();
		this.shutdownComplete.signalAll();
	}
}
