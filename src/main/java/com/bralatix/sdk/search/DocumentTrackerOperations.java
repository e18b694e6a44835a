package com.bralatix.sdk.search;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.file.FileSearchExpression;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import java.util.Set;

/**
 * Interface that implements logical document operations on the document tracker.
 */
public interface DocumentTrackerOperations {

    /**
     * Enum to identify operation types.
     */
    public enum Type {
        /**
         * Reset operation that adds tracker records.
         */
        RESET_ADD,
        /**
         * Reset operation that updates tracker records.
         */
        RESET_UPDATE,
        /**
         * Reset operation that removes tracker records.
         */
        RESET_REMOVE,
        /**
         * Verify records have been indexed into the search index correctly.
         */
        VERIFY;

        public final Meter getMeter() {
            // This switch has no default, so adding a Type constant is a compile error until it is
            // given a meter here.
            return switch (this) {
            // All three reset operations share a single meter, so their activity is not measured
            // separately.
            case RESET_ADD, RESET_UPDATE, RESET_REMOVE -> Meter.extSearchFeedReset;
            case VERIFY -> Meter.extSearchFeedVerify;
            };
        }

    };

    /**
     * A view of the current state of a tracker operation.
     */
    public interface State {

        public Type getType();

        public boolean isPaused();

        public String getStatusMessage();

    }

    /**
     * Events called at various points of an operation.
     */
    @Beta
    public interface OperationEvents {

        /**
         * Document visit event.
         * 
         * @param document the document visited by the operation
         */
        public void onVisitDocument(Document document);

        /**
         * Status update event. Free form message event. Do not parse.
         * 
         * @param statusMessage a working status message, suitable for simple
         *      log() or console output
         */
        public void onStatusUpdate(String statusMessage);

        /**
         * Called if a modification of the tracker could not be committed.
         * 
         * @param e a log()-able exception
         * @param attemptsSoFar the number of attempts so far
         */
        public void onCommitFailure(
                SearchEngineDocumentTrackerModificationException e,
                int attemptsSoFar);

        /**
         * Called if querying a chunk of documents failed.
         * 
         * @param e a log()-able exception
         * @param attemptsSoFar the number of attempts so far
         */
        public void onChunkQueryFailure(SearchChunkFailedException e,
                int attemptsSoFar);

        /**
         * If the main operation loop ever completed.
         */
        public void onOperationComplete();

        /**
         * Called before long running modifications of the tracker.
         */
        public void onBeforeLongRunningTrackerModification();

        /**
         * Called after long running modifications of the tracker.
         */
        public void onAfterLongRunningTrackerModification();

    }

    /**
     * Simply logs the operation events to the logs
     */
    public static final OperationEvents LOG_ONLY_OPERATION_EVENTS =
            new OperationEvents() {

                @Override
                public final void onVisitDocument(Document document) {
                    // intentionally empty/no-op
                }

                @Override
                public final void onStatusUpdate(String statusMessage) {
                    // Status messages go only to the extsearch debug channel, so they are hidden
                    // unless that channel is enabled.
                    Debug.extsearch.println(statusMessage);
                }

                @Override
                public final void onCommitFailure(
                        SearchEngineDocumentTrackerModificationException e,
                        int attemptsSoFar) {
                    // attemptsSoFar is only reported in the log; whether to retry is up to the
                    // caller.
                    Debug.logError(e, " Commit failure (" + attemptsSoFar
                            + " attempts so far)");
                }

                @Override
                public final void onChunkQueryFailure(
                        SearchChunkFailedException e, int attemptsSoFar) {
                    Debug.logError(e, "Chunk query failure (" + attemptsSoFar
                            + " attempts so far)");
                }

                @Override
                public final void onOperationComplete() {
                    Debug.logInfo("Operation complete.");
                }

                @Override
                public final void onBeforeLongRunningTrackerModification() {
                    // intentionally empty/no-op
                }

                @Override
                public final void onAfterLongRunningTrackerModification() {
                    // intentionally empty/no-op
                }

            };

    /**
     * @return the state of the current operation, or null if no operation is
     *      underway.
     */
    public State getCurrentState();

    /**
     * Sets up a tracker operation of the given type without restrictions.
     * 
     * @param type the type of operation to set up
     * @return a runnable that performs the operation
     * @throws AuthenticationException
     */
    public default Runnable setUpOperation(Type type)
            throws AuthenticationException {
        // Null for every restriction means the operation covers all documents.
        return setUpOperation(type, null, null, null, null);
    }

    /**
     * Sets up a tracker operation.
     * 
     * @param type the type of operation to set up
     * @param dateRange an optional date range to restrict the operation, or
     *        null
     * @param documentIds an optional set of document ids to restrict the
     *        operation to, or null
     * @param searchExpression an optional search expression to restrict the
     *        operation to, or null
     * @param fileSearchExpression an optional file search expression to
     *        restrict the operation to, or null
     * 
     * @return a runnable that performs the operation
     * @throws AuthenticationException
     */
    public Runnable setUpOperation(Type type, DateRange dateRange,
            Set<String> documentIds, SearchExpression searchExpression,
            FileSearchExpression fileSearchExpression)
                    throws AuthenticationException;

    /**
     * Cancel a running operation of the specified type.
     * 
     * @param type the type of operation
     * 
     * @throws AuthenticationException
     */
    public void cancel(Type type) throws AuthenticationException;

    /**
     * Pause a running operation of the specified type until later resumed.
     * 
     * @param type the type of operation
     * 
     * @throws AuthenticationException
     */
    public void pause(Type type) throws AuthenticationException;

    /**
     * Resume a paused operation of the specified type.
     * 
     * @param type the type of operation
     * 
     * @throws AuthenticationException
     */
    public void resume(Type type) throws AuthenticationException;

    /**
     * Pause anything that is currently running.
     * 
     * @throws AuthenticationException
     */
    public void pauseAny() throws AuthenticationException;

    /**
     * Resume anything that is paused.
     * 
     * @throws AuthenticationException
     */
    public void resumeAny() throws AuthenticationException;

    /**
     * @return whether a running indexer should wait for a while.
     */
    public boolean indexerShouldWait();

    /**
     * @return the effective events concrete instance for operations.
     */
    public OperationEvents getOperationEvents();

}
