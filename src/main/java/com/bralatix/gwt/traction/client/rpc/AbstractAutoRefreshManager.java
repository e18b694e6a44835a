/*
 * Base for auto-refresh managers that poll a containing module on a repeating GWT scheduler timer.
 * Subclasses decide in executeCommand whether each tick sends a request and whether the timer
 * keeps repeating. Responses come back through AutoRefreshRequestCallback into onRequestSuccess or
 * onRequestFailure. setOptions swaps the shared options field before passing both values to
 * onSetOptions.
 */
package com.bralatix.gwt.traction.client.rpc;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.bralatix.gwt.traction.client.util.GwtUtil;

import java.util.Objects;

public abstract class AbstractAutoRefreshManager<T> implements AutoRefreshManager
{
    /**
     * Routes the module's RPC result back into this manager and keeps the preview flag that was in
     * force when the request was sent, so a later mode change does not relabel an in-flight
     * result.
     */
    protected final class AutoRefreshRequestCallback implements AsyncCallback<T>
    {
        private final boolean previewMode;

        AutoRefreshRequestCallback(boolean previewMode)
        {
            this.previewMode = previewMode;
        }

        @Override
        public final void onFailure(Throwable caught)
        {
            AbstractAutoRefreshManager.this.onRequestFailure(caught);
        }

        @Override
        public final void onSuccess(T result)
        {
            AbstractAutoRefreshManager.this.onRequestSuccess(result, previewMode);
        }
    }

    /**
     * One shared command instance: the scheduler keeps calling it while executeCommand returns
     * true and drops it once it returns false.
     */
    protected final Scheduler.RepeatingCommand autoRefreshCommand = new Scheduler.RepeatingCommand()
    {
        @SuppressWarnings("synthetic-access")
        @Override
        public final boolean execute()
        {
            return executeCommand();
        }
    };

    protected final ContainingModule<T> module;
    protected Options options;

    protected AbstractAutoRefreshManager(ContainingModule<T> module, Options initialOptions)
    {
        Objects.requireNonNull(module, "ContainingModule");
        Objects.requireNonNull(initialOptions, "Options");

        this.module = module;
        this.options = initialOptions;
    }

    @Override
    public final void setOptions(Options newOptions)
    {
        Objects.requireNonNull(newOptions, "Options");

        final Options oldOptions = this.options;
        // Assigned before onSetOptions, so the subclass already reads the new value through
        // this.options.
        this.options = newOptions;
        this.onSetOptions(oldOptions, newOptions);
    }

    protected abstract boolean executeCommand();

    protected abstract void onRequestFailure(Throwable caught);

    protected abstract void onRequestSuccess(T result, boolean previewMode);

    protected abstract void onSetOptions(Options oldOptions, Options newOptions);

    protected final void schedule(int intervalSeconds)
    {
        // Converts seconds to the milliseconds the scheduler expects, e.g. 10 becomes 10000.
        Scheduler.get().scheduleFixedDelay(autoRefreshCommand, intervalSeconds * 1000);
    }

    protected final void logInfo(String message)
    {
        GwtUtil.consoleInfo(this.module.getDebugName() + ": " + message);
    }
}
