/*
 * Receives the outcome of a test through one of two callbacks; NO_OP_HANDLER ignores both, for
 * callers that need no notification.
 */
package com.bralatix.sdk.util;

/**
 * Handles the results of a test.
 */
public interface TestResultHandler {

    final TestResultHandler NO_OP_HANDLER = new TestResultHandler() {

        @Override
        public final void onSuccess() {
        }

        @Override
        public final void onFailure(Exception e) {
        }
    };

    void onSuccess();

    void onFailure(Exception e);
}
