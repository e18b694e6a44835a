/*
 * Runs one daemon on a java.util.Timer. Each run sends a request to the read-only form action URL
 * with "?daemon=" and the name, once for each run-as user, in the timer's thread. Fixed-rate
 * daemons run unlocked, while fixed-delay ones first take the per-name run lock from DaemonConfig.
 * A non-null timer means started; shutdown cancels and clears it, and both the request loop and
 * the lock wait check it to stop early. A TimerTask can be scheduled only once, so a restart needs
 * a new instance from copy.
 */
package tsi.config;

import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.http.client.wrappers.HttpHeaderCollection;

import core.traction.journal.atom.User_;
import core.traction.server.RecursiveRequestUtil;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import tsi.admin.ServerAdmin;

final class DaemonRunner
extends TimerTask {

    /**
     * Volatile so the timer thread sees shutdown's null and stops between user requests.
     */
    private volatile Timer timer;
    private final DaemonConfig daemon;
    private final String daemonName;

    public DaemonRunner(final DaemonConfig daemon) {
        super();
        this.daemon = daemon;
        // Cached at construction for log messages, the request URL and request ids.
        this.daemonName = daemon.getName();
    }

    public DaemonRunner copy() {
        return new DaemonRunner(this.daemon);
    }

    public final void startIfEnabledAndEligible() {
        if (!this.daemon.isEnabled()) {
            Debug.logInfo("Not starting daemon " + this.daemonName + " (disabled).");
            return;
        }

        // Checked after the enabled state; a daemon that does not need a journal starts without
        // one.
        if (this.daemon.getRequireJournal() && !(ServerAdmin.hasCurrentJournal())) {
            Debug.logInfo("Not starting daemon " + this.daemonName + " (no journal).");
            return;
        }

        this.start();
    }

    public final synchronized void start() {
        // The thread is named after the daemon, and useDaemonThread decides whether it can keep
        // the JVM alive. Both schedules run the first time at once, with delay 0.
        this.timer = new Timer("daemon-launcher-" + this.daemonName, this.daemon.useDaemonThread());
        if (this.daemon.isFixedRate()) {
            // At fixed rate, runs that fall behind are caught up; with schedule below, each period
            // is measured from the end of the previous run.
            this.timer.scheduleAtFixedRate(this, 0L, this.daemon.getPeriod());
            Debug.logInfo("Starting daemon " + this.daemon + ": fixed rate with period " + this.daemon.getPeriodDisplay() + ".");
        } else {
            this.timer.schedule(this, 0L, this.daemon.getPeriod());
            Debug.logInfo("Starting daemon " + this.daemon + " at fixed delay with period " + this.daemon.getPeriodDisplay() + ".");
        }
    }

    public final synchronized void shutdown() {
        try {
            if (this.timer != null) {
                // Cancelling stops future runs; a run in progress carries on until its next
                // hasTimer check.
                this.timer.cancel();
                this.timer = null;
            }
            Debug.logInfo("The daemon " + this.daemonName + " has been shut down.");
        } catch (final Exception e) {
            Debug.logWarning(Debug.daemon, e, "Encountered an error attempting to shut down the daemon " + this.daemonName);
        }
    }

    public final boolean isStarted() {
        return this.hasTimer();
    }

    public final boolean isEnabled() {
        return this.daemon.isEnabled();
    }

    @Override
    public final void run() {
        // Fixed-rate runs skip the run lock entirely.
        if (this.daemon.isFixedRate()) {
            this.makeRequests();
        } else {
            this.makeLockedRequests();
        }
    }

    private final boolean hasTimer() {
        if (this.timer == null) {
            return false;
        }
        return true;
    }

    private final void makeLockedRequests() {
        if (!this.obtainedRunLock()) {
            return;
        }
        try {
            Debug.daemon.println("Obtained lock for ", this.daemonName, " daemon. Running.");
            this.makeRequests();
        } finally {
            // getRunLock returns the same lock for this name on every call, so this releases the
            // one acquired above.
            this.daemon.getRunLock().unlock();
        }
    }

    private final boolean obtainedRunLock() {
        var keepTrying = true;
        // An interrupt while waiting is retried as long as the timer still exists; only after
        // shutdown does it give up and return false, skipping this run.
        while (keepTrying) {
            try {
                this.daemon.getRunLock().lockInterruptibly();
                return true;
            } catch (final InterruptedException e) {
                // if the timer is gone, then we've been told to shutdown, so this is OK.
                if (!this.hasTimer()) {
                    Debug.logInfo("The daemon " + this.daemonName + " was shut down before it could obtain a lock (OK).");
                    keepTrying = false;
                }
            }
        }
        return false;
    }

    private final void makeRequests() {
        // The URL is the same for every user; the user is passed separately with each request.
        final var url = TractionUrlGenerator.getReadOnlyFormAction() + "?daemon=" + this.daemonName;
        final var userIds = this.daemon.getUsers();
        for (final var userId : userIds) {
            // Checked before each user, so a shutdown in the middle of a run skips the remaining
            // users.
            if (!this.hasTimer()) {
                // we've been told to cancel
                Debug.daemon.println(this.daemonName, " was shut down before one or more of its tasks could be run (OK).");
                return;
            }
            Debug.daemon.println("Firing ", this.daemonName, " daemon: user=", userId.getName(), " url=", url);
            // Rebuilt for each user, reading the User-Agent again each time (default "mozilla")
            // and naming the daemon in "X-Traction-Daemon".
            final var headers = HttpHeaderCollection.createInstance(
                    Map.of(
                            "User-Agent", List.of(this.daemon.getUserAgent()),
                            "X-Traction-Daemon", List.of(this.daemon.getName())
                    )
            );
            try {
            	// An exception for one user is logged and the loop goes on to the next user;
            	// otherwise it would leave run and end the Timer's thread, stopping every later
            	// run.
            	RecursiveRequestUtil.runRecursiveRequestInCurrentThread(this.getRequestId(userId), url, userId, headers);
            } catch (Exception e) {
                try {
                    Debug.logError(e, "Unexpected exception running " + this.daemonName + " daemon as " + userId);
                } catch (Exception x) {
                    // uh-oh. we can't even log it.
                    e.printStackTrace(System.err);
                }
            }
        }
    }

	private String getRequestId(User_ hbUser) {
		// For daemon "digest" and user "admin" this gives "digest-admin".
		final String requestId = this.daemonName + "-" + hbUser.getName();
		return requestId;
	}
}
