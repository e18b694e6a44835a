package com.bralatix.sdk.search;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.file.FileSearchExpression;

import java.util.Set;

/**
 * Static helpers that start a document tracker operation on one engine; every public method
 * funnels into setUpAndStart with a fixed operation type.
 */
public final class SearchAdminUtil
{
    /**
     * Runs a {@link DocumentTrackerOperations.Type#RESET_ADD} operation on the documents matching these input
     * arguments.
     *
     */
    public static final void reset(Context context, SearchEngine<?, ?> engine, DateRange dateRange,
            Set<String> documentScopes, SearchExpression entrySearch, FileSearchExpression fileSearch)
            throws AuthenticationException
    {
        setUpAndStart(context, engine, DocumentTrackerOperations.Type.RESET_ADD, dateRange, documentScopes, entrySearch,
                fileSearch);
    }

    /**
     * Runs a {@link DocumentTrackerOperations.Type#VERIFY} operation on the documents within the specified date range
     * and scopes that match the specified search and file search.
     *
     */
    public static final void verify(Context context, SearchEngine<?, ?> engine, DateRange dateRange,
            Set<String> documentScopes, SearchExpression entrySearch, FileSearchExpression fileSearch)
            throws AuthenticationException
    {
        setUpAndStart(context, engine, DocumentTrackerOperations.Type.VERIFY, dateRange, documentScopes, entrySearch,
                fileSearch);
    }

    /**
     * Queues the matching documents to be added to the search index.
     *
     */
    public static final void enqueueForAdd(Context context, SearchEngine<?, ?> engine, DateRange dateRange,
            Set<String> documentScopes, SearchExpression entrySearch, FileSearchExpression fileSearch)
            throws AuthenticationException
    {
        // Uses the same RESET_ADD type as reset, so both methods have the same effect on the
        // index.
        setUpAndStart(context, engine, DocumentTrackerOperations.Type.RESET_ADD, dateRange, documentScopes, entrySearch,
                fileSearch);
    }

    /**
     * Queues the matching documents to be updated in the search index.
     *
     */
    public static final void enqueueForUpdate(Context context, SearchEngine<?, ?> engine, DateRange dateRange,
            Set<String> documentScopes, SearchExpression entrySearch, FileSearchExpression fileSearch)
            throws AuthenticationException
    {
        // RESET_UPDATE queues matching documents for update; unlike the add path, the type passed
        // differs from reset.
        setUpAndStart(context, engine, DocumentTrackerOperations.Type.RESET_UPDATE, dateRange, documentScopes,
                entrySearch, fileSearch);
    }

    /**
     * Queues the matching documents to be removed from the search index.
     *
     */
    public static final void enqueueForRemove(Context context, SearchEngine<?, ?> engine, DateRange dateRange,
            Set<String> documentScopes, SearchExpression entrySearch, FileSearchExpression fileSearch)
            throws AuthenticationException
    {
        setUpAndStart(context, engine, DocumentTrackerOperations.Type.RESET_REMOVE, dateRange, documentScopes,
                entrySearch, fileSearch);
    }

    /**
     * The operation is set up and run synchronously on the calling thread; any
     * AuthenticationException from getTrackerOperations or setUpOperation propagates to the
     * caller.
     */
    private static final void setUpAndStart(Context context, SearchEngine<?, ?> engine,
            DocumentTrackerOperations.Type type, DateRange dateRange, Set<String> documentScopes,
            SearchExpression entrySearch, FileSearchExpression fileSearch) throws AuthenticationException
    {
        engine.getTrackerOperations(context).setUpOperation(type, dateRange, documentScopes, entrySearch, fileSearch)
                .run();
    }
}
