/*
 * Callback that turns a throbber on as soon as it is constructed, and off again on failure or
 * through onSuccess().
 */
package com.bralatix.gwt.traction.client.rpc;

import com.bralatix.gwt.traction.client.ui.Throbber;

/**
 * An asynchronous service call back that throbs for the duration of the call. Overriding <code>onSuccess()</code> is
 * mandatory.
 */
public abstract class AsyncThrobberCallback<T> extends AsyncSuccessCallback<T>
{
    private final Throbber throbber;
    private final boolean defaultBehaviorOnFailure;

    public AsyncThrobberCallback(Throbber throbber)
    {
        this(throbber, false);
    }

    public AsyncThrobberCallback(Throbber throbber, boolean defaultBehaviorOnFailure)
    {
        this.throbber = throbber;
        this.defaultBehaviorOnFailure = defaultBehaviorOnFailure;
        throbber.on();
    }

    /**
     * Only turns the throbber off; this is not the AsyncCallback onSuccess(T), so it runs only
     * when called.
     */
    public void onSuccess()
    {
        throbber.off();
    }

    @Override
    public void onFailure(Throwable t)
    {
        throbber.off();

        // The single-argument constructor passes false, so failures then only stop the throbber
        // and skip the shared error handling.
        if (defaultBehaviorOnFailure)
            super.onFailure(t);
    }
}
