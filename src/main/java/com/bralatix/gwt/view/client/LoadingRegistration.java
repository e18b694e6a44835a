package com.bralatix.gwt.view.client;

import com.google.gwt.core.client.JavaScriptObject;

/**
 * Registration that is returned when a loading operation is registered.  The
 * loading operation is in progress until either {@link #onCompleted()} or
 * {@link #onCanceled()} is called.
 */
public interface LoadingRegistration {

    /**
     * Convenience registration that always throws away all loading indication.
     */
    public static final LoadingRegistration NO_OP = new LoadingRegistration() {

        @Override
        public final void onSlow() {}

        @Override
        public final void onCompleted() {}

        @Override
        public final JavaScriptObject toNative()
        {
            // no registry to register with:
            return null;
        }
    };

    /**
     * Called when the operation is taking long enough to count as slow.
     */
    void onSlow();

    void onCompleted();

    /**
     * Unless overridden, canceling clears the indication the same way as completing.
     */
    default void onCanceled() {
        onCompleted();
    }

    /**
     * May return null when there is no registry behind the registration, as the NO_OP instance
     * does.
     */
    JavaScriptObject toNative();

}
