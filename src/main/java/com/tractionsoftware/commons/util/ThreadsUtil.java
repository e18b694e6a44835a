package com.tractionsoftware.commons.util;

import java.util.Comparator;
import java.util.concurrent.TimeUnit;

/**
 * Helpers for sleeping, naming threads and running work in a thread of its own.
 */
public final class ThreadsUtil {

    private ThreadsUtil() {
    }

    /**
     * Sleeps for the given number of milliseconds.
     *
     * @return true if the sleep completed, false if it was interrupted (the thread's interrupt
     *         flag is set again).
     */
    public static final boolean tryToSleep(long millis) {
        if (millis <= 0) {
            return true;
        }
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Names the current thread.
     *
     * @return true if the name was set, false if the security manager refused.
     */
    public static final boolean tryToSetCurrentThreadName(String name) {
        try {
            Thread.currentThread().setName(name);
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * Starts the runnable in a new thread and returns that thread without waiting.
     */
    public static final Thread runInSeparateThread(Runnable runnable) {
        final Thread ret = new Thread(runnable);
        ret.start();
        return ret;
    }

    public static final Thread runInSeparateThread(Runnable runnable, String threadName) {
        final Thread ret = new Thread(runnable, threadName);
        ret.start();
        return ret;
    }

    /**
     * Runs the runnable in a new thread and waits until it has finished.
     *
     * @return true if it finished, false if the waiting thread was interrupted first.
     */
    public static final boolean runInSeparateThreadWaitingForCompletion(Runnable runnable) {
        final Thread thread = runInSeparateThread(runnable);
        try {
            thread.join();
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Runs the runnable in a new thread and waits at most the given time for it to finish.
     *
     * @return true if it finished within the time, false otherwise.
     */
    public static final boolean runInSeparateThreadWaitingForCompletion(Runnable runnable, long timeout, TimeUnit unit) {
        final Thread thread = runInSeparateThread(runnable);
        try {
            unit.timedJoin(thread, timeout);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return !thread.isAlive();
    }

    /**
     * Orders threads by id; null threads come first.
     */
    public static final Comparator<Thread> threadIdOrder() {
        return Comparator.nullsFirst(Comparator.comparingLong(Thread::threadId));
    }
}
