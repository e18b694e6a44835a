/*
 * Runs the principal cache fill on background threads. start() replaces any previous static
 * instance, whose constructor builds a repeating refresh task that calls refresh(), and then
 * launches a daemon thread that waits until the server accepts record appends and performs one
 * initial fill. Both paths go through run(), which wraps the current user directory's
 * PrincipalCacheFiller in an init or update operation; afterwards it either schedules the
 * repeating task (after the initial fill) or notifies it (after a refresh). The thread doing the
 * work is recorded so stop() can cancel the repeating task and interrupt that thread, and a JMX
 * monitor reads refresh times from whichever instance is current.
 */
package core.traction.server.background;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.admin.PrincipalCacheFiller;
import com.bralatix.sdk.admin.PrincipalCacheFiller.DefaultTracker;
import com.bralatix.sdk.admin.PrincipalCacheFiller.Parameters;
import com.bralatix.sdk.admin.PrincipalCacheFiller.Tracker;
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

import org.apache.commons.lang3.Strings;

import tsi.admin.ServerAdmin;
import tsi.auth.AuthProvider;
import tsi.cache.CacheManager;
import tsi.sdk.admin.principal.PrincipalUtil;
import tsi.sdk.admin.principal.Principal_;
import tsi.util.ThreadLocalData_;

public final class AsyncPrincipalCacheFiller {


    /**
     * JMX provider that registers the shared static monitor, so the bean is the same object across
     * restarts while its values follow whatever instance is current.
     */
    public static final class MBeans extends JmxBeanProvider {
        
        public MBeans(Configuration config) { super(config); }

        @Override
        public void registerJmxBeans(JmxRegistry registry) {
            registry.addMBean(monitor);
        }
    }


    public interface AsyncPrincipalCacheFillerMonitorMBean {
        String getLastRefresh();
        String getNextRefresh();
        String getRefreshInterval();
        String getDescription();
    }


    private static final class AsyncPrincipalCacheFillerMonitor implements AsyncPrincipalCacheFillerMonitorMBean {


        /**
         * Negative durations, including the -1 that Values returns when no instance exists, print
         * as "?"; a null from the formatter also becomes "?".
         */
        private final static String formatDurationMs(long durationMs) {
            if (durationMs < 0L)
                return "?";

            return Objects.toString(DurationFormats.getFormattedDuration(durationMs), "?");
        }

        /**
         * A null date, as when no filler instance exists or the task reports none, prints as "?".
         */
        private final static String formatDate(Date date) {
            if (date == null)
                return "?";

            return DateFormats.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(date);
        }


        private final static class Values {
            
            public final Date getLastRefresh() { 
                return currentTask(RepeatingPrincipalCacheRefreshTask::getLastRefresh, null);
            }

            public final Date getNextRefresh() {
                return currentTask(RepeatingPrincipalCacheRefreshTask::getNextRefresh, null); 
            }

            public final long getRefreshIntervalMs() {
                return currentTask(RepeatingPrincipalCacheRefreshTask::getRefreshIntervalMs, -1L);
            }

            /**
             * Reads the static instance once into a local so that a concurrent stop() clearing it
             * cannot cause a null dereference between the check and the use; with no instance the
             * given default is returned.
             */
            private final <T> T currentTask(Function<RepeatingPrincipalCacheRefreshTask, T> getValue, T defaultValue) {

                final AsyncPrincipalCacheFiller currentInstance = AsyncPrincipalCacheFiller.instance;
                if (currentInstance == null)
                    return defaultValue;

                return getValue.apply(currentInstance.repeatingRefreshTask);
            }
        }
        

        private final Values values = new Values();
        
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
    

    private static final AsyncPrincipalCacheFillerMonitor monitor = new AsyncPrincipalCacheFillerMonitor();


    public static final String INITIAL_FILL_TASK_THREAD_NAME = "principal-cache-fill";
    


    /**
     * Common run sequence for the init and update operations; subclasses supply the filler call,
     * the meter that times it and the event posted on success.
     */
    private static abstract class AbstractOperation implements Runnable  {


        final PrincipalCacheFiller filler;
        final Parameters params;
          
        private Date started;
        /**
         * Set only by onSuccess, so the duration log reports "aborted" for any run whose filler
         * call did not return normally.
         */
        private boolean succeeded = false;       


        AbstractOperation(PrincipalCacheFiller filler, Parameters params)  {
            this.filler = filler;
            this.params = params;
        }

        
        @Override
        public final void run() {

            this.started = new Date();

            Debug.logInfo(this + " starting.");


            // The tracker's requested freshness is handed to Principal_ and the thread-local data
            // is initialised before any work; onRequestEnded in the finally block pairs with init
            // on every exit path.
            Principal_.setRequestedFreshness(params.getTracker().getRequestedFreshness());
            ThreadLocalData_.init();


            // Closing the timer calls notifyDuration with the elapsed time; try-with-resources
            // closes it before either catch block runs, so the succeeded/aborted line is logged
            // ahead of the messages below.
            try (final Resource runningTimer = getMeter().getTimer().start(this::notifyDuration)) {
                runImpl();
                onSuccess();
            }
            catch (InterruptedException e) {

                
                // An interrupt from stopAndCancel ends up here; the run finishes without posting
                // an event and with succeeded still false.
                Debug.logInfo(Debug.cache, e, this + " aborted (cancelled during shutdown or UserDirectory modification/switch).");
                ThreadsUtil.tryToSleep(250L);
                return;
            }
            catch (RuntimeException e) {
                // Runtime failures are logged and swallowed, so the caller of run() sees a normal
                // return.
                Debug.logSevere(e, "Unexpected error encountered during " + this);
                return;
            }
            finally {
                ThreadLocalData_.onRequestEnded();
            }
        }
 
        abstract void runImpl() throws InterruptedException;

        abstract Meter getMeter();

        abstract AsyncPrincipalCacheFillOperationEvent createEvent(Date startTime, Date stopTime);

        private final void onSuccess() {
            succeeded = true;
            Engine.events.post(createEvent(started, new Date()));
        }

        /**
         * Logs the elapsed duration (a null formatted value shows as "0") and how many principals
         * the tracker recorded as processed.
         */
        private final void notifyDuration(Duration duration) {
            Debug.logInfo(this + " " + (succeeded ? "succeeded" : "aborted") + " (" 
                + Objects.toString(DurationFormats.getFormattedDuration(duration), "0") + "); "
                + "processed " + NumberFormats.getWholeNumberFormat().format(params.getTracker().getProcessedPrincipals().size()) + " principals.");
        }

    }

    private static final class InitializerOperation extends AbstractOperation {

        private InitializerOperation(PrincipalCacheFiller filler, Parameters params) {
            super(filler, params);
        }

        @Override
        public final String toString() {
            return "Async principal cache initialization";
        }

        /**
         * Any two initializer operations compare equal regardless of their filler or parameters.
         */
        @Override
        public final boolean equals(Object other) {
            if (other instanceof InitializerOperation)
                return true;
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
        final AsyncPrincipalCacheFillOperationEvent createEvent(Date startTime, Date stopTime) {
            return new AsyncPrincipalCacheInitializeEvent(params.getTracker().getRequestedFreshness(), startTime, stopTime);
        }
    }

    private static final class UpdaterOperation extends AbstractOperation {

        private UpdaterOperation(PrincipalCacheFiller filler, Parameters params) {
            super(filler, params);
        }

        @Override
        public final String toString() {
            return "Async principal cache refresh";
        }

        /**
         * Any two updater operations compare equal regardless of their filler or parameters.
         */
        @Override
        public final boolean equals(Object other) {
            if (other instanceof UpdaterOperation)
                return true;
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
        final AsyncPrincipalCacheFillOperationEvent createEvent(Date startTime, Date stopTime) {
            return new AsyncPrincipalCacheRefreshEvent(params.getTracker().getRequestedFreshness(), startTime, stopTime);
        }
    }


    /**
     * Always discards the previous instance through stop() before building a new one, so only one
     * instance is referenced at a time; a failure while starting is logged and the new instance
     * stays in place.
     */
    public static final synchronized void start(long baseTimeMillis, long intervalMs) {
        stop();

        instance = new AsyncPrincipalCacheFiller(baseTimeMillis, intervalMs);
        try {
            instance.start(); 
        }
        catch (Exception e) {
            Debug.logSevere(e, "Failed to start cache thread");
        }
    }

    /**
     * Cancels and interrupts the current instance, then drops it even if cancelling threw; with no
     * instance this does nothing.
     */
    public static final synchronized void stop() {

        if (instance == null)
            return;

        try {
            instance.stopAndCancel();
        }
        catch (Exception e) {
            Debug.logError(e, "Unexpected error attempting to stop/cancel the principal cache filler/refresh task");
        }
        
        instance = null;
    }

    public static final Tracker createTracker(Date requestedFreshness) {
        return new DefaultTracker(requestedFreshness);
    }

    /**
     * True on a thread named like the initial fill thread or "principal-cache-refresh"; the check
     * goes by thread name only.
     */
    public static final boolean isCurrentThread() {
        if (Strings.CS.equalsAny(Thread.currentThread().getName(), INITIAL_FILL_TASK_THREAD_NAME, "principal-cache-refresh"))
            return true;

        return false;
    }
    
    /**
     * Unlike createParameters, the directory here is fixed to the argument through a constant
     * supplier rather than re-read from AuthProvider.
     */
    public static final Parameters createDefaultParameters(UserDirectory userDirectory, Date now, Date requestedFreshness) {
        return DefaultPrincipalCacheFillerParameters.createInstance(SuppliersUtil.forConstantValue(userDirectory), now, requestedFreshness);
    }


    private static final UserDirectory getCurrentUserDirectory() {
        return AuthProvider.getCurrentUserDirectory();
    }

    /**
     * Server property, default true, deciding whether getRequestedFreshness may fall back to the
     * last refresh time.
     */
    private static final boolean isLastRefreshTimeOkayForInitialFill() {
        return SimpleProperties.loadBoolean(
                ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults(), 
                "CacheThread_initial_fill_freshness_use_last_refresh", 
                true);
    }


    /**
     * Current filler, replaced and cleared only under the class lock in start() and stop(); the
     * monitor reads it without that lock.
     */
    private static AsyncPrincipalCacheFiller instance;

    private final class InitialFillTask implements Runnable {
        @Override
        public final void run() {
            
            // Filling must wait until the server is ready to append records.
            while (!Engine.startup.getIsSafeToAppendRecords()) { 
                // Polls once a second; if stop() has cancelled the refresh task in the meantime,
                // the thread exits without filling.
                if (!repeatingRefreshTask.isActive())
                    return;
                Debug.logInfo(Debug.cache, "Waiting to start filling principal cache.");
                ThreadsUtil.tryToSleep(1000L); 
            }
            
            fill();
        }
    }

    /**
     * Repeating task that calls refresh(); this class schedules it only after the initial fill,
     * through onAfterRun.
     */
    private final RepeatingPrincipalCacheRefreshTask repeatingRefreshTask;

    private boolean started = false;
    /**
     * Thread currently inside fill() or refresh(), which stopAndCancel interrupts. It is set and
     * cleared under the instance lock, and setting it while already set throws, so the two never
     * overlap.
     */
    private Thread currentlyRunningTaskThread;


    private AsyncPrincipalCacheFiller(long baseTimeMs, long intervalMs) {
        this.repeatingRefreshTask = RepeatingPrincipalCacheRefreshTask.createInstance(this::refresh, intervalMs, baseTimeMs);
    }

    /**
     * A second call on the same instance throws; the static start() always uses a fresh instance.
     */
    private final synchronized void start() {
        if (started)
            throw new IllegalStateException();

        createInitialFillThread().start();

        this.started = true;
    }

    private final synchronized Thread createInitialFillThread() {
        final Thread firstFill = new Thread(new InitialFillTask(), INITIAL_FILL_TASK_THREAD_NAME);
        firstFill.setDaemon(true);
        return firstFill;
    }

    /**
     * Cancelling first means the interrupted operation's onAfterRun finds the task inactive and
     * schedules nothing.
     */
    private final synchronized void stopAndCancel() {
        this.repeatingRefreshTask.cancel();

        final Thread currentTask = currentlyRunningTaskThread;
        if (currentTask != null) {
            currentTask.interrupt();
        }
    }

    
    /**
     * run(true) itself ignores whether the task is active, so a cancellation that arrives after
     * the wait loop is caught by the check here.
     */
    private final void fill() {
        setCurrentlyRunningTaskThread();
        try {
            if (repeatingRefreshTask.isActive())
                run(true);
        } finally {
            clearCurrentlyRunningTaskThread();
        }
    }

    /**
     * Callback of the repeating task: it runs an update, then asks CacheManager to drop invalid
     * entries, logging each step's failures separately so the second step still runs after the
     * first fails. setCurrentlyRunningTaskThread sits outside the try, so its exception reaches
     * the task.
     */
    private final void refresh() {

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
        
        if (currentlyRunningTaskThread != null)
            throw new IllegalStateException("Current task thread already set.");
        
        this.currentlyRunningTaskThread = Thread.currentThread();
    }

    private final synchronized void clearCurrentlyRunningTaskThread() {
        
        if (currentlyRunningTaskThread == null)
            throw new IllegalStateException("No current task thread.");

        if (!Thread.currentThread().equals(currentlyRunningTaskThread))
            throw new IllegalStateException("Current task thread is not the current thread.");

        this.currentlyRunningTaskThread = null;
    }

    private final boolean withActiveRefreshTask(Consumer<RepeatingPrincipalCacheRefreshTask> callback) {
        if (repeatingRefreshTask.isActive()) {
            callback.accept(repeatingRefreshTask);
            return true;
        }
        return false;
    }

    /**
     * Initial runs are gated in fill() instead; refreshes stop as soon as the task is cancelled.
     */
    private final boolean shouldRun(boolean initial) {

        if (initial)
            return true;
        
        return repeatingRefreshTask.isActive();
    }

    /**
     * After the initial fill the repeating task is scheduled, and after a refresh it is told the
     * run ended; either way nothing happens to it if it was cancelled, while the outdated-profile
     * refresh is requested every time.
     */
    private final void onAfterRun(boolean initial) {
        if (initial) {
            withActiveRefreshTask(RepeatingPrincipalCacheRefreshTask::schedule);
        }
        else {
            withActiveRefreshTask(RepeatingPrincipalCacheRefreshTask::onAfterRun);
        }
        PrincipalUtil.requestOutdatedProfileRefresh();
    }

    private final void run(boolean initial) {

        if (!shouldRun(initial))
            return;

        try {
            final Runnable operation = createOperation(initial);
            // The operation handles its own exceptions, and the finally block runs onAfterRun even
            // if building the operation throws.
            operation.run();
        }
        finally {
            onAfterRun(initial);
        }
    }

    private final Runnable createOperation(boolean initial) {
        return initial? new InitializerOperation(getCurrentUserDirectory().getPrincipalCacheFiller(), createParameters()) : 
                        new UpdaterOperation(getCurrentUserDirectory().getPrincipalCacheFiller(), createParameters());
    }

    private final DefaultPrincipalCacheFillerParameters createParameters() {
        // The user directory supplier re-reads the current directory on each call, while the
        // freshness is computed once, at creation time.
        return DefaultPrincipalCacheFillerParameters.createInstance(AsyncPrincipalCacheFiller::getCurrentUserDirectory, new Date(), getRequestedFreshness());
    }

    /**
     * Prefers the task's next scheduled refresh; failing that, it uses the last refresh if the
     * server property allows it, otherwise null.
     */
    private final Date getRequestedFreshness() {
            
        final Date nextRefresh = repeatingRefreshTask.getNextRefresh();
        if (nextRefresh != null)
            return nextRefresh;
        
        if (isLastRefreshTimeOkayForInitialFill()) 
            return repeatingRefreshTask.getLastRefresh(); 
        
        return null;
    }

}
