/*
 * Keeps the server's principal and permission caches current. start() replaces any earlier
 * instance, launches a daemon "cachefill" thread that waits for the engine and then clears the
 * permissions cache and preloads principals, and schedules the new instance as a fixed-rate timer
 * task aligned to a daily base time. Each timer run refreshes principals from the journal ACL,
 * every project ACL and optionally every user, then empties the permissions cache and frees
 * invalid cache objects. The JMX monitor reads whatever instance is current when it is queried.
 * start and stop lock the class; run, fillCache and refreshCache lock the instance.
 */
package core.traction.server.background;

import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.jmx.JmxBeanProvider;
import com.bralatix.sdk.jmx.JmxRegistry;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tsi.admin.ServerAdmin;
import tsi.cache.CacheManager;
import tsi.sdk.admin.acl.AclEntry_;
import tsi.sdk.admin.principal.TractionGroup;
import tsi.sdk.props.AclProperty;
import tsi.util.ThreadUtil;

/**
 * Background thread that refreshes cached objects.
 */
public class CacheThread extends TimerTask {

    /**
     * Registers the one static monitor; because the monitor reads the static instance on each
     * call, it keeps reporting correctly after a restart creates a new instance.
     */
    public static final class MBeans extends JmxBeanProvider {
        @Override
        public void registerJmxBeans(JmxRegistry r) {
            r.addMBean(monitor);
        }
    }

    public interface CacheThreadMonitorMBean {
        public String getLastRefresh();
        public String getNextRefresh();
        public String getRefreshInterval();
        public String getDescription();
    }

    public final static class CacheThreadMonitor implements CacheThreadMonitorMBean {
        @Override
        public String getLastRefresh() {
            // "?" means start has never run; "-" (from format) means an instance exists but that
            // date is still null, e.g. lastRefresh before the first fill or refresh.
            return instance==null ? "?" : format(instance.lastRefresh);
        }
        @Override
        public String getNextRefresh() {
            return instance==null ? "?" : format(instance.nextRefresh);
        }
        @Override
        public String getRefreshInterval() {
            return instance==null ? "?" : DateFormats.getFormattedDuration(instance.intervalMs);
        }
        @Override
        public String getDescription() {
            return "See the asyncFill and asyncRefresh meters for more info.";
        }
        private final String format(Date d) {
            return d==null ? "-" : DateFormats.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(d);
        }
    }

    /**
     * The base time is an offset in ms from local midnight; refreshes fall on base plus whole
     * multiples of the interval.
     */
    public static final long DEFAULT_BASETIME_MILLIS = 0; //midnight
    public static final long DEFAULT_INTERVAL_MILLIS = 5 * 60 * 1000; // five minutes

    private final static CacheThreadMonitor monitor = new CacheThreadMonitor();

    private Date lastRefresh, nextRefresh;
    private Timer timer;
    private long intervalMs;
    /**
     * Replaced on every start; the previous instance's timer is cancelled first through stop().
     */
    private static CacheThread instance;

    private CacheThread(){};

    /**
     * A fresh CacheThread is needed each time because a TimerTask can be scheduled only once;
     * scheduling it again throws IllegalStateException.
     */
    public static final synchronized void start(long baseTimeMillis, long intervalMs) {
        stop();
        try {
            instance = new CacheThread();
            instance.start_(baseTimeMillis, intervalMs);
        }
        catch(Exception e) {
            Debug.err.println("Exception during CacheThread.start():");
            e.printStackTrace(Debug.err);
        }
    }
    public static final synchronized void stop() {
        try {
            if (instance != null) {
                instance.stop_();
            }
        }
        catch(Exception e) {
            Debug.err.println("Exception during CacheThread.stop():");
            e.printStackTrace(Debug.err);
        }
    }
    private final void stop_() {
        if (timer != null) {
            // Cancelling prevents further runs, but a run already in progress finishes.
            timer.cancel();
            timer = null;
        }
    }
    private final void start_(long baseTimeMs, long intervalMs) {
        stop_();
        this.intervalMs = intervalMs;
        // Filling runs on its own daemon thread so start returns at once and the thread never
        // keeps the JVM alive.
        Thread immediate = new Thread(getFiller(), "cachefill");
        immediate.setDaemon(true);
        immediate.start(); // fill in the background
        timer = new Timer("cache", true);
        long now = System.currentTimeMillis();
        // Example with base 0 and a 5 min interval at 00:07:30: (00:00 - now) = -450000 ms, %
        // 300000 = -150000, +300000 = 150000, so the first run is at 00:10:00.
        long delay = delay(now, baseTimeMs, intervalMs);
        nextRefresh = new Date(now+delay);
        timer.scheduleAtFixedRate(this, delay, intervalMs);
    }
    /* (non-Javadoc)
     * @see java.util.TimerTask#run()
     */
    @Override
    public synchronized void run() {
        // scheduleAtFixedRate runs missed executions in quick succession after a stall; this drops
        // any run started more than one interval late, e.g. one starting 6 min late with a 5 min
        // interval.
        try {
            // If we're sufficiently late, we *will* skip this refresh.  Just don't want
            // to do it *too* late.
            if( System.currentTimeMillis() - scheduledExecutionTime() > intervalMs )
                return;
        }
        catch( Throwable t ) {
            Debug.logError( t, "Unexpected error calculating cache thread timing" );
        }
        // Each step has its own catch so one failure cannot stop the next, and no exception
        // reaches the Timer thread, which would otherwise die and cancel all future refreshes.
        try {
            refreshCache();
        }
        catch( Throwable t ) {
            Debug.logError( t, "Unexpected error refreshing cache" );
        }
        try {
            CacheManager.freeInvalidObjects();
        }
        catch( Throwable t ) {
            Debug.logError( t, "Unexpected error freeing invalid objects from cache" );
        }
    }
    /**
     * Expires cached permissions before preloading, and catches everything itself because it runs
     * on the filler thread with no outer handler. It sets lastRefresh but leaves nextRefresh to
     * start_.
     */
    private synchronized void fillCache() {
        long meter = Meter.cacheAsyncFill.start();
        this.lastRefresh = new Date();
        try {
            long t1 = Debug.auth.timedStart("Clearing the ACL Cache...");
            ServerAdmin.getJournalInfo().getPermissionsCache().expireAll();
            Debug.auth.timedEnd(t1);
            long t2 = Debug.auth.timedStart("Pre-loading the Principal Cache...");
            processAcls(true);
            Debug.auth.timedEnd(t2);
        }
        catch(Throwable t) {
            Debug.err.println("Exception during CacheThread.fillCache():");
            t.printStackTrace(Debug.err);
        }
        finally {
            Meter.cacheAsyncFill.end(meter);
        }
    }
    /**
     * Has no catch of its own; failures propagate to run's handler after the meter is closed.
     * nextRefresh is an estimate of lastRefresh plus one interval.
     */
    private synchronized void refreshCache() {
        long meter = Meter.cacheAsyncRefresh.start();
        this.lastRefresh = new Date();
        this.nextRefresh = new Date(this.lastRefresh.getTime()+this.intervalMs);
        try {
            long t1 = Debug.auth.timedStart("Updating the Principal Cache...");
            processAcls(false);
            Debug.auth.timedEnd(t1);
            long t2 = Debug.auth.timedStart("Clearing the ACL Cache...");
            // Empty the ACL cache so that permissions calculations use the freshly
            // refreshed principals instead of stale cached permission sets.
            ServerAdmin.getJournalInfo().getPermissionsCache().expireAll();
            Debug.auth.timedEnd(t2);
        }
        finally {
            Meter.cacheAsyncRefresh.end(meter);
        }
    }
    /**
     * locallyProcessed makes each principal handled at most once per pass even if it appears in
     * many ACLs; externallyProcessed is passed into Principal.preload and refresh, and preload is
     * skipped for any principal already in it.
     */
    private void processAcls(boolean preload) {
        CacheManager.resetServerCache(false, false, true);
        Collection externallyProcessed = new HashSet(); // items handed to the principals' preload/refresh calls
        Collection locallyProcessed    = new HashSet(); // items processed in the current call
        AclProperty acl = ServerAdmin.getJournalInfo().getJournalDataInterpreter().getAclProperty();
        process(acl, preload, externallyProcessed, locallyProcessed);
        for ( Project_ project : Engine.atoms.getProjects() ) {
            acl = project.getProjectDataInterpreter().getAclProperty();
            process(acl, preload, externallyProcessed, locallyProcessed);
        }
        // pre-fetch all user info by default
        if (SimpleProperties.loadBoolean(
            ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults(),
            "CacheThread_preload_users",
            true
        )) {
            // Users already reached through an ACL are skipped by the locallyProcessed check in
            // process.
            for ( User_ user : Engine.atoms.getUsers() ) {
                Principal p = user.getPrincipal();
                process(p, preload, externallyProcessed, locallyProcessed);
            }
        }
    }
    private void process(AclProperty acl, boolean preload, Collection externallyProcessed, Collection locallyProcessed) {
        AclEntry_[] aclEntries = acl.getAclEntries();
        for (int i = 0; i < aclEntries.length; i++) {
            Principal p = aclEntries[i].getPrincipal();
            process(p, preload, externallyProcessed, locallyProcessed);
        }
    }
    private void process(Principal p, boolean preload, Collection externallyProcessed, Collection locallyProcessed) {
        // Membership uses the principal's equals and hashCode, since both collections are
        // HashSets.
        if ( !locallyProcessed.contains(p) ) {
            locallyProcessed.add(p);
            if (preload)
                preload(p, externallyProcessed, locallyProcessed);
            else
                update(p, externallyProcessed, locallyProcessed);
        }
    }
    private void preload(Principal p, Collection externallyProcessed, Collection locallyProcessed) {
        if ( !externallyProcessed.contains(p) ) {
            p.preload(externallyProcessed);
        }
    }
    private void update(Principal p, Collection externallyProcessed, Collection locallyProcessed) {
        // Group members are handled before the group itself is refreshed. The locallyProcessed
        // check stops nested or circular groups: if group A contains B and B contains A, A is
        // already recorded when reached again.
        if ( p instanceof TractionGroup ) {
            Principal[] members = ((TractionGroup)p).getMembers();
            if ( members != null ) {
                for (int i = 0; i < members.length; i++) {
                    process(members[i], false, externallyProcessed, locallyProcessed);
                }
            }
        }
        p.refresh(externallyProcessed);
    }

    /**
     * Returns a value in [0, intervalMillis) measured from today's local midnight plus baseMillis,
     * so the first run lands on the next boundary of that grid. A zero interval makes the % throw
     * ArithmeticException, which start catches and logs.
     */
    private static final long delay(long now, long baseMillis, long intervalMillis) {
        Calendar midnight = new GregorianCalendar();
        midnight.set(Calendar.MILLISECOND, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.HOUR_OF_DAY, 0);

        // Same Calendar object, so adding to base also moves midnight.
        Calendar base = midnight; // alias for readability
        base.add(Calendar.MILLISECOND, (int)baseMillis);
        long delay = (base.getTime().getTime()-now)%intervalMillis;
        if (delay < 0) {
            delay = delay + intervalMillis;
        }
        return delay;
    }
    /**
     * Manual test of the delay calculation.
     */
    public static final void main(String[] args) {
        // Usage: args[0] is the base as hours:minutes and args[1] the interval in minutes; a delay
        // of 3723000 ms prints as 1 hours 2 mins 3 secs.
        long now = System.currentTimeMillis();
        long base     = parseTime(args[0]);
        long interval = Long.parseLong(args[1])*60*1000; // convert minutes to ms
        long delay = delay(now, base, interval);
        System.err.println(
            "delay = "+((delay/1000/60/60)+" hours "+(delay/1000/60%60)+" mins "+(delay/1000%60)+" secs ")
        );
    }
    /**
     * Converts "hours:minutes" to ms after midnight, e.g. "6:30" gives 6*3600000 + 30*60000 =
     * 23400000; a string that does not match gives 0, which is midnight.
     */
    public static final long parseTime(String str) {
        System.err.println(str);
        Pattern time = Pattern.compile("(\\d*):(\\d*)");
        Matcher match = time.matcher(str);
        return match.matches()
            ? Integer.parseInt(match.group(1))*60*60*1000+Integer.parseInt(match.group(2))*60*1000 // convert hours:mins to ms
            : 0;
    }
    private final Filler getFiller() {
        return new Filler();
    }
    private final class Filler implements Runnable {
        @Override
        public void run() {
                // Polls once a second; fillCache runs only after startup reports that appending
                // records is safe.
                while ( ! Engine.startup.getIsSafeToAppendRecords() ) {
                    if (Debug.cache != null) Debug.cache.println("Waiting to fill cache...");
                    ThreadUtil.sleep(1000);
                }
                fillCache();
        }
    }
}
