/*
 * Wraps another activity tracker and holds first-active and last-active writes in two per-user
 * queues until doQueuedChanges hands them over in one batch call, initializations before updates.
 * Reads check the queues first: getLastActive prefers a queued update, then a queued
 * initialization, then the wrapped tracker. getUsersNotActiveSince merges queued dates into the
 * wrapped tracker's answer. Writes lock only the queue they touch, while reads and the flush also
 * lock the shared QueuedWork.
 */
package tsi.admin;

import com.google.common.collect.Iterators;
import com.bralatix.sdk.util.OperationRegistration;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.atom.User_;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Queues activity changes and passes them to the wrapped tracker in batches.
 */
public final
class BatchAccountActivityTracker implements AccountActivityTracker {
    public static final
    BatchAccountActivityTracker wrapInstance(
            final AccountActivityTracker wrapped) {
        return new BatchAccountActivityTracker(wrapped);
    }

    /**
     * Resolves each user id back to a user through the engine's atoms. A null map stays null, so
     * callers can tell "nothing queued" from an empty batch. ConcurrentHashMap takes no null keys
     * or values, so every id must resolve and every date must be present.
     */
    private static final
    Map<User_, Date> convert(final Map<Integer, Date> map) {
        Map<User_, Date> work;
        Map<User_, Date> ret;

        if (map == null) {
            ret = null;
        } else {
            work = new ConcurrentHashMap<>();
            ret = work;

            for (final Map.Entry<Integer, Date> e : map.entrySet()) {
                work.put(Engine.atoms.getUser(e.getKey()), e.getValue());
            }
        }

        return ret;
    }


    private static final
    int size(final Map<?, ?> map) {
        return map == null ? 0 : map.size();
    }

    private final AccountActivityTracker wrapped;
    private final QueuedWork queuedWork;

    private
    BatchAccountActivityTracker(final AccountActivityTracker wrapped) {
        this.wrapped = wrapped;
        this.queuedWork = new QueuedWork();
    }

    @Override
    public final
    void init() {
        wrapped.init();
    }

    @Override
    public final
    void initLastActive(final User_ user, final Date lastActive) {
        queuedWork.enqueueInitLastActive(user, lastActive);
    }

    @Override
    public final
    void updateLastActive(final User_ user, final Date lastActive) {
        queuedWork.enqueueUpdateLastActive(user, lastActive);
    }

    @Override
    public final
    Date getLastActive(final User_ user) {
        final Date local;

        local = queuedWork.getWaiting(user);

        // A queued date wins because the wrapped tracker has not received it yet.
        return local != null ? local : wrapped.getLastActive(user);
    }

    @Override
    public final
    Iterator<? extends User_> getUsersNotActiveSince(final Date since) {
        final Map<User_, Date> waiting;
        final Iterator<? extends User_> ret;

        // A fresh merged copy, so removing entries below leaves the queues untouched.
        waiting = queuedWork.getWaiting();
        ret = wrapped.getUsersNotActiveSince(since);

        if (CollectionsUtil.isNullOrEmpty(waiting)) {
            return ret;
        } else {
            final Set<User_> waitingToMarkActiveLater;
            Date             e_date;
            Iterator<Map.Entry<User_, Date>> iter;
            Map.Entry<User_, Date>           e;

            waitingToMarkActiveLater = new HashSet<>();

            // Example: the cutoff is at time 10, A is queued at 12 and B at 5, and the wrapped
            // tracker lists A and C. A goes to the skip set and B stays, so the result is C then
            // B.
            iter = waiting.entrySet().iterator();
            while(iter.hasNext()) {
                e = iter.next();

                e_date = e.getValue();
                // A date equal to the cutoff counts as active.
                if (!e_date.before(since)) {
                    // Didn't make the cut after all..
                    waitingToMarkActiveLater.add(e.getKey());
                    iter.remove();
                }
            }

            // Waiting users are dropped from the wrapped tracker's list so each appears only once.
            return Iterators.concat(
                    Iterators.filter(
                            ret,
                            user -> !waitingToMarkActiveLater.contains(user)
                                    && !waiting.containsKey(user)),
                    waiting.keySet()
                            .iterator());
        }
    }

    /**
     * The flush runs while registered under the class's simple name as a critical background task
     * with the engine's shutdown tracker. Try-with-resources closes the registration even if the
     * flush throws.
     */
    public final
    void doQueuedChanges() {
        try (final OperationRegistration reg =
                Engine.shutdown.getOperationsTracker()
                        .criticalBackgroundTasks()
                        .getOperationRegistration(
                                getClass()
                                        .getSimpleName())) {

            queuedWork.doEnqueuedWork();
        }
    }

    private final
    class QueuedWork {
        private final Data initializations;
        private final Data updates;

        {
            initializations = new Data();
            updates         = new Data();
        }

        public final
        void enqueueInitLastActive(final User_ user,
                                   final Date   lastActive) {
            this.initializations.enqueue(user, lastActive);
        }

        public final
        void enqueueUpdateLastActive(final User_ user,
                                     final Date   lastActive) {
            this.updates.enqueue(user, lastActive);
        }

        public final
        Date getWaiting(final User_ user) {
            final Date update;

            synchronized(this) {
                update = updates.get(user);

                // An update outranks an initialization, matching the order in which batch applies
                // them.
                return update != null ? update : initializations.get(user);
            }
        }

        public final
        Map<User_, Date> getWaiting() {
            final Map<Integer, Date>                toDoInitializations;
            final Map<Integer, Date>                toDoUpdates;
            final Map<User_, Date>                  ret;
            Map<User_, Date>                        converted;

            // Both copies are taken under one lock so they are consistent with any flush.
            // Conversion to users then runs outside the lock.
            synchronized(this) {
                toDoInitializations = initializations.getWorkCopy();
                toDoUpdates         = updates.getWorkCopy();
            }

            ret = new HashMap<>();

            converted = convert(toDoInitializations);
            if (converted != null) {
                ret.putAll(converted);
            }

            // Updates are added second, so for a user with both, the update date is reported.
            converted = convert(toDoUpdates);
            if (converted != null) {
                ret.putAll(converted);
            }

            return ret;
        }

        public final
        void doEnqueuedWork() {
            final Map<User_, Date>                   initializationsToDoNow;
            final Map<User_, Date>                   updatesToDoNow;
            int                                      initSize;
            int                                      updateSize;

            // The lock is held through the wrapped batch call. Readers in getWaiting therefore
            // wait until drained dates have reached the wrapped tracker, instead of finding them
            // in neither place. Enqueues take only the Data locks and keep filling fresh maps
            // meanwhile.
            synchronized(this) {
                initializationsToDoNow = initializations.getWorkToDo();
                updatesToDoNow = updates.getWorkToDo();

                // A null result means that queue had nothing pending, so with both null there is
                // nothing to flush or log.
                if (initializationsToDoNow == null &&
                        updatesToDoNow == null) {
                    return;
                }

                initSize = size(initializationsToDoNow);
                updateSize = size(updatesToDoNow);

                // An empty queue is passed as an empty map, so batch never receives null.
                wrapped.batch(
                        initializationsToDoNow != null ? initializationsToDoNow
                                : new HashMap<User_, Date>(),
                        updatesToDoNow != null ? updatesToDoNow
                                : new HashMap<User_, Date>());
            }

            Debug.user.println(
                    "BatchAccountActivityTracker flushed ",
                    initSize,
                    " initializations and ",
                    updateSize,
                    " updates.");
        }
    }

    /**
     * Holds queued dates keyed by user id. Two user objects with the same id therefore share one
     * entry, and a second enqueue replaces the first date. The map stays null until the first
     * enqueue and returns to null when drained.
     */
    private static final
    class Data {
        private Map<Integer, Date> map;

        private static final
        Integer key(final User_ user) {
            return user.getId();
        }

        private static final
        Date get(final Map<Integer, Date> map, final Integer key) {
            return map == null ? null : map.get(key);
        }

        public final
        Date get(final User_ user) {
            final Date ret;
            final Integer key;

            key = key(user);

            synchronized(this) {
                ret = get(map, key);
            }

            return ret;
        }

        public final
        void enqueue(final User_ user, final Date lastActive) {
            final Integer key;

            key = key(user);

            synchronized(this) {
                if (map == null) {
                    map = new HashMap<>();
                }

                map.put(key, lastActive);
            }
        }

        public final
        Map<User_, Date> getWorkToDo() {
            Map<Integer, Date> ret;

            // The map is swapped for null in one locked step, so each entry goes to exactly one
            // flush and later enqueues start a new map.
            synchronized(this) {
                ret = map;
                map = null;
            }

            return convert(ret);
        }

        public final
        Map<Integer, Date> getWorkCopy() {
            Map<Integer, Date> ret;

            synchronized(this) {
                // The copy stays stable for callers after the lock is released.
                ret = map == null ? null : new HashMap<>(map);
            }

            return ret;
        }
    }
}
