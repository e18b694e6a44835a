/*
 * Runs a supplied updater on a daemon Timer at a fixed rate, with run times aligned to a
 * millisecond offset within the day, and tracks the last and next refresh times. createInstance
 * seeds the last refresh one interval before the first aligned slot. schedule starts the Timer,
 * run skips executions that fell more than an interval behind, and cancel stops the Timer for
 * good. onAfterRun works only after schedule has set the next refresh, and rolls both times
 * forward. Mutating methods are synchronized, while the two Date fields are volatile for the
 * unsynchronized getters.
 */
package core.traction.server.background;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.DurationFormats;
import com.bralatix.sdk.util.log.Debug;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

final class RepeatingPrincipalCacheRefreshTask
    extends TimerTask
{
    public static final String THREAD_NAME = "principal-cache-refresh";

    public static final RepeatingPrincipalCacheRefreshTask createInstance(
        final Runnable    p_updater,
        final long        p_refreshIntervalMs,
        final long        p_startTimeMs)
    {
        final long nowTime = System.currentTimeMillis();

        // Example: interval 1 hour, start offset 30 minutes and now 10:50 give a 40-minute delay,
        // so the first slot is 11:30 and the seeded last refresh is 10:30.
        final long delay = getDelayMs(
            new Date(nowTime),
            (int) p_startTimeMs,
            p_refreshIntervalMs);

        final long wouldBeNextRefreshTime = nowTime + delay;

        final long lastRefreshTime = wouldBeNextRefreshTime - p_refreshIntervalMs;

        return new RepeatingPrincipalCacheRefreshTask(
            p_updater,
            p_refreshIntervalMs,
            p_startTimeMs,
            new Date(lastRefreshTime));
    } /* createInstance(...) */

    /**
     * Anchors the day's base time plus p_startTimeMs, takes the signed gap to now modulo the
     * interval, and lifts a negative remainder into [0, interval). With a 1-hour interval and a
     * 00:30 anchor, now 10:50 gives -37,200,000 % 3,600,000 = -1,200,000, plus 3,600,000 =
     * 2,400,000 (40 minutes). An interval of zero makes the remainder throw ArithmeticException.
     */
    @VisibleForTesting
    static final long getDelayMs(
        final Date  p_now,
        final int   p_startTimeMs,
        final long  p_refreshIntervalMs)
    {
        // Pick the point in time in today's day that we'd like to align our cache
        // refresh to, then compute the difference between that wall clock time and
        // right now.  We need to add that difference to the current time.

        final Calendar base = DateFormats.getGregorianCalendarForDay(p_now);

        base.add(
            Calendar.MILLISECOND,
            p_startTimeMs);

        long delayMs = (base.getTime().getTime() - p_now.getTime()) % p_refreshIntervalMs;

            // note that delay may be negative, if our wall clock time is later
            // than our point-of-start of day
        if (delayMs < 0)
        {
            delayMs = delayMs + p_refreshIntervalMs;
        }

        // The result lies in [interval/10, interval + interval/10); at 11:25 in the example above,
        // the 5-minute delay is under 6 minutes, so 65 minutes is returned.
        if (delayMs < (p_refreshIntervalMs / 10))
        {
            // If the first refresh is less than 10% of the interval away, push it
            // back by one full interval.
            final long newDelayMs = delayMs + p_refreshIntervalMs;
            Debug.auth.println(
                "Initial cache refresh delay ",
                DurationFormats.getFormattedDuration(delayMs),
                " from now is too soon (less than 1/10 of refresh interval ",
                DurationFormats.getFormattedDuration(p_refreshIntervalMs),
                "); using initial cache refresh delay ",
                DurationFormats.getFormattedDuration(newDelayMs),
                " instead.");

            return newDelayMs;
        }
        else
        {
            return delayMs;
        }
    } /* getDelayMs(...) */

    private final Runnable  updater;
    private final long      intervalMs;
    private final long      baseTimeMs;
    /**
     * Volatile so the unsynchronized getLastRefresh and getNextRefresh see the latest dates;
     * nextRefresh stays null until schedule runs.
     */
    private volatile Date   lastRefresh;
    private volatile Date   nextRefresh;
    /**
     * Non-null exactly while this task is scheduled; isScheduled reads it.
     */
    private Timer           cacheRefreshTimer;
    private boolean         canceled = false;

    private RepeatingPrincipalCacheRefreshTask(
        final Runnable p_updater,
        final long     p_refreshInterval,
        final long     p_startTimeMs,
        final Date     p_lastRefresh)
    {
        this.updater = p_updater;
        this.intervalMs = p_refreshInterval;
        this.baseTimeMs = p_startTimeMs;
        this.lastRefresh = p_lastRefresh;
    }

    @Override public final void run()
    {
        if (this.skip())
        {
            return;
        }
        else
        {
            this.updater.run();
        }
    }

    @Override public final synchronized boolean cancel()
    {
        // Cancelling the Timer ends its thread, and nulling the field makes isScheduled false; the
        // finally block marks the task inactive whatever super.cancel returns.
        if (this.cacheRefreshTimer != null)
        {
            this.cacheRefreshTimer.cancel();
            this.cacheRefreshTimer = null;
        }

        try
        {
            return super.cancel();
        }
        finally
        {
            this.canceled = true;
        }

    } /* cancel() */

    public synchronized boolean isScheduled()
    {
        if (this.cacheRefreshTimer == null)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    public synchronized boolean isActive()
    {
        if (this.canceled)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * If the lateness check throws, the error is logged and the update runs anyway rather than
     * being lost.
     */
    private final boolean skip()
    {
        try
        {
            return this.skipImpl();
        }
        catch (final RuntimeException ex)
        {
            Debug.logError(ex, "Unexpected error calculating principal cache thread timing");
            return false;
        }
    } /* skip(...) */

    public final synchronized void schedule()
    {
        // A TimerTask can be scheduled only once. After cancel, isScheduled is false, but Timer
        // then rejects the cancelled task with IllegalStateException.
        if (this.isScheduled())
        {
            throw new IllegalStateException();
        }
        else
        {
            final Date now = new Date();

            final long delay =
                RepeatingPrincipalCacheRefreshTask
                .getDelayMs(
                    now,
                    (int) this.baseTimeMs,
                    this.intervalMs);

            this.nextRefresh = new Date(now.getTime() + delay);

            Debug.logInfo(
                "Scheduling principal cache refresh to run every " +
                DurationFormats.getFormattedDuration(this.intervalMs) +
                ", starting at " + this.nextRefresh + ", " +
                DurationFormats.getFormattedDuration(delay) +
                " from now.");

            // A daemon timer thread does not keep the JVM alive. scheduleAtFixedRate runs late
            // executions back to back to catch up, which skipImpl filters.
            this.cacheRefreshTimer = new Timer(THREAD_NAME, true);

            this.cacheRefreshTimer.scheduleAtFixedRate(
                this,
                delay,
                this.intervalMs);
        }
    } /* schedule(...) */

    public final synchronized void onAfterRun()
    {
        // nextRefresh is set only by schedule, so calling this first throws.
        if (this.nextRefresh == null)
        {
            throw new IllegalStateException();
        }
        else
        {
            this.lastRefresh = this.nextRefresh;

            final Date now = new Date();

            // The delay is measured from now, so a call right at the 11:30 slot yields 0. That is
            // under 10% and becomes one full interval, making the next refresh 12:30.
            final long delay =
                RepeatingPrincipalCacheRefreshTask
                .getDelayMs(
                    now,
                    (int) this.baseTimeMs,
                    this.intervalMs);

            this.nextRefresh = new Date(now.getTime() + delay);
            Debug.logInfo("Next async principal cache refresh scheduled for " + this.nextRefresh);
        }
    } /* onAfterRun(...) */

    private final synchronized boolean skipImpl()
    {
        // This is the planned time of the current execution. With a 1-hour interval, a run
        // starting 2.5 hours after its slot has a diff of 9,000,000 > 3,600,000 and is skipped.
        final long executed = this.scheduledExecutionTime();

        final long diff = System.currentTimeMillis() - executed;

        if (diff > this.intervalMs)
        {
            // This run is more than one interval late (bunched up behind others); skip it.
            Debug.logInfo("Skipping bunched schdule " + executed + " (" + diff + " > " + this.intervalMs + ")");
            return true;
        }
        else
        {
            return false;
        }
    } /* skipImpl(...) */

    public final Date getLastRefresh()
    {
        return this.lastRefresh;
    }

    public final Date getNextRefresh()
    {
        return this.nextRefresh;
    }

    public final long getRefreshIntervalMs()
    {
        return this.intervalMs;
    }
}
