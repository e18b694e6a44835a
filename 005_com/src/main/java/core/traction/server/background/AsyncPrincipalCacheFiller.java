/*
 * Runs principal cache loading on background threads. A static start builds one instance whose
 * daemon thread waits until records may be appended, then runs an initial fill and schedules a
 * repeating refresh task that calls back into refresh. Both paths go through run, which wraps the
 * current user directory's filler in an initializer or updater operation, runs it under a meter
 * timer, posts an event on success, and afterwards schedules or advances the repeating task. The
 * running thread is recorded so that stop can cancel the repeating task and interrupt work in
 * progress, while a JMX monitor reads timing values from whichever instance is current.
 */
package core.traction.server.background;

import com.bralatix.sdk.Resource;
import com.bralatix.sdk.admin.PrincipalCacheFiller;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.jmx.JmxBeanProvider;
import com.bralatix.sdk.jmx.JmxRegistry;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.DurationFormats;
import com.bralatix.sdk.util.NumberFormats;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;
import com.tractionsoftware.commons.util.ThreadsUtil;
import com.tractionsoftware.commons.util.function.SuppliersUtil;

import core.traction.Engine;
import core.traction.event.AsyncPrincipalCacheFillOperationEvent;
import core.traction.event.AsyncPrincipalCacheInitializeEvent;
import core.traction.event.AsyncPrincipalCacheRefreshEvent;

import java.text.DateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.auth.AuthProvider;
import tsi.cache.CacheManager;
import tsi.sdk.admin.principal.PrincipalUtil;
import tsi.sdk.admin.principal.Principal_;
import tsi.util.ThreadLocalData_;

/**
 * Uses a {@link PrincipalCacheFiller} and a thread to load, refresh, and
 * clear the server's principal (user, group, etc.) cache.
 */
public final class AsyncPrincipalCacheFiller {

	/**
	 * Registers the single static monitor, so the values it reports follow whichever instance
	 * start most recently installed, read at the moment each attribute is requested.
	 */
	public static final class MBeans extends JmxBeanProvider {
		@Override
		public void registerJmxBeans(JmxRegistry registry) {
			registry.addMBean(AsyncPrincipalCacheFiller.monitor);
		}
	}

	/**
	 * The three timing getters return preformatted text rather than dates or numbers, showing a
	 * question mark when no filler instance is installed.
	 */
	public interface AsyncPrincipalCacheFillerMonitorMBean {
		String getLastRefresh();
		String getNextRefresh();
		String getRefreshInterval();
		String getDescription();
	}

	private static final AsyncPrincipalCacheFillerMonitor monitor =
			new AsyncPrincipalCacheFillerMonitor();

	private static final class AsyncPrincipalCacheFillerMonitor
	implements AsyncPrincipalCacheFillerMonitorMBean {

		/**
		 * Negative input means unknown: with no installed instance the interval arrives as -1 and
		 * shows as a question mark, and a null formatted result also becomes one.
		 */
		private static final String formatDurationMs(long ms) {
			if (ms < 0)
				return "?";
			return Objects.toString(DurationFormats.getFormattedDuration(ms), "?");
		}

		private static final String formatDate(Date date) {
			if (date == null)
				return "?";
			return DateFormats.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(date);
		}

		/**
		 * Each getter copies the static instance into a local before using it, so a concurrent
		 * stop that nulls the field between the check and the use cannot cause a null dereference;
		 * with no instance the defaults are null dates and -1.
		 */
		private static final class Values {
			private Values() {}
			public final Date getLastRefresh() {
				return currentTask(RepeatingPrincipalCacheRefreshTask::getLastRefresh, null);
			}
			public final Date getNextRefresh() {
				return currentTask(RepeatingPrincipalCacheRefreshTask::getNextRefresh, null);
			}
			public final long getRefreshIntervalMs() {
				return currentTask(RepeatingPrincipalCacheRefreshTask::getRefreshIntervalMs, -1L);
			}
			private final <T> T currentTask(Function<RepeatingPrincipalCacheRefreshTask, T> getValue, T defaultValue) {
				AsyncPrincipalCacheFiller currentInstance = instance;
				if (currentInstance == null)
					return defaultValue;
				return getValue.apply(currentInstance.repeatingRefreshTask);
			}
		}

		private final Values values = new Values();

		private AsyncPrincipalCacheFillerMonitor() {}

		@Override
		public final String getLastRefresh() {
			return formatDate(values.getLastRefresh());
		}

		@Override
		public final String getNextRefresh() {
			return formatDate(values.getNextRefresh());
		}

		@Override
		public final String getRefreshInterval() {
			return formatDurationMs(values.getRefreshIntervalMs());
		}

		@Override
		public final String getDescription() {
			return "See the asyncFill and asyncRefresh meters for more info.";
		}
	}

	private static abstract class AbstractOperation implements Runnable {

		final PrincipalCacheFiller filler;

		final PrincipalCacheFiller.Parameters params;

		private Date started;

		/**
		 * Set only by onSuccess, which runs before the timer resource closes, so the duration log
		 * line can tell a completed run from an aborted one.
		 */
		private boolean succeeded = false;

		AbstractOperation(PrincipalCacheFiller filler, PrincipalCacheFiller.Parameters params) {
			this.filler = filler;
			this.params = params;
		}

		@Override
		public final void run() {
			this.started = new Date();
			Debug.logInfo(this + " starting.");
			// Hands this run's requested freshness to Principal_ and initialises ThreadLocalData_
			// before any loading; the finally block ends that data on every exit path, failures
			// included.
			Principal_.setRequestedFreshness(params.getTracker().getRequestedFreshness());
			ThreadLocalData_.init();
			try {
				// notifyDuration is the timer's callback; because onSuccess runs inside the
				// try-with-resources, succeeded is already true when the resource closes after a
				// completed run.
				try (Resource runningTimer = getMeter().getTimer().start(this::notifyDuration)) {
					runImpl();
					onSuccess();
				}
			}
			catch (InterruptedException e) {
				// An interrupt, such as the one stopAndCancel sends, ends the run without posting
				// an event; it is logged with its stack trace and followed by a 250 ms pause
				// before returning.
				Debug.logInfo(Debug.cache, e,
						this + " aborted (cancelled during shutdown or UserDirectory"
						+ " modification/switch)."); // e is the stacktrace
				ThreadsUtil.tryToSleep(250);
			}
			catch (RuntimeException e) {
				// Other runtime failures are logged and swallowed, so no success event is posted
				// but the caller's onAfterRun still reschedules.
				Debug.logSevere(e, "Unexpected error encountered during " + this);
			}
			finally {
				ThreadLocalData_.onRequestEnded();
			}
		}

		abstract void runImpl() throws InterruptedException;

		abstract Meter getMeter();

		abstract AsyncPrincipalCacheFillOperationEvent createEvent(Date started, Date stopped);

		/**
		 * The event carries the start time recorded in run and the current time as the stop time.
		 */
		private final void onSuccess() {
			succeeded = true;
			ServerAdmin.events.post(createEvent(started, new Date()));
		}

		/**
		 * Reports elapsed time and the size of the tracker's processed-principal collection; a
		 * null formatted duration prints as 0.
		 */
		private final void notifyDuration(Duration duration) {
			Debug.logInfo(this + " " + (succeeded ? "succeeded" : "aborted")
					+ " (" + Objects.toString(DurationFormats.getFormattedDuration(duration), "0") + ")"
					+ "; "
					+ "processed "
					+ NumberFormats.getWholeNumberFormat().format(params.getTracker().getProcessedPrincipals().size())
					+ " principals.");
		}
	}

	/**
	 * Initial load: calls the filler's init and reports on the asyncFill meter with an initialize
	 * event.
	 */
	private static final class InitializerOperation extends AbstractOperation {

		private InitializerOperation(PrincipalCacheFiller filler, PrincipalCacheFiller.Parameters params) {
			super(filler, params);
		}

		@Override
		public final String toString() {
			return "Async principal cache initialization";
		}

		@Override
		public final boolean equals(Object other) {
			// Any two InitializerOperation objects are equal regardless of filler or parameters;
			// equality compares only the operation kind.
			if (other instanceof InitializerOperation)
				return true;
			else
				return false;
		}

		@Override
		final void runImpl() throws InterruptedException {
			 filler.init(params);
		}

		@Override
		final Meter getMeter() {
			return Meter.cacheAsyncFill;
		}

		@Override
		final AsyncPrincipalCacheFillOperationEvent createEvent(Date started, Date stopped) {
			return new AsyncPrincipalCacheInitializeEvent(
					params.getTracker().getRequestedFreshness(),
					started, stopped);
		}
	}

	/**
	 * Periodic refresh: calls update instead of init and reports on the asyncRefresh meter with a
	 * refresh event.
	 */
	private static final class UpdaterOperation extends AbstractOperation {

		private UpdaterOperation(PrincipalCacheFiller filler, PrincipalCacheFiller.Parameters params) {
			super(filler, params);
		}

		@Override
		public final String toString() {
			return "Async principal cache refresh";
		}

		@Override
		public final boolean equals(Object other) {
			if (other instanceof UpdaterOperation)
				return true;
			else
				return false;
		}

		@Override
		final Meter getMeter() {
			return Meter.cacheAsyncRefresh;
		}

		@Override
		final void runImpl() throws InterruptedException {
			filler.update(params);
		}

		@Override
		final AsyncPrincipalCacheFillOperationEvent createEvent(Date started, Date stopped) {
			return new AsyncPrincipalCacheRefreshEvent(
					params.getTracker().getRequestedFreshness(),
					started, stopped);
		}
	}

	/**
	 * Replaced by start and cleared by stop under the class lock; the monitor reads it without
	 * that lock.
	 */
	private static AsyncPrincipalCacheFiller instance = null;

	/**
	 * Starts the cache filler thread, replacing any previously started instance.
	 * 
	 * @param refreshRunTimeMs the base time for the repeating refresh task.
	 * 
	 * @param refreshIntervalMs the interval between refreshes.
	 */
	public static final synchronized void start(long refreshRunTimeMs, long refreshIntervalMs) {
		// Stopping first cancels and interrupts any earlier instance before the new one is
		// created; if starting fails, the new instance stays installed, so a later stop still
		// cancels its refresh task.
		stop();
		instance = new AsyncPrincipalCacheFiller(refreshRunTimeMs, refreshIntervalMs);
		try {
			instance.start();
		}
		catch (Exception e) {
			Debug.logSevere(e, "Failed to start cache thread");
		}
	}

	/**
	 * Stops the cache filler, canceling the repeating refresh task and 
	 * interrupting the currently running task, if any.
	 */
	public static final synchronized void stop() {
		// With nothing installed this returns at once; otherwise the instance is cleared even when
		// cancelling throws.
		if (instance == null) {
			return;
		}
		try {
			instance.stopAndCancel();
		}
		catch (Exception e) {
			Debug.logError(e, "Unexpected error attempting to stop/cancel the principal cache filler/refresh task");
		}
		instance = null;
	}

	public static final PrincipalCacheFiller.Tracker createTracker(Date requestedFreshness) {
		return new PrincipalCacheFiller.DefaultTracker(requestedFreshness);
	}

	public static final String INITIAL_FILL_TASK_THREAD_NAME = "principal-cache-fill";
	
	public static final boolean isCurrentThread() {
		// Identifies filler work by thread name alone, so any thread named either the initial fill
		// name or principal-cache-refresh counts.
		if (StringUtils.equalsAny(Thread.currentThread().getName(), INITIAL_FILL_TASK_THREAD_NAME, "principal-cache-refresh")) {
			return true;
		} else {
			return false;
		}
	}

	private final class InitialFillTask implements Runnable {
		@Override
		public final void run() {
			// Polls once a second until records can be appended; a stopped filler ends the wait.
			while(!Engine.startup.getIsSafeToAppendRecords()) {
				if (!repeatingRefreshTask.isActive())
					return;
				Debug.logInfo(Debug.cache, "Waiting to start filling principal cache.");
				ThreadsUtil.tryToSleep(1000L);
			}
			fill();
		}
	}
	
	private final RepeatingPrincipalCacheRefreshTask repeatingRefreshTask;
	
	/**
	 * Guards against starting the same instance twice; changed only under the instance lock.
	 */
	private boolean started = false;

	/**
	 * The thread running a fill or refresh, kept so stopAndCancel can interrupt it; set and
	 * cleared in pairs around each run.
	 */
	private Thread currentlyRunningTaskThread;
	
	/**
	 * Unlike createParameters, binds the given directory as a constant, so a directory switch
	 * during the run is not seen through getUserDirectory.
	 */
	public static final PrincipalCacheFiller.Parameters createDefaultParameters(UserDirectory directory, Date now, Date requestedFreshness) {
		return DefaultPrincipalCacheFillerParameters.createInstance(
				SuppliersUtil.forConstantValue(directory),
				now, requestedFreshness);
	}

	private static final UserDirectory getCurrentUserDirectory() {
		return AuthProvider.getCurrentUserDirectory();
	}

	private static final boolean isLastRefreshTimeOkayForInitialFill() {
		// Read from server properties on each call, true when the property is unset.
		return SimpleProperties.loadBoolean(
				ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults(),
				"CacheThread_initial_fill_freshness_use_last_refresh", true);
	}
	
	private AsyncPrincipalCacheFiller(long refreshRunTimeMs, long refreshIntervalMs) {
		// The refresh task gets this::refresh as its callback, so each scheduled run re-enters
		// this instance.
		this.repeatingRefreshTask = RepeatingPrincipalCacheRefreshTask.createInstance(
				this::refresh, refreshIntervalMs, refreshRunTimeMs);
	}

	private final synchronized void start() {
		// A second call throws IllegalStateException; the flag is set only after the thread has
		// been started.
		if (started) {
			throw new IllegalStateException();
		}
		createInitialFillThread().start();
		started = true;
	}

	private final synchronized Thread createInitialFillThread() {
		Thread firstFill = new Thread(new InitialFillTask(), INITIAL_FILL_TASK_THREAD_NAME);
		// Daemon, so a pending initial fill does not keep the JVM alive at shutdown.
		firstFill.setDaemon(true);
		return firstFill;
	}

	private final synchronized void stopAndCancel() {
		// Cancelling first means work ending after the interrupt sees an inactive task, so
		// onAfterRun does not reschedule it.
		repeatingRefreshTask.cancel();
		Thread currentTask = currentlyRunningTaskThread;
		if (currentTask != null) {
			currentTask.interrupt();
		}
	}

	private final void fill() {
		setCurrentlyRunningTaskThread();
		try {
			// Checks the task again after the wait, since stop may have run after the last poll;
			// the thread record is cleared even if the run throws.
			if (repeatingRefreshTask.isActive())
				run(true);
		}
		finally {
			clearCurrentlyRunningTaskThread();
		}
	}

	private final void refresh() {
		// Refresh failures are logged so that freeing invalid cache entries still runs afterwards,
		// each step in its own try.
		setCurrentlyRunningTaskThread();
		try {
			run(false);
		}
		catch (Exception e) {
			Debug.logError(e, "Unexpected error updating principal cache");
		}
		finally {
			clearCurrentlyRunningTaskThread();
		}
		try {
			CacheManager.clearInvalid();
		}
		catch (Exception e) {
			Debug.logError(e, "Unexpected error freeing invalid objects from cache");
		}
	}

	private final synchronized void setCurrentlyRunningTaskThread() {
		// Throws if a thread is already recorded, so a fill and a refresh on one instance fail
		// rather than overlap.
		if (currentlyRunningTaskThread != null) {
			throw new IllegalStateException("Current task thread already set.");
		}
		currentlyRunningTaskThread = Thread.currentThread();
	}

	private final synchronized void clearCurrentlyRunningTaskThread() {
		if (currentlyRunningTaskThread == null) {
			throw new IllegalStateException("No current task thread.");
		}
		// Clearing must happen on the thread that set the record; otherwise this throws and the
		// record stays in place.
		if (! Thread.currentThread().equals(currentlyRunningTaskThread)) {
			throw new IllegalStateException("Current task thread is not the current thread.");
		}
		currentlyRunningTaskThread = null;
	}

	private final boolean withActiveRefreshTask(Consumer<RepeatingPrincipalCacheRefreshTask> callback) {
		if (repeatingRefreshTask.isActive()) {
			callback.accept(repeatingRefreshTask);
			return true;
		}
		return false;
	}

	/**
	 * The initial fill always runs; a refresh only runs while the refresh 
	 * task is active.
	 */
	private final boolean shouldRun(boolean initial) {
		if (initial) {
			return true;
		}
		return repeatingRefreshTask.isActive();
	}

	/**
	 * Called after the operation retrieved from {@link #createOperation} has 
	 * run, whether or not it succeeded.
	 */
	private final void onAfterRun(boolean initial) {
		if (initial) {
			// After the initial fill the repeating task is scheduled for the first time, after a
			// refresh it is told the run ended; both are skipped once stop has cancelled the task,
			// while the profile refresh request is always made.
			withActiveRefreshTask(RepeatingPrincipalCacheRefreshTask::schedule);
		}
		else {
			withActiveRefreshTask(RepeatingPrincipalCacheRefreshTask::onAfterRun);
		}
		PrincipalUtil.requestOutdatedProfileRefresh();
	}

	private final void run(boolean initial) {
		if (! shouldRun(initial)) {
			return;
		}
		try {
			Runnable operation = createOperation(initial);
			operation.run();
		}
		finally {
			// In finally, so scheduling continues even when building the operation throws, for
			// example while fetching the current user directory's filler.
			onAfterRun(initial);
		}
	}

	private final Runnable createOperation(boolean initial) {
		if (initial) {
			// The filler comes from the directory current at creation time, while the parameters
			// re-read the directory on each getUserDirectory call.
			return new InitializerOperation(getCurrentUserDirectory().getPrincipalCacheFiller(), createParameters());
		}
		else {
			return new UpdaterOperation(getCurrentUserDirectory().getPrincipalCacheFiller(), createParameters());
		}
	}

	private final DefaultPrincipalCacheFillerParameters createParameters() {
		return DefaultPrincipalCacheFillerParameters.createInstance(
				AsyncPrincipalCacheFiller::getCurrentUserDirectory,
				new Date(), getRequestedFreshness());
	}

	private final Date getRequestedFreshness() {
		// On the initial fill no next refresh exists yet, so with the property at its default of
		// true the last refresh time is used; if that is null too, the parameters fall back to
		// their capture time.
		Date nextRefresh = repeatingRefreshTask.getNextRefresh();
		if (nextRefresh != null) { // a refresh has already been scheduled
			return nextRefresh;
		}
		// else no refresh has been scheduled yet
		else if (isLastRefreshTimeOkayForInitialFill()) {
			return repeatingRefreshTask.getLastRefresh();
		}
		else {
			return null;
		}
	}
}
