/*
 * Keeps timing and concurrency statistics for named operations. Each Meter counts active, peak and
 * completed operations, and keeps the last, minimum, maximum and running-average durations, read
 * from a nanosecond clock supplied by a swappable static TimeProvider. Callers bracket work with
 * start() and end(startNanos), directly or through time(...) or a Timer from getTimer(), and all
 * of these paths go through that same pair; count() records a completion without a duration. Each
 * meter's mutable statistics are guarded by its own monitor. A static initializer creates every
 * predefined meter into an immutable list, and MBeans walks that list to register each meter with
 * a JmxRegistry under "group.name".
 */
package com.bralatix.sdk.util.meter;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.jmx.JmxBeanProvider;
import com.bralatix.sdk.jmx.JmxRegistry;
import com.bralatix.sdk.util.DurationFormats;
import com.bralatix.sdk.util.Timer;

import java.util.Date;

/**
 * A class to provide fine-grained metrics about the processing of arbitrary parts of the system.
 */
public class Meter implements MeterMBean
{
    /**
     * Provider interface to allow overriding the time source used by {@link Meter} implementations.
     */
    public static interface TimeProvider
    {
        /**
         * Returns a time source value in nanoseconds. Only the difference between two returned values is
         * used, so the value need not relate to calendar time.
         * 
         * @return Returns a time source value in nanoseconds.
         */
        public long nanoTime();
    }

    /**
     * A default time provider that uses {@link System#nanoTime()}.
     */
    public static final TimeProvider SYSTEM_TIME_PROVIDER = new TimeProvider()
    {
        // Reads the JVM's monotonic nanosecond clock, which is not tied to the wall clock.
        // Changing the system date between start() and end() therefore leaves the measured
        // duration unchanged, because end() only subtracts two readings of this clock.
        @Override
        public final long nanoTime()
        {
            return System.nanoTime();
        }
    };

    /**
     * The TimeProvider for this meters static class.
     */
    private static volatile TimeProvider time = SYSTEM_TIME_PROVIDER;

    /**
     * Replaces the clock for every meter at once, because the field is static rather than per
     * instance. The field is volatile, so threads that call start() or end() afterwards see the
     * new provider. A start value taken from one provider and passed to end() after a swap is
     * subtracted from a reading of a different clock, so the resulting difference relates two
     * unrelated time sources.
     */
    public static final void setTimeProvider(final TimeProvider useTimeProvider)
    {
        // Null restores the default instead of being stored, so the static field is never null and
        // start() and end() can call nanoTime() on it without a check.
        if (useTimeProvider == null)
        {
            // Set the default system time provider.
            time = SYSTEM_TIME_PROVIDER;
        }
        else
        {
            // A non-null provider is used exactly as given. Only differences between two of its
            // readings reach the statistics, so its values need no fixed starting point.
            time = useTimeProvider;
        }
    }

    /**
     * Registration hook that publishes every predefined meter. Reading the static meters list from
     * this nested class triggers initialization of Meter if it has not run yet, so the list is
     * complete before the loop reads it.
     */
    public static final class MBeans extends JmxBeanProvider
    {
        /**
         * Registers only the meters that the static initializer put in the list. A Meter built
         * elsewhere with a public constructor is not in that list, so it is not registered here;
         * it needs its own call to add().
         */
        @Override
        public final void registerJmxBeans(final JmxRegistry registry)
        {
            // Walks the list in the order createAndAdd was called, not the order of the field
            // declarations, so registration follows the static block line by line.
            for (final Meter meter : meters)
            {
                // Each meter registers itself under the name built by beanName. For example, the
                // jdbc query meter appears as "jdbc.query", so JMX clients can tell apart meters
                // that share a short name, such as "smtp", in different groups.
                meter.add(registry);
            }
        }
    }

    /**
     * Assigned once, at the end of the static block, from a builder. Because the list is
     * immutable, the set of meters that MBeans registers is fixed when the class is initialized
     * and cannot grow or shrink later.
     */
    private static final ImmutableList<Meter> meters;

    /**
     * Returns the mean of count+1 values given the mean of the first count values, as
     * value/(count+1) + average*count/(count+1). With count 0 the old average gets weight 0, so
     * the result is exactly the new value. The arithmetic runs in double and is truncated back to
     * long, so each call can drop up to one nanosecond of fraction.
     */
    protected static final long includeInAverage(final long value, final long average, final int count)
    {
        // Incremental running mean: folds the new value into the average of the previous count values,
        // without having to keep the individual values.
        final double newFraction = 1 / (count + 1.0);
        // Adding 1.0 rather than 1 keeps both divisions in floating point. Integer division would
        // make this weight 0 for every count, and the new value would then make up the whole
        // result. The two weights always sum to one, for example 0.25 and 0.75 when count is 3.
        final double oldFraction = count / (count + 1.0);
        // Worked example: average 100 over count 3 and a new value 200 give 0.25*200 + 0.75*100 =
        // 125, the mean of 100, 100, 100 and 200. The cast truncates toward zero, so 125.9 becomes
        // 125, and small losses like this can build up over many updates.
        return (long) (newFraction * value + oldFraction * average);
    }

    /**
     * Called only from the static initializer. It builds a meter with the three-argument
     * constructor, so the too-long threshold is Long.MAX_VALUE, and appends it to the builder. The
     * same object thus ends up both in a public static field and in the list that MBeans
     * registers.
     */
    private static final Meter createAndAdd(final String group, final String name, final String description,
        final ImmutableList.Builder<Meter> metersListBuilder)
    {
        final Meter meter = new Meter(group, name, description);
        // Appending before returning ties each meter's position in the list to where its
        // createAndAdd call sits in the static block.
        metersListBuilder.add(meter);
        return meter;
    }

    // The group of this meter.
    private final String group;

    // The name of this meter within the group.
    private final String name;

    // The description of this meter.
    private final String description;

    // The count of the number of operations completed.
    private int countOperationsComplete;

    // The count of the number of timed operations completed.
    private int countOperationsTimed;

    // The count of the number of operations currently active.
    private int countOperationsCurrent = 0;

    // The count of the maximum number of operations active.
    private int countOperationsCurrentMax = 0;

    // The duration of the most recently timed operation.
    private long durationNanosLast;

    // The duration of the shortest timed operation.
    private long durationNanosMin;

    // The duration of the longest timed operation.
    private long durationNanosMax;

    // The running mean of the durations of the timed operations.
    private long durationNanosAverage;

    // The UTC time of when the last operation was completed.
    private long lastCompletedTime;

    // The threshold to consider a task to be taking too long.
    private final long tooLongThresholdNanos;

    /**
     * Creates a Meter with the specified description.
     */
    public Meter(final String group, final String name, final String description)
    {
        // Long.MAX_VALUE is the largest duration a long can hold, so this constructor fixes the
        // threshold at that ceiling.
        this(group, name, description, Long.MAX_VALUE);
    }

    /**
     * Creates a Meter with the specified description, including a threshold to determine if something is
     * taking too long.
     * 
     * @param group The group of the meter.
     * @param name The name of the meter.
     * @param description The description of the meter.
     * @param tooLongThresholdNanos The threshold in nanoseconds to consider something too long.
     */
    public Meter(final String group, final String name, final String description,
        final long tooLongThresholdNanos)
    {
        // The identity fields and the threshold are final and set here only once. reset() does not
        // touch them, so they stay fixed for the life of the meter.
        this.group = group;
        this.name = name;
        this.description = description;
        this.tooLongThresholdNanos = tooLongThresholdNanos;
        // reset() sets the statistics sentinels: minimum duration Long.MAX_VALUE and last
        // completion time -1. If minimum duration kept Java's default of 0, Math.min in end()
        // would leave it at 0 for good. The active and peak counts are not set by reset(); their
        // field initializers start them at zero.
        reset();
    }

    @Override
    public String toString()
    {
        // Produces text such as "Meter: ldap.lookupUser". It reads only final fields, so it needs
        // no lock.
        return "Meter: " + getQualifiedName();
    }

    /**
     * Builds the same group-dot-name string that beanName uses for JMX registration. For example,
     * group "digest" and name "send" give "digest.send" both here and as the bean name.
     */
    public final String getQualifiedName()
    {
        return group + "." + name;
    }

    /**
     * Returns only the part after the group, so it is not unique on its own. For example, "smtp"
     * is the name in both the emailTransportConnect and emailSendMessage groups.
     */
    public String getName()
    {
        return name;
    }

    @Override
    public String getDescription()
    {
        // Several predefined meters are created with an empty description, for example every
        // identityMetadataRecord meter, so callers can get "" here rather than text.
        return description;
    }

    /**
     * Counts both timed completions from end() and untimed ones from count(). reset() sets it back
     * to zero. The read is synchronized so it sees the latest value written under the same
     * monitor.
     */
    @Override
    public synchronized int getTotalCount()
    {
        return countOperationsComplete;
    }

    /**
     * Operations that have entered start() and not yet reached end(). reset() leaves this value
     * alone, so operations still in flight during a reset are still balanced when their end()
     * decrements it.
     */
    @Override
    public synchronized int getCurrentCount()
    {
        return countOperationsCurrent;
    }

    /**
     * Highest number of concurrently active operations seen since construction. reset() does not
     * clear it, so it survives resets of the duration statistics.
     */
    @Override
    public synchronized int getMaxCount()
    {
        return countOperationsCurrentMax;
    }

    @Override
    public synchronized String getLastTime()
    {
        // A stored 0 means no timed operation since construction or the last reset. An operation
        // whose measured duration is exactly 0 ns also shows "-", because the two cases cannot be
        // told apart.
        return durationNanosLast == 0 ? "-" : DurationFormats.getFormattedNanos(durationNanosLast);
    }

    @Override
    public synchronized double getLastTimeMs()
    {
        // Converts to milliseconds in floating point, so 1,500,000 ns gives 1.5. Unlike the string
        // getters it returns 0.0, not "-", before any timed operation.
        return durationNanosLast / 1000000.0;
    }

    @Override
    public synchronized String getMinTime()
    {
        // Long.MAX_VALUE is the sentinel reset() stores until the first end(). Math.min then
        // replaces it with the first real duration.
        return durationNanosMin == Long.MAX_VALUE ? "-" : DurationFormats.getFormattedNanos(durationNanosMin);
    }

    @Override
    public synchronized String getMaxTime()
    {
        // 0 is the sentinel reset() stores. The first end() with a positive duration replaces it
        // through Math.max.
        return durationNanosMax == 0 ? "-" : DurationFormats.getFormattedNanos(durationNanosMax);
    }

    @Override
    public synchronized String getAverageTime()
    {
        // Shows "-" while the running mean is 0, which is the case before any timed operation and
        // after reset().
        return durationNanosAverage == 0 ? "-" : DurationFormats.getFormattedNanos(durationNanosAverage);
    }

    @Override
    public synchronized String getAverageThroughput()
    {
        // Derives its text from the average duration through DurationFormats. It follows the same
        // "-" rule as getAverageTime, so the two getters switch to real values together.
        return durationNanosAverage == 0 ? "-" : DurationFormats.getFormattedThroughput(durationNanosAverage);
    }

    @Override
    public synchronized Date getLastCompletedAt()
    {
        // -1 is the reset() sentinel for no completion yet. Otherwise the value is epoch
        // milliseconds written by count() or end(). A new Date is built on each call from the
        // stored long, so changing the returned object does not affect the meter.
        return lastCompletedTime < 0 ? null : new Date(lastCompletedTime);
    }

    /**
     * Starts the processing for the timed operation, returning the system time in nanoseconds that can be
     * used to determine the duration of the timed operation.
     */
    public synchronized long start()
    {
        // Every start() needs a matching end() on this same meter. Only end() decrements the
        // active count, so a start without an end leaves getCurrentCount raised until the process
        // ends.
        countOperationsCurrent++;
        // Raises the peak only when the new active count is higher. For example, if the active
        // count goes from 2 to 3 while the peak is 2, the peak becomes 3; dropping back to 1
        // leaves it at 3.
        if (countOperationsCurrentMax < countOperationsCurrent) countOperationsCurrentMax = countOperationsCurrent;
        // The returned reading only has meaning when it is handed back to end(). end() both
        // subtracts it from a later reading and decrements this meter's active count.
        return time.nanoTime();
    }

    /**
     * Count an operation.
     */
    public synchronized void count()
    {
        // Counts a completion without a duration. The duration statistics and the average are not
        // touched, and the average in end() uses a separate count of timed operations only.
        countOperationsComplete++;
        // Records wall-clock epoch milliseconds, not the nanosecond provider's reading, because
        // getLastCompletedAt turns this value into a calendar Date.
        lastCompletedTime = System.currentTimeMillis();
    }

    /**
     * Ends the tracking for the timed event and returns its duration in nanoseconds.
     */
    public long end(final long startNanos)
    {
        // Reads the clock before taking the monitor, so time spent waiting for the lock behind
        // other threads is not added to this operation's duration.
        final long durationNanos = time.nanoTime() - startNanos;
        // All statistics change inside one synchronized block, so a reader using the synchronized
        // getters never sees, for example, the completed count raised while the maximum is still
        // unset.
        synchronized (this)
        {
            durationNanosLast = durationNanos;
            // Against the Long.MAX_VALUE sentinel the first duration becomes the minimum. For
            // example, durations 5, 3 and 8 leave a minimum of 3 and a maximum of 8.
            durationNanosMin = Math.min(durationNanosLast, durationNanosMin);
            durationNanosMax = Math.max(durationNanosLast, durationNanosMax);
            // The average is updated before the timed count is incremented, so the count
            // passed in is the number of durations already folded into the average. On the first
            // timed operation it is 0 and the average becomes the duration itself.
            durationNanosAverage = includeInAverage(durationNanosLast, durationNanosAverage,
                                                    countOperationsTimed);
            // Incremented only here, never in count(), so it equals exactly the number of
            // durations folded into the running mean. That keeps the weights in includeInAverage
            // correct even when untimed completions are mixed in.
            countOperationsTimed++;
            // Timed and untimed completions share this counter, so getTotalCount can be larger
            // than the number of durations the average covers.
            countOperationsComplete++;
            // Balances the increment made in start(). The peak count is left alone, because it
            // records a high-water mark, not the current value.
            countOperationsCurrent--;
            lastCompletedTime = System.currentTimeMillis();
        }

        // Returns the local value computed before locking, so the caller gets this call's own
        // duration even if another thread's end() has since overwritten durationNanosLast.
        return durationNanos;
    }

    /**
     * Times a value-returning block. The block's result or exception passes through unchanged, and
     * the finally clause ends the measurement either way, so a failing block is still recorded as
     * a timed completion and the active count goes back down.
     */
    public <T> T time(final java.util.function.Supplier<T> block)
    {
        // start() runs before the try, so if it were to throw, end() is not called for an
        // operation that never began counting.
        final long start = start();

        try
        {
            return block.get();
        }
        finally
        {
            // Runs after get() has produced its value or thrown. The duration therefore covers the
            // whole block, including any exception path.
            end(start);
        }
    }

    /**
     * Same bracketing as the Supplier form, for blocks that return nothing. An exception from
     * run() propagates after end() has recorded the duration.
     */
    public void time(final Runnable block)
    {
        final long start = start();

        try
        {
            block.run();
        }
        finally
        {
            end(start);
        }
    }

    /**
     * Clears completion counts and duration statistics but not the active or peak counts. If the
     * active count were zeroed while operations were in flight, their later end() calls would push
     * it below zero.
     */
    @Override
    public synchronized void reset()
    {
        countOperationsComplete = 0;
        countOperationsTimed = 0;
        durationNanosLast = 0;
        // Stores the Long.MAX_VALUE sentinel so that the next duration passed to Math.min becomes
        // the new minimum; the getter shows "-" meanwhile.
        durationNanosMin = Long.MAX_VALUE;
        durationNanosMax = 0;
        durationNanosAverage = 0;
        // -1 cannot be a completion time written by count() or end() after the epoch, so
        // getLastCompletedAt uses it to return null.
        lastCompletedTime = -1;
    }

    /**
     * Adapts Timer's start and stop hooks onto the enclosing meter through Meter.this. Each
     * instance holds one start reading at a time, and -1 marks the not-running state.
     */
    private final class MeterTimer extends Timer
    {
        /**
         * Volatile so that isRunning() on one thread sees a start or stop made on another. -1 is
         * the not-running marker used by every hook below.
         */
        private volatile long meterStartNanos = -1;

        @Override
        protected final void startImpl()
        {// Start the timer.
            // Each call opens a new operation on the meter and overwrites any earlier start value.
            // A second start without a stop in between leaves the first operation counted as
            // active, with nothing left to end it.
            meterStartNanos = Meter.this.start();
        }

        @Override
        protected final void stopImpl()
        {
            // Records the duration in the meter and discards the returned value;
            // stopAndGetDurationImpl is the variant that hands the duration to the caller.
            Meter.this.end(meterStartNanos);
            // Going back to -1 after end() makes isRunning() report false until the next start.
            meterStartNanos = -1;
        }

        @Override
        protected final java.time.Duration stopAndGetDurationImpl()
        {
            // Same meter update as stopImpl, but keeps the nanosecond result of end() so it can be
            // returned.
            final long durationNs = Meter.this.end(meterStartNanos);
            // Timer has stopped, no longer has a start time.
            meterStartNanos = -1;
            // Wraps the raw nanoseconds without rounding; for example, 1,500,000 ns becomes a
            // Duration of 1.5 ms.
            return java.time.Duration.ofNanos(durationNs);
        }

        @Override
        protected final boolean isRunning()
        {
            // The timer counts as running exactly when it holds a start value other than the -1
            // marker.
            if (meterStartNanos == -1)
            {
                return false;
            }

            return true;
        }
    }

    /**
     * Returns a Timer that leverages this Meter.
     * 
     * @return A Timer that uses this Meter.
     */
    public final Timer getTimer()
    {
        // Each call returns a new timer with its own start state, so several timers on one meter
        // can run at once, and each adds to the meter's active count while it runs.
        return new MeterTimer();
    }

    /**
     * Adds a single {@link Meter} to the JMX Registry. The name of the {@link Meter} is based on the group
     * and name properties.
     * 
     * @param registry The registry to add the meter to.
     */
    public void add(final JmxRegistry registry)
    {
        // Registers this live object as the MBean, so JMX reads come straight from the
        // synchronized getters above rather than from a copy.
        registry.addMBean(this, beanName(this));
    }

    private static final String beanName(final Meter m)
    {
        // Builds the same string as getQualifiedName. It takes the meter as a parameter, and being
        // static it cannot depend on any other instance's state.
        return m.group + "." + m.name;
    }

    /**********************************************************************************
     *
     * Definitions of the individual meters.
     *
     **********************************************************************************/

    // 
    // LDAP
    // 
    public static final Meter ldapFindAttributes;
    /**
     * Like every predefined meter, this final static field is assigned exactly once in the static
     * initializer. Reading any of them triggers class initialization, which creates and lists all
     * meters together.
     */
    public static final Meter ldapFindAttributesSingle;
    public static final Meter ldapGetAttributesOf;
    public static final Meter ldapGetDynamicGroupMembers;
    public static final Meter ldapGetAttributeByRange;
    public static final Meter ldapCompleteEmailAddress;
    public static final Meter ldapLookupUser;
    public static final Meter ldapLookupGroup;
    public static final Meter ldapLookupUserOrEmail;
    public static final Meter ldapLookupExactEmail;
    public static final Meter ldapCheckPassword;

    //
    // Digest
    //
    public static final Meter digestProcess;
    public static final Meter digestRender;
    public static final Meter digestSend;

    //
    // Cache
    //
    public static final Meter cacheAsyncFill;
    public static final Meter cacheAsyncRefresh;

    //
    // mcache
    //
    public static final Meter mcacheFreeObjects;
    public static final Meter mcacheGetOrLoad;
    public static final Meter mcachePutAndSave;

    //
    // JDBC
    //
    public static final Meter jdbcQuery;
    public static final Meter jdbcUpdate;
    public static final Meter jdbcBatchUpdate;
    public static final Meter jdbcConnection;
    public static final Meter jdbcEntries;

    //
    // SDK, Store and StoreRecord
    //
    public static final Meter sdkRecordCreate;
    public static final Meter sdkRecordEdit;
    public static final Meter sdkRecordSingleReclassify;
    public static final Meter sdkRecordMultiReclassify;
    public static final Meter sdkRecordErase;
    public static final Meter sdkRecordMove;
    public static final Meter sdkRecordPublish;
    public static final Meter sdkRecordUnpublish;
    public static final Meter sdkRecordShow;
    public static final Meter sdkRecordHide;
    public static final Meter sdkRecordLock;
    public static final Meter sdkRecordUnlock;
    public static final Meter sdkAttachmentSave;
    public static final Meter sdkAdminRecordLabelNames;
    public static final Meter sdkAdminRecordCreateProject;
    public static final Meter sdkAdminRecordCreateUser;
    public static final Meter sdkAdminRecordDeleteProject;

    //
    // Event Listeners
    //
    public static final Meter sdkEventListenerTasksRunOrSchedule;
    public static final Meter sdkEventListenerTaskRun;

    //
    // Properties files
    //
    public static final Meter utilFilePropertiesXmlLoad;
    public static final Meter utilFilePropertiesXmlStore;
    public static final Meter utilFilePropertiesJsonLoad;
    public static final Meter utilFilePropertiesJsonStore;
    public static final Meter utilFilePropertiesDefaultLoad;
    public static final Meter utilFilePropertiesDefaultStore;

    //
    // AtomData
    //
    public static final Meter atomDataUserPropsRead;
    public static final Meter atomDataUserPropsWrite;
    public static final Meter atomDataProjectPropsRead;
    public static final Meter atomDataProjectPropsWrite;
    public static final Meter atomDataJournalPropsRead;
    public static final Meter atomDataJournalPropsWrite;
    public static final Meter atomDataServerPropsRead;
    public static final Meter atomDataServerPropsWrite;

    //
    // Search
    //
    public static final Meter searchEmailAddresses;
    /**
     * Declaration order does not decide list order. The static block creates the earlier search
     * meters before the atomData and jdbc meters, and registration follows that creation order.
     */
    public static final Meter searchWhoami;
    public static final Meter searchSettings;
    public static final Meter searchExtQuery;
    public static final Meter searchFindUserByEmail;
    public static final Meter searchFindUserByPrincipal;
    public static final Meter searchEntryFilterByEntryField;

    //
    // Unified search
    //
    public static final Meter unifiedSearchFind;
    public static final Meter unifiedSearchSourceUsers;
    public static final Meter unifiedSearchSourceProjects;
    public static final Meter unifiedSearchSourceEntries;
    public static final Meter unifiedSearchSourceNamedEntries;
    public static final Meter unifiedSearchSourceGoals;
    public static final Meter unifiedSearchSourceMilestones;
    public static final Meter unifiedSearchSourceEvents;
    public static final Meter unifiedSearchSourceSettingsUser;
    public static final Meter unifiedSearchSourceSettingsProject;
    public static final Meter unifiedSearchSourceSettingsJournal;
    public static final Meter unifiedSearchSourceSettingsServer;
    public static final Meter unifiedSearchSourceSettingsDefaultsUser;
    public static final Meter unifiedSearchSourceSettingsDefaultsProject;
    public static final Meter unifiedSearchSourceSettingsUserDirectory;
    public static final Meter unifiedSearchSourceSetupUsers;
    public static final Meter unifiedSearchSourceSetupProjects;
    public static final Meter unifiedSearchSourceContentSuggestions;
    public static final Meter unifiedSearchSourceOther;

    //
    // extsearchfeed
    //
    public static final Meter extSearchCreateCollection;
    public static final Meter extSearchDeleteCollection;
    public static final Meter extSearchOptimize;
    public static final Meter extSearchFeedReset;
    public static final Meter extSearchFeedVerify;
    public static final Meter extSearchFeedAdd;
    public static final Meter extSearchFeedUpdate;
    public static final Meter extSearchFeedRemove;
    public static final Meter extSearchFeedRemoveAll;
    public static final Meter extSearchFeedStatusIndexLoad;
    public static final Meter extSearchFeedStatusIndexStore;

    //
    // User properties
    //
    public static final Meter userPropsReadExternalEmails;

    //
    // Content
    //
    public static final Meter contentParse;

    //
    // Content Rendering
    //
    public static final Meter contentRenderItemGeneral;
    public static final Meter contentRenderFeedSummary;
    public static final Meter contentRenderPseudoToken;
    public static final Meter contentRenderEntryBlock;
    public static final Meter contentRenderConfiguredTokenSdlHtml;
    public static final Meter contentRenderConfiguredTokenSdlText;
    public static final Meter contentRenderConfiguredTokenSdlFulltext;
    public static final Meter contentRenderConfiguredTokenSdlExtFulltext;

    // Rapid Selector
    public static final Meter rsParseLabelNames;
    public static final Meter rsParseTractionIds;
    public static final Meter rsProcessNavigation;

    // External Libraries
    public static final Meter extLibFopPdf;
    public static final Meter extLibHtmlcleanerFragment;
    public static final Meter extLibHtmlcleanerDocument;

    // Password
    public static final Meter passwordHashV1;
    public static final Meter passwordHashV2;
    public static final Meter passwordTestV1;
    public static final Meter passwordTestV2;
    public static final Meter passwordGetAuthenticationToken;

    // Email
    public static final Meter emailReadGetMail;
    public static final Meter emailReadProcessMessage;

    /**
     * The connect meters and the send meters below use the same short names but different groups,
     * so each gets its own bean name, for example "emailTransportConnect.smtp" versus
     * "emailSendMessage.smtp".
     */
    public static final Meter emailTransportConnectSmtp;
    public static final Meter emailTransportConnectSmtps;
    public static final Meter emailTransportConnectSmtpStartTls;

    public static final Meter emailSendMessageSmtp;
    public static final Meter emailSendMessageSmtps;
    public static final Meter emailSendMessageSmtpStartTls;

    // Websockets
    public static final Meter websocketSendMessage;
    public static final Meter websocketReceiveMessage;
    public static final Meter websocketLifecycle;

    // Lists
    public static final Meter listRegistration;
    public static final Meter listMoveReceived;
    public static final Meter listEventSent;

    // Transforms
    public static final Meter xfPlainText;
    public static final Meter xfMail;
    public static final Meter xfTextExtractorPageNames;
    public static final Meter xfTextExtractorSnippets;

    // Private Drafts
    public static final Meter privateDraftLoad;
    public static final Meter privateDraftSave;
    public static final Meter privateDraftDelete;
    public static final Meter privateDraftMultiLoad;
    public static final Meter privateDraftMultiSave;
    public static final Meter privateDraftMultiDelete;

    // Resource
    public static final Meter resourceInput;
    public static final Meter resourceOutput;

    // SDK objects
    public static final Meter sdkObjectFileRef;
    public static final Meter sdkObjectContext;
    public static final Meter sdkObjectHttpClient;
    public static final Meter sdkObjectWebdavResource;

    // Snippets
    public static final Meter snippetEntryHighlight;
    public static final Meter snippetEntryNoHighlight;
    public static final Meter snippetItemHighlight;
    public static final Meter snippetItemNoHighlight;
    public static final Meter snippetGenericHighlight;
    public static final Meter snippetGenericNoHighlight;

    // WebDAV
    public static final Meter webdavRequestOptions;
    public static final Meter webdavRequestGet;
    public static final Meter webdavRequestPost;
    public static final Meter webdavRequestPut;
    public static final Meter webdavRequestCopy;
    public static final Meter webdavRequestMove;
    public static final Meter webdavRequestDelete;
    public static final Meter webdavRequestMkcol;
    public static final Meter webdavRequestPropfind;
    public static final Meter webdavRequestProppatch;
    public static final Meter webdavRequestLock;
    public static final Meter webdavRequestUnlock;
    public static final Meter webdavRequestCheckout;
    public static final Meter webdavRequestCheckin;
    public static final Meter webdavRequestUncheckout;
    public static final Meter webdavRequestOther;
    public static final Meter webdavRequestListResources;

    // BufferedRandomAccessFile
    public static final Meter bufferedRandomAccessFile;

    // TransientThreadLocalCache
    public static final Meter transientCacheGet;
    public static final Meter transientCachePut;
    public static final Meter transientCacheGetOrCreateAndPut;
    public static final Meter transientCacheRemove;
    public static final Meter transientCacheGetSoft;
    public static final Meter transientCachePutSoft;
    public static final Meter transientCacheGetOrCreateAndPutSoft;
    public static final Meter transientCacheRemoveSoft;

    // Documents
    public static final Meter documentsFileMetadataGather;
    public static final Meter documentsFileMetadataJsonGenerate;
    public static final Meter documentsFileListMetadataJsonGenerate;

    // Profile Pictures
    public static final Meter profilePictureGetVersion;
    public static final Meter profilePictureCreateVersion;
    public static final Meter profilePictureServeVersion;
    public static final Meter profilePictureAdd;
    public static final Meter profilePictureRemove;
    public static final Meter profilePictureCopy;
    public static final Meter profilePictureListAll;

    // External identities
    public static final Meter extIdentityLookup;
    public static final Meter extIdentityCompleteEmailAddresses;
    public static final Meter extIdentityFindByExactEmailAddress;
    public static final Meter extIdentityRetrieveMembers;
    public static final Meter extIdentityGetOrRetrieveMembers;
    public static final Meter extIdentityRetrieveMemberOf;
    public static final Meter extIdentityGetOrRetrieveMemberOf;
    public static final Meter extIdentityGetDetails;
    public static final Meter extIdentityRetrieveDetails;
    public static final Meter extIdentityGetOrRetrieveDetails;
    public static final Meter extIdentityRetrievePictureMetadata;
    public static final Meter extIdentityGetPicture;
    public static final Meter extIdentityRetrievePicture;
    public static final Meter extIdentityGetOrRetrievePicture;

    // Identity Metadata
    public static final Meter identityMetadataRecordLoad;
    public static final Meter identityMetadataRecordSave;
    public static final Meter identityMetadataRecordUpdate;
    public static final Meter identityMetadataRecordRemove;
    public static final Meter identityMetadataRecordsRemoveById;
    public static final Meter identityMetadataRecordsRemoveByType;

    // HTTP Client
    public static final Meter httpClientSend;
    public static final Meter httpClientSendAsync;
    public static final Meter httpClientResponse;

    // User External Authentication
    public static final Meter userExtAuthenticateNtlm1;
    public static final Meter userExtAuthenticateNtlm2;
    public static final Meter userExtAuthenticateKerberos;

    // Notification Transport
    public static final Meter notificationTransportEmail;
    public static final Meter notificationTransportJabber;
    public static final Meter notificationTransportSms;
    public static final Meter notificationTransportOther;

    /**
     * Static initializer to create the {@link Meter} and capture them into a list.
     */
    static
    {
        // The builder collects meters in call order. It is local to the static block, so nothing
        // outside it can add to the list before it is built.
        final ImmutableList.Builder<Meter> metersListBuilder = ImmutableList.builder();

        // Every call passes group, name, description and the shared builder. The group and name
        // together form the JMX bean name, so each pair in this block is unique.
        ldapFindAttributes = createAndAdd("ldap", "findAttributes",
            "Searches for attributes that match a search expression. Used in many places", metersListBuilder);
        ldapFindAttributesSingle = createAndAdd("ldap", "findAttributesSingle",
            "Gets the attributes of a unique object", metersListBuilder);
        ldapGetAttributesOf = createAndAdd("ldap", "getAttributesOf",
            "Gets the attributes of a known distinguished name", metersListBuilder);
        ldapGetDynamicGroupMembers = createAndAdd("ldap", "getDynamicGroupMembers",
            "Used by LdapPrincipals with a memberURL attribute", metersListBuilder);
        ldapGetAttributeByRange = createAndAdd("ldap", "getAttributeByRange",
            "Gets the values of the member and memberOf attributes", metersListBuilder);
        ldapCompleteEmailAddress = createAndAdd("ldap", "completeEmailAddress",
            "Completes emails addresses for the email pillbox", metersListBuilder);
        ldapLookupUser = createAndAdd("ldap", "lookupUser",
            "Finds matching users for ACLs, Groups, Effective Permissions", metersListBuilder);
        ldapLookupGroup = createAndAdd("ldap", "lookupGroup",
            "Finds matching groups for ACLs, Groups, Effective Permissions", metersListBuilder);
        ldapLookupUserOrEmail = createAndAdd("ldap", "lookupUserOrEmail", "Finds matches by user or email address for Invite",
            metersListBuilder);
        ldapLookupExactEmail = createAndAdd("ldap", "lookupExactEmail", "Finds a user using their email address",
            metersListBuilder);
        ldapCheckPassword = createAndAdd("ldap", "checkPassword", "Verifies a password against LDAP", metersListBuilder);
        digestProcess = createAndAdd("digest", "process", "Digest processing for all users", metersListBuilder);
        digestRender = createAndAdd("digest", "render", "Digest rendering for a single user", metersListBuilder);
        digestSend = createAndAdd("digest", "send", "Digest sending for a single user", metersListBuilder);
        cacheAsyncFill = createAndAdd("cache", "asyncFill", "Done once at startup, then refresh is used", metersListBuilder);
        cacheAsyncRefresh = createAndAdd("cache", "asyncRefresh", "Cache refreshes at regular intervals", metersListBuilder);
        mcacheFreeObjects = createAndAdd("mcache", "freeObjects", "Removes expired objects from the cache",
            metersListBuilder);
        mcacheGetOrLoad = createAndAdd("mcache", "getOrLoad", "Retreives objects from the cache, creating them when necessary",
            metersListBuilder);
        mcachePutAndSave = createAndAdd("mcache", "putAndSave", "Saves objects to the cache and their backing store",
            metersListBuilder);
        // These two search meters are created before the unifiedSearch block, although their
        // fields are declared after several other groups. Their list position follows this line,
        // not the declaration.
        searchFindUserByEmail = createAndAdd("search", "findUsersByEmail", "Finds a user (or users?) by email address",
            metersListBuilder);
        searchFindUserByPrincipal = createAndAdd("search", "findUserByPrincipal",
            "Find a user (or users?) by principal encoding", metersListBuilder);
        // Created with an empty description, so getDescription returns "" for this meter.
        searchEntryFilterByEntryField = createAndAdd("search", "filterEntryByEntryField", "", metersListBuilder);

        unifiedSearchFind = createAndAdd("searchUnified", "find",
            "Invoking the UnifiedSearchIndex's find method (once per unified search request)", metersListBuilder);
        unifiedSearchSourceUsers = createAndAdd("searchUnified", "sourceUsers", "Users", metersListBuilder);
        unifiedSearchSourceProjects = createAndAdd("searchUnified", "sourceProjects", "Projects (spaces) source",
            metersListBuilder);
        unifiedSearchSourceEntries = createAndAdd("searchUnified", "sourceEntries", "Entries", metersListBuilder);
        unifiedSearchSourceNamedEntries = createAndAdd("searchUnified", "sourceNamedEntries",
            "Named entries (entries with wiki page names)", metersListBuilder);
        unifiedSearchSourceGoals = createAndAdd("searchUnified", "sourceGoals", "Goals (projects) source", metersListBuilder);
        unifiedSearchSourceMilestones = createAndAdd("searchUnified", "sourceMilestones", "Milestones source",
            metersListBuilder);
        unifiedSearchSourceEvents = createAndAdd("searchUnified", "sourceEvents", "Events source", metersListBuilder);
        unifiedSearchSourceSettingsUser = createAndAdd("searchUnified", "sourceSettingsUser", "User settings",
            metersListBuilder);
        unifiedSearchSourceSettingsProject = createAndAdd("searchUnified", "sourceSettingsProject",
            "Project (space) settings", metersListBuilder);
        unifiedSearchSourceSettingsJournal = createAndAdd("searchUnified", "sourceSettingsJournal", "Journal settings",
            metersListBuilder);
        unifiedSearchSourceSettingsServer = createAndAdd("searchUnified", "sourceSettingsServer", "User settings",
            metersListBuilder);
        unifiedSearchSourceSettingsDefaultsUser = createAndAdd("searchUnified", "sourceSettingsDefaultsUser",
            "Default user settings", metersListBuilder);
        unifiedSearchSourceSettingsDefaultsProject = createAndAdd("searchUnified", "sourceSettingsDefaultsProject",
            "Default project (space) settings", metersListBuilder);
        unifiedSearchSourceSettingsUserDirectory = createAndAdd("searchUnified", "sourceSettingsUserDirectory",
            "User directory settings", metersListBuilder);
        unifiedSearchSourceSetupUsers = createAndAdd("searchUnified", "sourceSetupUsers", "Users setup source",
            metersListBuilder);
        unifiedSearchSourceSetupProjects = createAndAdd("searchUnified", "sourceSetupProjects",
            "Project (spaces) setup source", metersListBuilder);
        unifiedSearchSourceContentSuggestions = createAndAdd("searchUnified", "sourceContentSuggestions",
            "Content suggestions (optionally from an external search engine)", metersListBuilder);
        unifiedSearchSourceOther = createAndAdd("searchUnified", "sourceOther",
            "Any source not covered by other specific timers", metersListBuilder);

        atomDataUserPropsRead = createAndAdd("atomData", "userPropsRead",
            "Loading and caching of user properties (from backing store)", metersListBuilder);
        atomDataUserPropsWrite = createAndAdd("atomData", "userPropsWrite", "Saving user properties (to a backing store)",
            metersListBuilder);
        atomDataProjectPropsRead = createAndAdd("atomData", "projectPropsRead",
            "Loading and caching of project properties (from backing store)", metersListBuilder);
        atomDataProjectPropsWrite = createAndAdd("atomData", "projectPropsWrite",
            "Saving project properties (to a backing store)", metersListBuilder);
        atomDataJournalPropsRead = createAndAdd("atomData", "journalPropsRead",
            "Loading and caching of journal properties (from backing store)", metersListBuilder);
        atomDataJournalPropsWrite = createAndAdd("atomData", "journalPropsWrite",
            "Saving journal properties (to a backing store)", metersListBuilder);
        atomDataServerPropsRead = createAndAdd("atomData", "serverPropsRead",
            "Loading and caching of server properties (from backing store)", metersListBuilder);
        atomDataServerPropsWrite = createAndAdd("atomData", "serverPropsWrite",
            "Saving server properties (to a backing store)", metersListBuilder);

        jdbcQuery = createAndAdd("jdbc", "query", "Any SQL queries via JDBC", metersListBuilder);
        jdbcUpdate = createAndAdd("jdbc", "update", "Any SQL updates via JDBC", metersListBuilder);
        jdbcBatchUpdate = createAndAdd("jdbc", "batchUpdate", "Any SQL batch updates via JDBC", metersListBuilder);
        // Used as a concurrency gauge as well as a timer. Its active count reflects connections
        // between start and end, and each duration covers one connection's time in use.
        jdbcConnection = createAndAdd("jdbc", "connection",
            "Count of current used Connections, including how long they're in use before being closed", metersListBuilder);
        jdbcEntries = createAndAdd("jdbc", "entries",
            "Any SQL queries performed to retrieve entries (db.entries tag or similar)", metersListBuilder);
        sdkRecordCreate = createAndAdd("storeRecord", "create", "Creating a new entry", metersListBuilder);
        sdkRecordEdit = createAndAdd("storeRecord", "edit", "Editing an existing entry", metersListBuilder);
        sdkRecordSingleReclassify = createAndAdd("storeRecord", "singleReclassify", "Changing tags on a single entry",
            metersListBuilder);
        sdkRecordMultiReclassify = createAndAdd("storeRecord", "multiReclassify", "Changing tags on multiple entries",
            metersListBuilder);
        sdkRecordErase = createAndAdd("storeRecord", "erase", "Erasing one or more existing entries", metersListBuilder);
        sdkRecordMove = createAndAdd("storeRecord", "move", "Moving one or more existing entries into another space",
            metersListBuilder);
        sdkRecordPublish = createAndAdd("storeRecord", "publish", "Publishing one or more existing entries", metersListBuilder);
        sdkRecordUnpublish = createAndAdd("storeRecord", "unpublish", "Unpublishing one or more existing entries",
            metersListBuilder);
        sdkRecordShow = createAndAdd("storeRecord", "show", "Showing one or more existing entries", metersListBuilder);
        sdkRecordHide = createAndAdd("storeRecord", "hide", "Hiding one or more existing entries", metersListBuilder);
        sdkRecordLock = createAndAdd("storeRecord", "lock", "Locking one or more existing entries", metersListBuilder);
        sdkRecordUnlock = createAndAdd("storeRecord", "unlock", "Unlocking one or more existing entries", metersListBuilder);
        sdkAttachmentSave = createAndAdd("attachment", "save", "Saving an attachment.", metersListBuilder);
        sdkAdminRecordLabelNames = createAndAdd("adminRecord", "labelNameManagement",
            "Creating new label names or modifying the status or properties of one or more existing label names",
            metersListBuilder);
        sdkAdminRecordCreateProject = createAndAdd("adminRecord", "createProject", "Creating a new space", metersListBuilder);
        sdkAdminRecordCreateUser = createAndAdd("adminRecord", "createUser", "Creating a new user account", metersListBuilder);
        sdkAdminRecordDeleteProject = createAndAdd("adminRecord", "deleteProject", "Deleting an existing space (RDB version only)",
            metersListBuilder);
        sdkEventListenerTasksRunOrSchedule = createAndAdd("eventListener", "tasksRunOrSchedule",
            "Run immediate event listener tasks and schedule other listener tasks", metersListBuilder);
        sdkEventListenerTaskRun = createAndAdd("eventListener", "taskRun", "Run event listener tasks", metersListBuilder);

        utilFilePropertiesXmlLoad = createAndAdd("utilFileProperties", "xmlLoad", "Loading an XML properties file",
            metersListBuilder);
        utilFilePropertiesXmlStore = createAndAdd("utilFileProperties", "xmlStore", "Storing an XML properties file",
            metersListBuilder);
        utilFilePropertiesJsonLoad = createAndAdd("utilFileProperties", "jsonLoad", "Loading a JSON properties file",
            metersListBuilder);
        utilFilePropertiesJsonStore = createAndAdd("utilFileProperties", "jsonStore", "Storing a JSON properties file",
            metersListBuilder);
        utilFilePropertiesDefaultLoad = createAndAdd("utilFileProperties", "defaultLoad", "Loading a Java properties format file",
            metersListBuilder);
        utilFilePropertiesDefaultStore = createAndAdd("utilFileProperties", "defaultStore", "Storing a Java properties format file",
            metersListBuilder);

        searchEmailAddresses = createAndAdd("search", "emailAddresses", "Searching for email addresses", metersListBuilder);
        searchWhoami = createAndAdd("search", "whoami", "Looking up a user by their email address", metersListBuilder);
        searchSettings = createAndAdd("search", "settings", "Searching for settings", metersListBuilder);
        searchExtQuery = createAndAdd("search", "extQuery", "Querying an external search engine", metersListBuilder);

        extSearchFeedReset = createAndAdd("extSearchFeed", "reset",
            "Clear the document tracker and crawl the server to enqueue all eligible documents to be dispatched by the indexer daemon for a particular external search engine.",
            metersListBuilder);
        extSearchFeedVerify = createAndAdd("extSearchFeed", "verify",
            "Compare the documents in the current journal with the index for a particular external search engine to identify documents that need to be added to the index, updated in the index or removed from the index.",
            metersListBuilder);
        extSearchFeedAdd = createAndAdd("extSearchFeed", "add", "Adding new content to an external search engine index",
            metersListBuilder);
        extSearchFeedUpdate = createAndAdd("extSearchFeed", "update", "Updating content in an external search engine index",
            metersListBuilder);
        extSearchCreateCollection = createAndAdd("extSearchFeed", "createCollection",
            "Creating a collection from an external search engine index", metersListBuilder);
        extSearchFeedRemove = createAndAdd("extSearchFeed", "remove", "Removing content from an external search engine index",
            metersListBuilder);
        extSearchFeedRemoveAll = createAndAdd("extSearchFeed", "removeAll",
            "Removing all content from an external search engine index", metersListBuilder);
        extSearchDeleteCollection = createAndAdd("extSearchFeed", "deleteCollection",
            "Deleting a collection from an external search engine index", metersListBuilder);
        extSearchOptimize = createAndAdd("extSearchFeed", "optimize",
            "Optimizing a collection in an external search engine index", metersListBuilder);
        extSearchFeedStatusIndexLoad = createAndAdd("extSearchFeed", "statusIndexLoad", "Loading the document status tracker index",
            metersListBuilder);
        extSearchFeedStatusIndexStore = createAndAdd("extSearchFeed", "statusIndexStore", "Storing the document status tracker index",
            metersListBuilder);

        userPropsReadExternalEmails = createAndAdd("userPropsRead", "externalEmails",
            "Retrieving the email addresses associated with the user from external directory data", metersListBuilder);

        contentParse = createAndAdd("content", "parse", "Parsing content", metersListBuilder);

        contentRenderItemGeneral = createAndAdd("contentRender", "itemGeneral",
            "Rendering all the tokens to construct the full text for an item", metersListBuilder);
        contentRenderFeedSummary = createAndAdd("contentRender", "feedSummary",
            "Rendering the feed summary item, which is a composite of other content items.", metersListBuilder);
        contentRenderPseudoToken = createAndAdd("contentRender", "pseudoToken",
            "Rendering a psuedo-token item, a synthetic item that is inserted as necessary to display metadata within entry content renderings.",
            metersListBuilder);
        contentRenderEntryBlock = createAndAdd("contentRender", "entryBlock",
            "Rendering an entry block, which is an application-specific block of metadata within entry content renderings.",
            metersListBuilder);
        contentRenderConfiguredTokenSdlHtml = createAndAdd("configuredTokenRenderSdl", "html",
            "Rendering a configured token via SDL for HTML", metersListBuilder);
        contentRenderConfiguredTokenSdlText = createAndAdd("configuredTokenRenderSdl", "text",
            "Rendering a configured token via SDL for HTML", metersListBuilder);
        contentRenderConfiguredTokenSdlFulltext = createAndAdd("configuredTokenRenderSdl", "fulltext",
            "Rendering a configured token via SDL for native fulltext", metersListBuilder);
        contentRenderConfiguredTokenSdlExtFulltext = createAndAdd("configuredTokenRenderSdl", "extFulltext",
            "Rendering a configured token via SDL to generate the HTML used for external search engine fulltext indexing",
            metersListBuilder);

        rsParseLabelNames = createAndAdd("rs", "parseLabelNames", "Parsing label names using the rapid selector",
            metersListBuilder);
        rsParseTractionIds = createAndAdd("rs", "parseTractionIds", "Parsing Traction IDs using the rapid selector",
            metersListBuilder);
        rsProcessNavigation = createAndAdd("rs", "processNavigation",
            "Parsing rapid selector expressions for navigation (mostly for search form input)", metersListBuilder);

        extLibFopPdf = createAndAdd("extLib", "fopPdf", "Apache FOP: PDF generation.", metersListBuilder);
        extLibHtmlcleanerFragment = createAndAdd("extLib", "htmlcleanerFragment",
            "htmlcleaner: clean and serialize a document fragment.", metersListBuilder);
        extLibHtmlcleanerDocument = createAndAdd("extLib", "htmlcleanerDocument",
            "htmlcleaner: clean and serialize a document.", metersListBuilder);

        passwordHashV1 = createAndAdd("password", "hashV1", "v1 password hash", metersListBuilder);
        passwordHashV2 = createAndAdd("password", "hashV2", "v2 password hash", metersListBuilder);
        passwordTestV1 = createAndAdd("password", "testV1", "v1 password test", metersListBuilder);
        passwordTestV2 = createAndAdd("password", "testV2", "v2 password test", metersListBuilder);
        passwordGetAuthenticationToken = createAndAdd("password", "getAuthenticationToken",
            "retrieving an authentication token", metersListBuilder);

        emailReadGetMail = createAndAdd("emailRead", "getMail",
            "Connecting to a remote mailbox, and then retrieving and processing the messages", metersListBuilder);
        emailReadProcessMessage = createAndAdd("emailRead", "processMessage",
            "Processing and ingesting a message retrieved from a remote mailbox to create a new entry", metersListBuilder);

        emailTransportConnectSmtp = createAndAdd("emailTransportConnect", "smtp", "Opening an ordinary SMTP connection",
            metersListBuilder);
        emailTransportConnectSmtps = createAndAdd("emailTransportConnect", "smtps", "Opening an SMTPS connection",
            metersListBuilder);
        emailTransportConnectSmtpStartTls = createAndAdd("emailTransportConnect", "smtpStartTls",
            "Opening an SMTP connection secured via STARTTLS", metersListBuilder);

        emailSendMessageSmtp = createAndAdd("emailSendMessage", "smtp", "Sending a message on an already opened SMTP transport",
            metersListBuilder);
        emailSendMessageSmtps = createAndAdd("emailSendMessage", "smtps", "Sending a message on an already opened SMTPS transport",
            metersListBuilder);
        emailSendMessageSmtpStartTls = createAndAdd("emailSendMessage", "smtpStartTls",
            "Sending a message on an already opened SMTPS transport secured via STARTTLS", metersListBuilder);

        websocketSendMessage = createAndAdd("websocket", "sendMessage", "Sending a message from server to client",
            metersListBuilder);
        websocketReceiveMessage = createAndAdd("websocket", "receiveMessage", "Receiving a message from client to server",
            metersListBuilder);
        websocketLifecycle = createAndAdd("websocket", "lifecycle",
            "Called on open and close measuring the duration websockets are open", metersListBuilder);

        listRegistration = createAndAdd("list", "register", "Receiving a list registration message from client to server.",
            metersListBuilder);
        listMoveReceived = createAndAdd("list", "move", "Receiving a list move message from client to server.", metersListBuilder);
        listEventSent = createAndAdd("list", "event", "Sending a list event message from server to client.", metersListBuilder);

        xfPlainText = createAndAdd("xf", "plainText", "Transforming input text from any HTML to plain text.", metersListBuilder);
        xfMail = createAndAdd("xf", "mail", "Classic cleanup of incoming HTML.", metersListBuilder);
        xfTextExtractorPageNames = createAndAdd("xf", "textExtractorPageNames",
            "Extract text from input HTML using the content tokenizer in preparation for creating clean text for a page name.",
            metersListBuilder);
        xfTextExtractorSnippets = createAndAdd("xf", "textExtractorSnippets",
            "Extract text from input HTML using the content tokenizer in preparation for creating clean text for snippetizing.",
            metersListBuilder);

        privateDraftLoad = createAndAdd("privateDraft", "load", "Loading an individual private draft.", metersListBuilder);
        privateDraftSave = createAndAdd("privateDraft", "save", "Saving an individual private draft.", metersListBuilder);
        privateDraftDelete = createAndAdd("privateDraft", "delete", "Deleting an individual private draft.", metersListBuilder);
        privateDraftMultiLoad = createAndAdd("privateDraft", "listLoad",
            "Loading a list of private drafts (may involve loading multiple full private draft records).", metersListBuilder);
        privateDraftMultiSave = createAndAdd("privateDraft", "listSave", "Saving a list of private drafts.", metersListBuilder);
        privateDraftMultiDelete = createAndAdd("privateDraft", "listDelete", "Deleting multiple private draft.", metersListBuilder);

        // Here a meter tracks object lifetimes rather than single calls. The active count shows
        // streams still open, and each duration spans creation to close, so a stream that is never
        // closed stays counted as active.
        resourceInput = createAndAdd("resource", "input",
            "Currently open InputStreams used to read files and other data. Durations cover the interval from creation to close.",
            metersListBuilder);
        resourceOutput = createAndAdd("resource", "output",
            "Currently open OutputStreams used to write files and other data. Durations cover the interval from creation to close.",
            metersListBuilder);

        // The sdkObject meters follow the same lifetime pattern as the resource meters. Per their
        // descriptions, end() may run at close or during garbage collection, so durations can
        // include time the object sat unreachable.
        sdkObjectFileRef = createAndAdd("sdkObject", "fileRef",
            "Extant com.bralatix.sdk.file.FileRef objects. Durations cover the interval from creation to disposal (either on orderly close or during garbage collection).",
            metersListBuilder);
        sdkObjectContext = createAndAdd("sdkObject", "context",
            "Extant com.bralatix.sdk.Context objects. Durations cover the interval from creation to disposal (either on orderly close or during garbage collection)..",
            metersListBuilder);
        sdkObjectHttpClient = createAndAdd("sdkObject", "httpClient",
            "Extant com.bralatix.sdk.util.httpclient.TractionHttpClient objects. Durations cover the interval from creation to disposal (either on orderly close or during garbage collection).",
            metersListBuilder);
        sdkObjectWebdavResource = createAndAdd("sdkObject", "webdavResource",
            "Extant tsi.file.webdav.slide.WebdavResourceWrapper objects. Durations cover the interval from creation to disposal (usually during garbage collection).",
            metersListBuilder);

        snippetEntryHighlight = createAndAdd("snippet", "entryHighlight",
            "Computing entry snippets with fulltext search term highlighting.", metersListBuilder);
        snippetEntryNoHighlight = createAndAdd("snippet", "entryNoHighlight",
            "Computing entry snippets without fulltext search term hit highlighting.", metersListBuilder);
        snippetItemHighlight = createAndAdd("snippet", "itemHighlight",
            "Computing item snippets with fulltext search term highlighting.", metersListBuilder);
        snippetItemNoHighlight = createAndAdd("snippet", "itemNoHighlight",
            "Computing item snippets without fulltext search term hit highlighting.", metersListBuilder);
        snippetGenericHighlight = createAndAdd("snippet", "genericHighlight",
            "Computing snippets for other text with fulltext search term hit highlighting.", metersListBuilder);
        snippetGenericNoHighlight = createAndAdd("snippet", "genericNoHighlight",
            "Computing snippet for other text without fulltext search term hit highlighting (truncation, etc.)", metersListBuilder);

        webdavRequestOptions = createAndAdd("webdavRequest", "options", "OPTIONS method requests handled by the WebDAV service.",
            metersListBuilder);
        webdavRequestGet = createAndAdd("webdavRequest", "get", "GET method requests handled by the WebDAV service.",
            metersListBuilder);
        webdavRequestPost = createAndAdd("webdavRequest", "post", "POST method requests handled by the WebDAV service.",
            metersListBuilder);
        webdavRequestPut = createAndAdd("webdavRequest", "put", "PUT method requests handled by the WebDAV service.",
            metersListBuilder);
        webdavRequestCopy = createAndAdd("webdavRequest", "copy", "COPY method requests handled by the WebDAV service.",
            metersListBuilder);
        webdavRequestMove = createAndAdd("webdavRequest", "move", "MOVE method requests handled by the WebDAV service.",
            metersListBuilder);
        webdavRequestDelete = createAndAdd("webdavRequest", "delete", "DELETE method requests handled by the WebDAV service.",
            metersListBuilder);
        webdavRequestMkcol = createAndAdd("webdavRequest", "mkcol", "MKCOL method requests handled by the WebDAV service.",
            metersListBuilder);
        webdavRequestPropfind = createAndAdd("webdavRequest", "propfind", "PROPFIND method requests handled by the WebDAV service.",
            metersListBuilder);
        webdavRequestProppatch = createAndAdd("webdavRequest", "proppatch",
            "PROPPATCH method requests handled by the WebDAV service.", metersListBuilder);
        webdavRequestLock = createAndAdd("webdavRequest", "lock", "LOCK method requests handled by the WebDAV service.",
            metersListBuilder);
        webdavRequestUnlock = createAndAdd("webdavRequest", "unlock", "UNLOCK method requests handled by the WebDAV service.",
            metersListBuilder);
        webdavRequestCheckout = createAndAdd("webdavRequest", "checkout", "CHECKOUT method requests handled by the WebDAV service.",
            metersListBuilder);
        webdavRequestCheckin = createAndAdd("webdavRequest", "checkin", "CHECKIN method requests handled by the WebDAV service.",
            metersListBuilder);
        webdavRequestUncheckout = createAndAdd("webdavRequest", "uncheckout",
            "UNCHECKOUT (cancel checkout) method requests handled by the WebDAV service.", metersListBuilder);
        webdavRequestOther = createAndAdd("webdavRequest", "other",
            "Otherwise uncategorized methods handled by the WebDAV service.", metersListBuilder);
        webdavRequestListResources = createAndAdd("webdavRequest", "listResources",
            "A PROPFIND request to retrieve a list of the child resources for a directory, including various metadata properties.",
            metersListBuilder);

        // Shares the "resource" group with the input and output stream meters, so the three appear
        // side by side as "resource.*" beans.
        bufferedRandomAccessFile = createAndAdd("resource", "bufferedRandomAccessFile",
            "Open com.bralatix.sdk.util.BufferedRandomAccessFile instances, used for many purposes.", metersListBuilder);

        transientCacheGet = createAndAdd("transientCache", "get", "TransientThreadLocalCache::get", metersListBuilder);
        transientCachePut = createAndAdd("transientCache", "put", "TransientThreadLocalCache::put", metersListBuilder);
        transientCacheGetOrCreateAndPut = createAndAdd("transientCache", "getOrCreateAndPut",
            "TransientThreadLocalCache::getOrCreateAndPut", metersListBuilder);
        transientCacheRemove = createAndAdd("transientCache", "remove", "remove", metersListBuilder);
        transientCacheGetSoft = createAndAdd("transientCache", "getSoft", "TransientThreadLocalCache::getSoft", metersListBuilder);
        transientCachePutSoft = createAndAdd("transientCache", "putSoft", "TransientThreadLocalCache::putSoft", metersListBuilder);
        transientCacheGetOrCreateAndPutSoft = createAndAdd("transientCache", "getOrCreateAndPutSoft",
            "TransientThreadLocalCache::getOrCreateAndPutSoft", metersListBuilder);
        transientCacheRemoveSoft = createAndAdd("transientCache", "removeSoft", "TransientThreadLocalCache::removeSoft",
            metersListBuilder);

        documentsFileMetadataGather = createAndAdd("documents", "fileMetadataGather",
            "Gathering the shared metadata for each file that's required for a file in a file list (e.g., documents view).",
            metersListBuilder);
        documentsFileMetadataJsonGenerate = createAndAdd("documents", "fileMetadataJsonGenerate",
            "Generating the JSON containing the metadata required for a file in a file list (e.g., documents view).",
            metersListBuilder);
        documentsFileListMetadataJsonGenerate = createAndAdd("documents", "fileListMetadataJsonGenerate",
            "Generating the JSON containing the metadata required for a whole file list.", metersListBuilder);

        profilePictureGetVersion = createAndAdd("profilePicture", "getVersion",
            "Get a particular version of a stored profile picture.", metersListBuilder);
        profilePictureCreateVersion = createAndAdd("profilePicture", "createVersion",
            "Create a particular version of a stored profile picture from an original.", metersListBuilder);
        profilePictureServeVersion = createAndAdd("profilePicture", "serveVersion",
            "Serve a particular version of a stored profile picture in response to an incoming request, including finding the right resource and dispatching it to the client.",
            metersListBuilder);
        profilePictureAdd = createAndAdd("profilePicture", "add",
            "Add a new profile picture, generally uploaded by a user, including converting to a PNG.", metersListBuilder);
        profilePictureRemove = createAndAdd("profilePicture", "remove",
            "Remove a profile picture, including all generated versions.", metersListBuilder);
        profilePictureCopy = createAndAdd("profilePicture", "copy",
            "Copy a profile picture from one profile to another.", metersListBuilder);
        profilePictureListAll = createAndAdd("profilePicture", "listAll",
            "List all profile pictures available for a profile.", metersListBuilder);

        extIdentityLookup = createAndAdd("extIdentity", "lookup",
            "Look up users and groups in an external identity system and translate them to principals.", metersListBuilder);
        extIdentityCompleteEmailAddresses = createAndAdd("extIdentity", "completeEmailAddresses",
            "Complete user email addresses against an external identity system.", metersListBuilder);
        extIdentityFindByExactEmailAddress = createAndAdd("extIdentity", "findByExactEmailAddress",
            "Find a single exact email address match (including the owning identity, generally a user).", metersListBuilder);

        extIdentityRetrieveMembers = createAndAdd("extIdentity", "retrieveMembers",
            "Retrieve the members of a group from an external identity system.", metersListBuilder);
        extIdentityGetOrRetrieveMembers = createAndAdd("extIdentity", "getOrRetrieveMembers",
            "Get-or-retrieve-and-persist members of a group from an external identity system.", metersListBuilder);
        extIdentityRetrieveMemberOf = createAndAdd("extIdentity", "retrieveMemberOf",
            "Retrieve the groups a principal is a member of from an external identity system.", metersListBuilder);
        extIdentityGetOrRetrieveMemberOf = createAndAdd("extIdentity", "getOrRetrieveMemberOf",
            "Get-or-retrieve-and-persist the groups a principal is member of from an external identity system.", metersListBuilder);
        extIdentityGetDetails = createAndAdd("extIdentity", "getDetails",
            "Get locally persisted profile details originally retrieved from an external identity system.", metersListBuilder);
        extIdentityRetrieveDetails = createAndAdd("extIdentity", "retrieveDetails",
            "Retrieve and persist profile details from an external identity system.", metersListBuilder);
        extIdentityGetOrRetrieveDetails = createAndAdd("extIdentity", "getOrRetrieveDetails",
            "Get-or-retrieve-and-persist profile details from an external identity system.", metersListBuilder);
        extIdentityRetrievePictureMetadata = createAndAdd("extIdentity", "retrievePictureMetadata",
            "Retrieve-and-persist a profile picture's metadata from an external identity system.", metersListBuilder);
        extIdentityGetPicture = createAndAdd("extIdentity", "getPicture",
            "Get a locally persisted profile picture originally retrieved from an external identity system.", metersListBuilder);
        extIdentityRetrievePicture = createAndAdd("extIdentity", "retrievePicture",
            "Retrieve-and-persist a profile picture from an external identity system.", metersListBuilder);
        extIdentityGetOrRetrievePicture = createAndAdd("extIdentity", "getOrRetrievePicture",
            "Get-or-retrieve-and-persist a profile picture from an external identity system.", metersListBuilder);

        // All six identityMetadataRecord meters have empty descriptions, so their JMX description
        // attribute is the empty string.
        identityMetadataRecordLoad = createAndAdd("identityMetadataRecord", "load", "", metersListBuilder);
        identityMetadataRecordSave = createAndAdd("identityMetadataRecord", "save", "", metersListBuilder);
        identityMetadataRecordUpdate = createAndAdd("identityMetadataRecord", "update", "", metersListBuilder);
        identityMetadataRecordRemove = createAndAdd("identityMetadataRecord", "remove", "", metersListBuilder);
        identityMetadataRecordsRemoveById = createAndAdd("identityMetadataRecord", "removeById", "", metersListBuilder);
        identityMetadataRecordsRemoveByType = createAndAdd("identityMetadataRecord", "removeByType", "", metersListBuilder);

        httpClientSend = createAndAdd("httpClient", "send", "TractionHttpClient.send", metersListBuilder);
        httpClientSendAsync = createAndAdd("httpClient", "sendAsync", "TractionHttpClient.sendAsync", metersListBuilder);
        // Spans the life of a response object rather than one call, so its active count shows
        // responses whose body has not yet been requested.
        httpClientResponse = createAndAdd("httpClient", "response",
            "Life of a response TractionHttpClient.send/asyhc until a caller actually makes an attempt to retrieve its body.",
            metersListBuilder);

        userExtAuthenticateNtlm1 = createAndAdd("userExtAuthenticate", "ntlm1", "NTLMv1 authentication", metersListBuilder);
        userExtAuthenticateNtlm2 = createAndAdd("userExtAuthenticate", "ntlm2", "NTLMv2 authentication", metersListBuilder);
        userExtAuthenticateKerberos = createAndAdd("userExtAuthenticate", "kerberos", "Kerberos authentication", metersListBuilder);

        notificationTransportEmail = createAndAdd("notificationTransport", "email", "Instant notifications sent via email",
            metersListBuilder);
        notificationTransportJabber = createAndAdd("notificationTransport", "jabber", "Instant notifications sent via Jabber",
            metersListBuilder);
        notificationTransportSms = createAndAdd("notificationTransport", "sms", "Instant notifications sent via SMS", metersListBuilder);
        notificationTransportOther = createAndAdd("notificationTransport", "other", "Instant notifications sent via other means",
            metersListBuilder);

        // The list is built only after every field above has been assigned, so MBeans sees the
        // complete set in creation order, starting with ldap.findAttributes and ending with
        // notificationTransport.other.
        meters = metersListBuilder.build();
    }
}
