/*
 * Drives one module's periodic refresh with a small state machine over a fixed-delay timer. Option
 * changes and module state changes become a ScheduleRequest that applyScheduleRequest applies.
 * Starting schedules the timer at once, while reschedule and stop requests are only recorded in
 * status and take effect at the next tick in executeCommand. A reschedule lets the current timer
 * end and waits for that tick's response before scheduling a new one. RequestFailureTracker
 * lengthens the interval after repeated failures and stops refreshing after twenty in a row.
 */
package com.bralatix.gwt.traction.client.rpc;

/**
 * Provides basic auto-refresh functionality for a module.
 */
public final class DefaultAutoRefreshManager<T> extends AbstractAutoRefreshManager<T>
{
    /**
     * Every state except STOPPED counts as active. DESCHEDULED_RESCHEDULE_WAITING means no timer
     * is running and the next response will schedule one.
     */
    private enum ScheduleStatus
    {
        STOPPED, //
        ACTIVe, //
        ACTIVE_RESCHEDULE_REQUESTED, //
        DESCHEDULED_RESCHEDULE_WAITING, //
        ACTIVE_STOP_REQUESTED
    }

    private enum ScheduleRequest
    {
        NONE, //
        START, //
        RESCHEDULE, //
        STOP, //
        STOP_TOO_MANY_FAILURES;

        /**
         * Enabling or disabling wins over an interval change, and an interval change matters only
         * while running. A switch between the two enabled modes gives NONE, because executeCommand
         * reads the mode on each tick.
         */
        public static final ScheduleRequest get(Options options, Options newOptions, boolean running)
        {
            final boolean newEnabled = newOptions.isEnabled();
            if (options.isEnabled() != newEnabled)
            {
                if (newEnabled)
                    return START;
                else
                    return STOP;
            }

            if (running && (options.getIntervalSeconds() != newOptions.getIntervalSeconds()))
                return RESCHEDULE;

            return NONE;
        }

        /**
         * Compares the actual state with the desired one, e.g. running while the module is no
         * longer alive gives STOP.
         */
        public static final ScheduleRequest get(boolean running, boolean shouldBeActive)
        {
            if (running)
            {
                if (shouldBeActive)
                    return NONE;
                else
                    return STOP;
            }
            else
            {
                if (shouldBeActive)
                    return START;
                else
                    return NONE;
            }
        }
    }

    private enum FailureMode
    {
        NONE, RESCHEDULE, STOP
    }

    /**
     * Counts consecutive request failures while active and derives a backed-off interval from the
     * configured one.
     */
    private final class RequestFailureTracker
    {
        private int consecutiveFailures = 0;
        private int alternativeIntervalSeconds = -1;

        public final FailureMode onFailure()
        {
            if (DefaultAutoRefreshManager.this.isActive())
            {
                this.consecutiveFailures++;
                // The backed-off interval changes at 2, 5 and 10 failures, and each change asks
                // for a reschedule; at 20 failures it asks the manager to stop.
                if (updateAlternativeIntervalSeconds())
                    return FailureMode.RESCHEDULE;
                else if (this.consecutiveFailures == 20)
                    return FailureMode.STOP;
            }

            return FailureMode.NONE;
        }

        public final boolean onSuccess()
        {
            // Without a backed-off interval only the count is reset. If one was in use, clearing
            // it returns true so the caller reschedules at the configured interval.
            if (!DefaultAutoRefreshManager.this.isActive() || this.alternativeIntervalSeconds == -1)
            {
                this.consecutiveFailures = 0;
                return false;
            }

            clear();
            return true;
        }

        public final boolean onNewOptions()
        {
            // Recomputes from the new options, which setOptions has already stored. It returns
            // true for any nonzero count, even when the count is not 2, 5 or 10 and nothing is
            // recomputed.
            if (this.consecutiveFailures > 0)
            {
                updateAlternativeIntervalSeconds();
                return true;
            }

            return false;
        }

        public final void onStop()
        {
            clear();
        }

        public final int getIntervalSeconds()
        {
            // After a single failure this is still -1, since no backed-off interval has been set
            // yet.
            if (this.consecutiveFailures > 0)
                return this.alternativeIntervalSeconds;
            else
                return -1;
        }

        private final boolean updateAlternativeIntervalSeconds()
        {
            int addSeconds;
            // With a configured 10 seconds, 2 failures give 20s, 5 give 40s and 10 give 310s;
            // other counts leave the interval as it is.
            switch (this.consecutiveFailures)
            {
            case 2:
                addSeconds = 10;
                break;

            case 5:
                addSeconds = 30;
                break;

            case 10:
                addSeconds = 5 * 60;
                break;

            default:
                addSeconds = 0;
                break;
            }

            if (addSeconds == 0)
                return false;

            this.alternativeIntervalSeconds = DefaultAutoRefreshManager.this.options.getIntervalSeconds() + addSeconds;
            return true;
        }

        private final void clear()
        {
            this.consecutiveFailures = 0;
            this.alternativeIntervalSeconds = -1;
        }
    }

    private ScheduleStatus status = ScheduleStatus.STOPPED;
    private final RequestFailureTracker reqFailures = new RequestFailureTracker();

    public DefaultAutoRefreshManager(ContainingModule<T> module, Options initialOptions)
    {
        super(module, initialOptions);
    }

    @Override
    public final boolean isActive()
    {
        return this.status != ScheduleStatus.STOPPED;
    }

    @Override
    public final void onModuleStateChanged()
    {
        applyScheduleRequest(ScheduleRequest.get(isActive(), shouldBeActive()));
    }

    @Override
    protected final void onSetOptions(Options oldOptions, Options newOptions)
    {
        ScheduleRequest request = ScheduleRequest.get(oldOptions, newOptions, isActive());
        // Counted failures turn NONE into a reschedule, so the backed-off interval follows the new
        // configured interval; a START or STOP request is kept as it is.
        if (this.reqFailures.onNewOptions() && request == ScheduleRequest.NONE)
            request = ScheduleRequest.RESCHEDULE;

        applyScheduleRequest(request);
    }

    @Override
    @SuppressWarnings("boxing")
    protected final boolean executeCommand()
    {
        final boolean shouldRun;
        final boolean reschedule;
        // Maps the current status to whether this tick sends a request and whether the timer
        // should end for a reschedule.
        switch (this.status)
        {
        case ACTIVe:
            shouldRun = true;
            reschedule = false;
            break;

        case ACTIVE_RESCHEDULE_REQUESTED:
            shouldRun = true;
            reschedule = true;
            break;

        case ACTIVE_STOP_REQUESTED:
            shouldRun = false;
            reschedule = false;
            this.reqFailures.onStop();
            this.status = ScheduleStatus.STOPPED;
            logInfo("Stopped auto-refresh.");
            break;

        // STOPPED and DESCHEDULED_RESCHEDULE_WAITING send nothing and end the timer.
        default:
            shouldRun = false;
            reschedule = false;
            break;
        }

        if (shouldRun)
        {
            final boolean previewMode = this.options.usePreviewMode();
            this.module.requestAutoRefresh(new AutoRefreshRequestCallback(previewMode), previewMode);
        }

        // Returning false ends this timer. The response to the request just sent calls reschedule,
        // which starts a new timer with the current interval.
        if (reschedule)
        {
            this.status = ScheduleStatus.DESCHEDULED_RESCHEDULE_WAITING;
            return false;
        }
        else
            return shouldRun;
    }

    @Override
    protected final void onRequestFailure(Throwable caught)
    {
        final FailureMode failureMode = this.reqFailures.onFailure();
        switch (failureMode)
        {
        case RESCHEDULE:
            reschedule();
            break;

        case STOP:
            applyScheduleRequest(ScheduleRequest.STOP_TOO_MANY_FAILURES);
            break;

        default:
            // With no change from the tracker, a pending reschedule still completes on failure;
            // otherwise no timer would run again.
            if (this.status == ScheduleStatus.DESCHEDULED_RESCHEDULE_WAITING)
                reschedule();
            break;
        }

        this.module.onFailure(caught);
    }

    @Override
    protected final void onRequestSuccess(T result, boolean previewMode)
    {
        boolean alternativeScheduleCleared = this.reqFailures.onSuccess();
        // A success also completes a pending reschedule, or returns to the configured interval
        // once a backed-off one is cleared.
        if (this.status == ScheduleStatus.DESCHEDULED_RESCHEDULE_WAITING || alternativeScheduleCleared)
            reschedule();

        this.module.onSuccess(result, previewMode);
    }

    private final void applyScheduleRequest(ScheduleRequest request)
    {
        switch (request)
        {
        case START:
            start();
            break;

        case RESCHEDULE:
            // Recorded only; executeCommand acts on it at the timer's next tick.
            this.status = ScheduleStatus.ACTIVE_RESCHEDULE_REQUESTED;
            break;

        case STOP:
            stop("user-requested");
            break;

        case STOP_TOO_MANY_FAILURES:
            stop("too many request failures");
            break;

        default:
            break;
        }
    }

    private final void start()
    {
        schedule("Starting");
    }

    private final void reschedule()
    {
        schedule("Rescheduling");
    }

    private final void stop(String reason)
    {
        // Marks the stop; a running timer ends at its next execution.
        if (this.status == ScheduleStatus.DESCHEDULED_RESCHEDULE_WAITING)
        {
            // No timer is running, so the stop completes at once.
            this.reqFailures.onStop();
            this.status = ScheduleStatus.STOPPED;
            logInfo("Stopped auto-refresh (" + reason + ").");
            return;
        }
        this.status = ScheduleStatus.ACTIVE_STOP_REQUESTED;
        logInfo("Stopping auto-refresh (" + reason + ")...");
    }

    private final boolean shouldBeActive()
    {
        // Refreshing is wanted only when the options enable it and the module reports itself
        // alive.
        if (!this.options.isEnabled() || !this.module.isAlive())
            return false;

        return true;
    }

    @SuppressWarnings("boxing")
    private final void schedule(String op)
    {
        // -1 when no failures are counted or no backed-off interval is set.
        int intervalSeconds = this.reqFailures.getIntervalSeconds();
        if (intervalSeconds != -1)
        {
            logInfo(op + " auto-refresh (using elongated interval " + intervalSeconds + "s due to consecutive request failures).");
        }
        else
        {
            intervalSeconds = this.options.getIntervalSeconds();
            logInfo(op + " auto-refresh (using configured interval " + intervalSeconds + "s).");
        }

        schedule(intervalSeconds);
        // Set after scheduling, which also replaces any pending reschedule or stop mark.
        this.status = ScheduleStatus.ACTIVe;
    }
}
