/*
 * Declares what an engine connector must offer: collection existence checks, creation, renaming,
 * deletion and optimisation, batched add, update and remove of documents and their metadata, retry
 * of tracked work, and iteration over searchable documents. Collection checks and operations
 * return small result objects carrying the collection name, a status and optional errors. Their
 * throwException rethrows a configuration error first, then any other error, and returns normally
 * when neither is set. Renames wrap SearchConfig.CollectionChangeResult, which carries the old and
 * new names.
 */
package com.bralatix.sdk.search;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.search.unified.ContentSearchSuggester;

import java.util.Iterator;

/**
 * Interface via which Traction code connects with a search engine, covering collection administration and adding,
 * updating, removing and querying documents.
 *
 */
public interface SearchConnector extends ContentSearchSuggester
{
    /**
     * Query parameters matching all searchable documents, templates included.
     */
    SearchQuery.Parameters ALL_SEARCHABLE_DOCUMENTS_QUERY_PARAMETERS = new SearchQuery.AbstractParameters()
    {
        @Override
        public final String getQuery()
        {
            // Field-and-value wildcard query matching every document.
            return "*:*";
        }

        @Override
        public final String getQueryType()
        {
            return "s";
        }

        @Override
        public final boolean includeTemplates()
        {
            // Templates are included, unlike the default for other parameters.
            return true;
        }
    };

    /**
     * Only YES and NO are definite; the UNKNOWN_RECORDED_ values cover a failed check and carry
     * the recorded answer instead.
     */
    enum CollectionExistsStatus
    {
        YES,
        NO,
        UNKNOWN_RECORDED_YES,
        UNKNOWN_RECORDED_NO
    }

    interface CollectionExistenceStatusCheckResult
    {
        String collectionName();

        CollectionExistsStatus actualStatus();

        default boolean statusIsKnown()
        {
            return switch (actualStatus())
            {
                // Exhaustive switch: a new constant will not compile until it is classified here.
                case YES, NO -> true;
                case UNKNOWN_RECORDED_YES, UNKNOWN_RECORDED_NO -> false;
            };
        }

        default boolean exists()
        {
            // UNKNOWN_RECORDED_YES gives false here, so callers needing the recorded answer must
            // read actualStatus.
            return actualStatus() == CollectionExistsStatus.YES;
        }

        default ConfigurationException configError()
        {
            return null;
        }

        default Exception error()
        {
            return null;
        }

        /**
         * Defaults report no errors, so implementations override configError or error to make this
         * throw.
         */
        default void throwException() throws Exception
        {
            {
                ConfigurationException ce = configError();
                if (ce != null)
                {
                    throw ce;
                }
            }
            {
                Exception se = error();
                if (se != null)
                {
                    throw se;
                }
            }
        }
    }

    /**
     * Two error kinds, a failure, success, and NO_OP for an operation that had nothing to do.
     */
    enum OperationStatus
    {
        CONFIGURATION_ERROR,
        CONNECTION_ERROR,
        FAILURE,
        SUCCESS,
        NO_OP
    }

    interface OperationResult<R>
    {
        String collectionName();

        OperationStatus status();

        R result();

        default ConfigurationException configError()
        {
            return null;
        }

        default SearchEngineIndexModificationException error()
        {
            return null;
        }

        /**
         * Same order as the existence check: the configuration error is thrown before the
         * index-modification error.
         */
        default void throwException() throws SearchEngineIndexModificationException
        {
            {
                ConfigurationException ce = configError();
                if (ce != null)
                {
                    throw ce;
                }
            }
            {
                SearchEngineIndexModificationException se = error();
                if (se != null)
                {
                    throw se;
                }
            }
        }
    }

    CollectionExistenceStatusCheckResult collectionExists(Context context);

    CollectionExistenceStatusCheckResult checkCollectionExists(Context context);

    void setIndexAdministrationLockStatus(Context context, boolean newLock) throws AuthenticationException;

    /**
     * The Boolean result reports the outcome of the check-and-create.
     */
    OperationResult<Boolean> ensureCollectionExists(Context context);

    OperationResult<Void> createCollection(Context context) throws AuthenticationException;

    /**
     * The result wraps the old and new names, with the rename made through SearchConfig.
     */
    OperationResult<SearchConfig.CollectionChangeResult> forgetCollection(Context context)
            throws AuthenticationException;

    OperationResult<SearchConfig.CollectionChangeResult> setCollection(Context context, String collectionName)
            throws AuthenticationException;

    void deleteCollection(Context context) throws AuthenticationException,
            SearchEngineIndexModificationException;

    void optimize(Context context) throws AuthenticationException,
            SearchEngineIndexModificationException;

    void retryPending(Context context) throws AuthenticationException,
            SearchEngineDocumentTrackerModificationException;

    void retryAll(Context context) throws AuthenticationException,
            SearchEngineDocumentTrackerModificationException;

    boolean isDocumentExternal(String fqid);

    String removeCollectionFromId(String fqid);

    String addCollectionToId(String fqid);

    void addToIndex(Context context, BatchForAdd job) throws AuthenticationException,
            SearchEngineIndexModificationException, SearchEngineDocumentTrackerModificationException;

    void addMetadataToIndex(Context context, BatchForMetadataAdd job) throws AuthenticationException,
            SearchEngineIndexModificationException, SearchEngineDocumentTrackerModificationException;

    void updateInIndex(Context context, BatchForUpdate job) throws AuthenticationException,
            SearchEngineIndexModificationException, SearchEngineDocumentTrackerModificationException;

    void updateMetadataInIndex(Context context, BatchForMetadataUpdate job) throws AuthenticationException,
            SearchEngineIndexModificationException, SearchEngineDocumentTrackerModificationException;

    void removeFromIndex(Context context, BatchForRemove job) throws AuthenticationException,
            SearchEngineIndexModificationException, SearchEngineDocumentTrackerModificationException;

    void removeAll(Context context) throws AuthenticationException,
            SearchEngineIndexModificationException, SearchEngineDocumentTrackerModificationException;

    /**
     * @return false if the index admin is locked and not available for other calls.
     */
    boolean checkIndexAdminUnlockedQ();

    /**
     * Throws if the index admin is locked.
     */
    void checkIndexAdminUnlockedX();

    /**
     * Shorthand for getSearchableDocuments with ALL_SEARCHABLE_DOCUMENTS_QUERY_PARAMETERS.
     */
    Iterator<TrackedDocumentId> getAllSearchableDocuments(Context context,
            DocumentTrackerOperations.OperationEvents output) throws AuthenticationException, SearchFailedException;

    Iterator<TrackedDocumentId> getSearchableDocuments(Context context,
            SearchQuery.Parameters params, DocumentTrackerOperations.OperationEvents output)
            throws AuthenticationException, SearchFailedException;
}
