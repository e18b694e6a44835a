package com.tractionsoftware.commons.util;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A Runnable whose work ({@link #runImpl()}) is done on the first call of {@link #run()} only;
 * later calls do nothing.
 */
public abstract class OneTimeRunnable implements Runnable {

    private final AtomicBoolean started = new AtomicBoolean(false);

    @Override
    public final void run() {
        if (this.started.compareAndSet(false, true)) {
            runImpl();
        }
    }

    protected abstract void runImpl();
}
