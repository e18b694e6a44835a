/*
 * Coordinates on-demand runs of configured importers so that at most one run per importer name is
 * tracked at a time. requestImportTask checks the caller's rights and reserves the name in the
 * shared currentImportTasks map. It then runs the importer's setup in a separate thread, waits for
 * it, and enqueues the import task. The import task re-checks the user, puts itself in the context
 * scope while the importer runs, and moves through the Status values. Importer code calls
 * registerRunningTask and incrementProcessedCount to report progress. When the run finishes, the
 * task removes its map entry and releases anyone blocked in waitForTask.
 */
package core.traction.sdk.util;

import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.util.DurationFormats;
import com.bralatix.sdk.util.RequestTask;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ThreadsUtil;

import core.traction.Engine;
import core.traction.util.task.RequestTaskService;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import tsi.config.ConfigurationManager;

/**
 * A class that provides methods for requesting and monitoring tasks that run {@link Importer}
 * actions.
 */
public final class ImportTaskManager {

	/**
	 * An object providing information about the progress of a request task running an {@link Importer}.
	 */
	public static final class Progress {

		private final String status;
		private final ImmutableMap<String,Integer> counts;
		private final long durationMs;

		private Progress(String status, Map<String,Integer> counts, long durationMs) {
			this.status = status;
			// The counts are copied, so a Progress is a snapshot that later increments on the
			// running task do not change.
			this.counts = ImmutableMap.copyOf(counts);
			this.durationMs = durationMs;
		}

		@Override
		public final String toString() {
			StringBuilder ret = new StringBuilder();
			ret.append(status);
			ret.append(": ");
			ret.append(counts);
			// The duration suffix appears only once timing has started, so a task that has not
			// started prints just "STATUS: {counts}".
			if (durationMs > 0L) {
				ret.append(" - ");
				ret.append(getFormattedDuration());
			}
			return ret.toString();
		}

		/**
		 * @return a descriptive string indicating the current task status
		 */
		public final String getStatus() {
			return status;
		}

		/**
		 * @return an immutable mapping of counter names to values
		 */
		public final Map<String,Integer> getCounts() {
			return counts;
		}

		/**
		 * @return the number of milliseconds that have elapsed during the importer task, or 0 if it hasn't
		 * started
		 */
		public final long getDuration() {
			return durationMs;
		}

		/**
		 * @return the duration formatted hours, minutes, seconds, etc.
		 */
		public final String getFormattedDuration() {
			return DurationFormats.getFormattedDuration(durationMs);
		}
	}

	/**
	 * An ImportRequestTask starts at REQUESTED and moves to READY after the user check and to
	 * RUNNING when the importer registers. It ends at FINISHED_SUCCESS or FINISHED_FAILURE, or at
	 * ERROR when the user check fails or the task service calls onError.
	 */
	private enum Status {
		REQUESTED,
		READY,
		RUNNING,
		ERROR,
		FINISHED_SUCCESS,
		FINISHED_FAILURE
	}

	private static abstract class AbstractImporterTask {
		protected final String name;
		/**
		 * This count of one is released when the task ends, whatever the outcome, which is what
		 * waitUntilFinished blocks on.
		 */
		private final CountDownLatch finished = new CountDownLatch(1);
		protected AbstractImporterTask(String name) {
			this.name = name;
		}
		public final void waitUntilFinished() throws InterruptedException {
			long start = System.currentTimeMillis();
			// This returns only when the latch is released, logging a warning every 15 seconds
			// meanwhile; an interrupt ends the wait with InterruptedException.
			while (!finished.await(15, TimeUnit.SECONDS)) {
				Debug.logWarning(
						"Waiting a long time for importer task for "
						+ name
						+ " to complete ("
						+ DurationFormats.getFormattedDuration(System.currentTimeMillis() - start)
						+ "). Use the thread manager to interrupt this thread to make it stop waiting.");
			}
			Debug.sqlimport.println(
					"Waited a total of "
					+ DurationFormats.getFormattedDuration(System.currentTimeMillis() - start)
					+ " for the "
					+ name
					+ " "
					+ getClass().getSimpleName()
					+ " to complete");
		}
		protected final Importer getImporter() throws IllegalArgumentException {
			// The importer is looked up by name on each call, and an unknown name raises
			// IllegalArgumentException carrying that name.
			Importer importer = ConfigurationManager.getImporters().getImporter(name);
			if (importer == null) throw new IllegalArgumentException(name);
			return importer;
		}
		protected final void notifyWaiters() {
			finished.countDown();
		}
	}

	private static final class ImportRequestTask
	extends AbstractImporterTask
	implements RequestTask {
		private final AtomicReference<Status> status;
		private volatile Exception error;
		private final ConcurrentMap<String,Integer> counts = new ConcurrentHashMap<>();
		/**
		 * Zero means "not yet recorded" for both timestamps, and getTimeElapsed relies on that.
		 */
		private final AtomicLong startTime = new AtomicLong(0L);
		private final AtomicLong endTime = new AtomicLong(0L);
		private ImportRequestTask(String name) {
			super(name);
			this.status = new AtomicReference<Status>(Status.REQUESTED);
		}
		@Override
		public final boolean equals(Object other) {
			// Equality and hashing use only the importer name, so two tasks for the same importer
			// are equal whatever their status.
			if (!(other instanceof ImportRequestTask)) return false;
			if (name.equals(((ImportRequestTask)other).name)) return true;
			else                                              return false;
		}
		@Override
		public final int hashCode() {
			return Objects.hash(name);
		}
		@Override
		public final String toString() {
			return "ImportRequestTask:" + name + ":" + status;
		}
		@Override
		public final void execute(Context context) {
			// The start time is set before anything can fail, so onError records an end time and
			// progress reports a real duration.
			startTime.set(System.currentTimeMillis());
			try {
				// If the user check throws, the task is marked ERROR and finished without ever
				// running the importer.
				onReadyToRun(context);
			} catch (Exception e) {
				onError(e);
				return;
			}
			try {
				tryToRun(context);
				onRunSuccess();
			} catch (Exception e) {
				onRunError(e);
				return;
			} finally {
				// This runs after both success and failure, so waiters are released and the map
				// entry is removed either way.
				onFinished();
			}
		}
		@Override
		public final void onError(Exception e) {
			error = e;
			status.set(Status.ERROR);
			onFinished();
			// The end time is recorded only if the task had started; a never-started task keeps
			// reporting zero elapsed time.
			if (startTime.get() != 0) endTime.set(System.currentTimeMillis());
		}
		@Override
		public final String getId() {
			return "importer-run-" + name;
		}
		public final boolean incrementProcessedCount(String name) {
			// Counts are accepted only while RUNNING, and false tells the caller the count was
			// ignored. For example, two calls with "rows" store 1, then 2.
			if (status.get() != Status.RUNNING) return false;
			Integer value = counts.get(name);
			if (value == null) counts.put(name, 1);
			else               counts.put(name, value + 1);
			return true;
		}
		public final void onBeforeRun(Context context, Importer importer) throws IllegalStateException {
			if (!Objects.equals(importer.getName(), name)) throw new IllegalArgumentException(
					"Importer task was for "
					+ name
					+ ", not "
					+ importer
					+ ".");
			// The summary object is evaluated whenever it is printed, so scripts reading
			// importSummary see the counts and elapsed time current at that moment.
			context.getCurrentScope().setVariable("importSummary", getSummary());
			ThreadLocalData.addStatusDetails(getProgressProvider());
			// Registering twice, or before the READY transition, throws IllegalStateException
			// naming the actual status.
			changeStatus(Status.READY, Status.RUNNING);
		}
		private final Object getProgressProvider() {
			// The progress text is rebuilt on every toString, so the thread's status display
			// tracks live counts.
			return new Object() {
				@Override
				public final String toString() {
					return getProgress().toString();
				}
			};
		}
		private final Object getSummary() {
			return new Object() {
				@Override
				public final String toString() {
					StringBuilder ret = new StringBuilder();
					ret.append(counts);
					long durationMs = getTimeElapsed();
					if (durationMs > 0L) {
						ret.append(" Duration: ");
						ret.append(DurationFormats.getFormattedDuration(durationMs));
					}
					return ret.toString();
				}
			};
		}
		public final Progress getProgress() {
			// The status text is the enum name with spaces, for example FINISHED_SUCCESS becomes
			// "FINISHED SUCCESS".
			return new Progress(status.get().name().replace('_', ' '), counts, getTimeElapsed());
		}
		private final void tryToRun(Context context) throws AuthenticationException, IllegalStateException {
			Importer importer = getImporter();
			// Publishing this task in the scope lets registerRunningTask and
			// incrementProcessedCount find it during the run; the finally block clears it again.
			// IOException is wrapped so execute can treat every failure alike.
			context.getCurrentScope().setCurrent(ImportRequestTask.class, this);
			try {
				importer.run(context);
			} catch (IOException e) {
				throw new TractionRuntimeException(e);
			} finally {
				context.getCurrentScope().setCurrent(ImportRequestTask.class, null);
			}
		}
		private final void onRunSuccess() {
			status.set(Status.FINISHED_SUCCESS);
		}
		private final void onRunError(Exception error) {
			this.error = error;
			status.set(Status.FINISHED_FAILURE);
		}
		private final void onReadyToRun(Context context) throws AuthenticationException, IllegalStateException {
			// The request check runs first, then only the super user may proceed, because the task
			// service runs this task as that user.
			context.getRequest().checkRequireSelfInducedX();
			User user = context.getUser();
			if (!Engine.atoms.getSuperUser().equals(user)) throw SecurityExceptionUtil.accessDeniedException(user);
			changeStatus(Status.REQUESTED, Status.READY);
		}
		private final void onFinished() {
			// The end time is fixed before waiters are released. The map entry is removed only
			// after the 250 ms pause, and from then on a new request for the same name can be
			// accepted.
			endTime.set(System.currentTimeMillis());
			ThreadsUtil.tryToSleep(250L);
			notifyWaiters();
			currentImportTasks.remove(name);
			ThreadLocalData.removeStatusDetails();
		}
		private final long getTimeElapsed() {
			long start = startTime.get();
			if (start == 0L) return 0L;
			long end = endTime.get();
			// While running, the current time stands in for the end. For example, a start of 1000
			// and a current time of 4000 give 3000 ms.
			if (end == 0L) end = System.currentTimeMillis();
			return end - start;
		}
		private final void changeStatus(Status expectedStatus, Status newStatus)
		throws IllegalStateException {
			// The update swaps only when the current status equals the expected one. Otherwise it
			// leaves the status unchanged and the previous value triggers the exception.
			Status previousStatus = status.getAndUpdate((currentStatus) -> {
				if (currentStatus == expectedStatus) return newStatus;
				else                                 return currentStatus;
			});
			if (previousStatus != expectedStatus) throw new IllegalStateException(previousStatus.name());
		}
	}

	/**
	 * Runs the importer's setup step and releases its latch whether setup succeeds or throws.
	 */
	private static final class ImportSetupTask
	extends AbstractImporterTask
	implements RequestTask {
		private ImportSetupTask(String name) {
			super(name);
		}
		@Override
		public final void execute(Context context) {
			try {
				getImporter().setup(context);
			} catch (IOException e) {
				onError(e);
				return;
			} finally {
				// The latch is released even on IOException or a runtime exception; a further
				// countDown from onError has no effect once it is at zero.
				notifyWaiters();
			}
		}
		@Override
		public final void onError(Exception e) {
			Debug.logSevere(e, "Failed to finish setup task for " + name);
			notifyWaiters();
		}
		@Override
		public final String getId() {
			return "importer-setup-" + name;
		}
	}

	/**
	 * The map is keyed by importer name. An entry is added by requestImportTask and removed when
	 * the task finishes or when enqueueing fails.
	 */
	private static final ConcurrentMap<String,ImportRequestTask> currentImportTasks = new ConcurrentHashMap<>();

	/**
	 * Attempts to start an {@link Importer} task associated with this context.
	 * @param context the current context
	 * @param importer the importer to run
	 * @throws AuthenticationException if the user is not allowed to request the import
	 * @throws NullPointerException if either argument is {@code null}
	 * @throws IllegalStateException if an {@link Importer} task is already tracked for the named configured element
	 */
	public static final void requestImportTask(Context context, Importer importer)
	throws AuthenticationException, IllegalStateException, IllegalArgumentException {
		Objects.requireNonNull(context, "Context");
		Objects.requireNonNull(importer, "Importer");
		// Server admin rights are required. Self-induced requests must also come from the super
		// user, and other requests need a browser id check unless the server is in dev mode.
		context.getSecurityManager().checkServerAdminX();
		if (context.getRequest().isSelfInduced()) {
			User user = context.getUser();
			if (!Engine.atoms.getSuperUser().equals(user)) {
				Debug.logWarning(
						context.getUser()
						+ " illegally requested a full import for "
						+ importer
						+ " from a self-induced request thread.");
				throw SecurityExceptionUtil.accessDeniedException(user);
			}
		} else if (!context.getServer().runningInDevMode()) {
			context.getSecurityManager().checkBrowserIdX(context);
		}
		String name = importer.getName();
		ImportRequestTask newImportTask = new ImportRequestTask(name);
		// putIfAbsent reserves the name atomically, so a concurrent second request for the same
		// importer gets the existing task and fails.
		ImportRequestTask existingImportTask = currentImportTasks.putIfAbsent(name, newImportTask);
		if (existingImportTask != null) throw new IllegalStateException(
				importer.getName()
				+ " import task already tracked ("
				+ existingImportTask.status
				+ ")");
		Debug.logImportantInfo(context.getUser() + " requested a full import for " + importer);
		boolean success = false;
		boolean interrupted = false;
		try {
			ImportSetupTask setupTask = new ImportSetupTask(name);
			RequestTaskService.enqueueInSeparateThreadAsUser(
					Engine.atoms.getSuperUser(),
					setupTask,
					TractionUrlGenerator.getReadOnlyFormAction(),
					ImmutableMap.of(),
					false);
			// Interrupts do not end the wait, so that setup always completes before the import is
			// enqueued. The interrupt flag is restored once this method is done.
			while (true) {
				try {
					setupTask.waitUntilFinished();
					break;
				} catch (InterruptedException e) {
					interrupted = true;
					Debug.logWarning(e, "Finishing setup task for " + name + " before accepting interruption.");
					continue;
				}
			}
			// The import task is enqueued only after setup has finished, and this method does not
			// wait for the import itself.
			RequestTaskService.enqueueInSeparateThreadAsUser(
					Engine.atoms.getSuperUser(),
					newImportTask,
					TractionUrlGenerator.getReadOnlyFormAction(),
					ImmutableMap.of(),
					false);
			success = true;
		} finally {
			if (!success) {
				// If anything threw before the import was enqueued, the reservation is released so
				// a later request can try again.
				currentImportTasks.remove(name);
			}
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Prepares the current tracking task to execute the configured element behavior.
	 * @param context the current context
	 * @param importer the configured element for which to provide a tracking task
	 * @throws NullPointerException if either argument is {@code null}
	 * @throws IllegalArgumentException if the tracking task belongs to a different importer
	 * @throws IllegalStateException if no tracking task is configured or it is not in a state where it can be executed
	 */
	public static final void registerRunningTask(Context context, Importer importer)
	throws NullPointerException, IllegalArgumentException, IllegalStateException {
		Objects.requireNonNull(context, "Context");
		Objects.requireNonNull(importer, "Importer");
		// The task is present in the scope only while tryToRun is executing the importer with this
		// context.
		ImportRequestTask importTask = context.getCurrentScope().getCurrent(ImportRequestTask.class);
		if (importTask == null) throw new IllegalStateException("No import task configured.");
		importTask.onBeforeRun(context, importer);
	}

	public static final boolean incrementProcessedCount(Context context, String name) {
		// This returns false when no import task is in the scope or the task is not RUNNING.
		ImportRequestTask task = context.getCurrentScope().getCurrent(ImportRequestTask.class);
		if (task == null) return false;
		return task.incrementProcessedCount(name);
	}

	public static final Progress getProgress(Context context, Importer importer)
	throws AuthenticationException {
		Objects.requireNonNull(context, "Context");
		Objects.requireNonNull(importer, "Importer");
		context.getSecurityManager().checkServerAdminX();
		ImportRequestTask importTask = currentImportTasks.get(importer.getName());
		// A finished task is reported only until onFinished removes its entry; afterwards this
		// returns "Not running" with empty counts and zero duration.
		if (importTask == null) return new Progress("Not running", ImmutableMap.of(), 0L);
		else                    return importTask.getProgress();
	}

	public static final void waitForTask(Importer importer)
	throws InterruptedException {
		ImportRequestTask importTask = currentImportTasks.get(importer.getName());
		// If nothing is tracked, this returns at once; otherwise it blocks until that task
		// finishes.
		if (importTask == null) return;
		importTask.waitUntilFinished();
	}
}
