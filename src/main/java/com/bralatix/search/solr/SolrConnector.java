package com.bralatix.search.solr;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.search.BatchForAdd;
import com.bralatix.sdk.search.BatchForMetadataAdd;
import com.bralatix.sdk.search.BatchForMetadataUpdate;
import com.bralatix.sdk.search.BatchForRemove;
import com.bralatix.sdk.search.BatchForUpdate;
import com.bralatix.sdk.search.BatchManager;
import com.bralatix.sdk.search.BatchWithDocuments;
import com.bralatix.sdk.search.Document;
import com.bralatix.sdk.search.DocumentStatus;
import com.bralatix.sdk.search.DocumentTracker;
import com.bralatix.sdk.search.DocumentTrackerOperations;
import com.bralatix.sdk.search.IndexingModifierException;
import com.bralatix.sdk.search.SearchEngineDocumentTrackerModificationException;
import com.bralatix.sdk.search.SearchEngineIndexModificationException;
import com.bralatix.sdk.search.SearchConfig;
import com.bralatix.sdk.search.SearchFailedException;
import com.bralatix.sdk.search.SearchQuery;
import com.bralatix.sdk.search.TrackedDocumentId;
import com.bralatix.sdk.search.unified.ContentSearchSuggestion;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.sdk.search.AbstractStandardSearchConnector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.request.AbstractUpdateRequest;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.apache.solr.client.solrj.request.ContentStreamUpdateRequest;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.util.NamedList;

@SuppressWarnings("javadoc")
public class SolrConnector extends AbstractStandardSearchConnector<SolrConfig, SolrQuery, org.apache.solr.client.solrj.SolrQuery, QueryResponse> {

    /**
     * Simple wrapper that lets a {@link SolrClient} be used in try-with-resources, closing it through {@link FileUtil}.
     */
    private static final class SolrClientWrapper implements AutoCloseable {
        private final SolrClient client;

        private SolrClientWrapper(SolrClient client) {
            this.client = client;
        }

        public final SolrClient client() {
            return client;
        }

        public final HttpSolrClient httpClient() {
            return (HttpSolrClient) client;
        }

        @Override
        public final void close() {
            FileUtil.close(client);
        }
    }

    /**
     * Extracted fields whose names match these are remapped to the "attr_" prefix by
     * addFmapParameters, so metadata pulled out of a file by extraction lands in a separate field
     * instead of the document's own field of the same name.
     */
    private static final ImmutableList<String> TRACTION_FIELDS_TO_REMAP = ImmutableList.of("id", "author", "label", "p", "r", "type", "description", "documentid", "contentid", "props", "status", "authorid",
            "editorid", "assigneeid", "ownerid", "memberid", "startdate", "duedate", "estimate", "duration", "projectid", "milestoneid", "creationdate", "lastmod", "tags", "mimetype", "tractionid", "fqid",
            "filename", "source", "title");

    public static final String EXTRACTED_FIELD_NAME_PREFIX = "attr_";
    private static final String PARAMETER_NAME_PREFIX_FIELD_NAME_REMAP = "fmap.";
    public static final String PARAMETER_NAME_AUTOMATICALLY_CREATED_FIELD_NAME = "uprefix";
    private static final String PARAMETER_NAME_RESOURCE_NAME = "resource.name";
    private static final String PARAMETER_NAMESPACE_FIELD_LITERAL = "literal";

    /**
     * Gets the name of the Solr parameter that maps a source field name to a target field name.
     *
     * @param fieldName
     *            The name of the source field.
     * @return The parameter name.
     */
    public static final String getFmapParameterName(String fieldName) {
        return PARAMETER_NAME_PREFIX_FIELD_NAME_REMAP + fieldName;
    }

    /**
     * Gets the name of a field that might have been extracted from a file indexed by Tika.
     *
     * @param fieldName
     *            The name of the extracted field.
     * @return The name of the extracted field indexed in the Solr document with the provided field name.
     */
    public static final String getExtractedFieldName(String fieldName) {
        return EXTRACTED_FIELD_NAME_PREFIX + fieldName;
    }

    /**
     * Gets the parameter name for a literal field value to make sure it makes it into the Solr document.
     *
     * @param fieldName
     *            The name of the field to add.
     * @return The name of the request parameter literal.
     */
    public static final String getLiteralFieldParameterName(String fieldName) {
        return SimplePropertyNameMapper.ns(PARAMETER_NAMESPACE_FIELD_LITERAL, fieldName, '.');
    }

    /**
     * This reads a plain "id" parameter first and falls back to the id stored through
     * SolrContentStreamUpdateRequestIndexingDocumentData. The value may carry the collection added
     * by addCollectionToId.
     */
    private static final String getUnindexedDocumentId(AbstractUpdateRequest streamRequest) {
        ModifiableSolrParams params = streamRequest.getParams();
        String indexId = params.get("id");
        if (indexId != null) {
            return indexId;
        } else {
            return SolrContentStreamUpdateRequestIndexingDocumentData.getParameter(params, "id");
        }
    }

    public static final SolrIndexingContext<BatchForAdd> createIndexingContextForAdd(Context context, BatchForAdd batch, FileInfoContentStreamProvider streams) {
        return new SimpleSolrIndexingContext<BatchForAdd>(context, batch, true, streams);
    }

    public static final SolrIndexingContext<BatchForMetadataAdd> createIndexingContextForMetadataAdd(Context context, BatchForMetadataAdd batch) {
        return new SimpleSolrIndexingContext<BatchForMetadataAdd>(context, batch, true, null);
    }

    public static final void addFmapParameters(ModifiableSolrParams params) {
        for (String fieldName : TRACTION_FIELDS_TO_REMAP) {
            String fmapParamName = getFmapParameterName(fieldName);
            // A caller or indexing modifier may already have mapped this field, and its choice is
            // kept. For example, "title" gets fmap.title=attr_title only when no fmap.title is
            // already set.
            if (params.get(fmapParamName) == null) {
                params.set(fmapParamName, getExtractedFieldName(fieldName));
            }
        }
    }

    private final class ForIndex {
        private final Collection<ContentStreamUpdateRequest> streams = new ArrayList<>();

        public final void add(ContentStreamUpdateRequest stream) {
            this.streams.add(stream);
        }

        public final boolean isEmpty() {
            return this.streams.isEmpty();
        }

        private final void debugLog() {
            if (Debug.extsearch.enabled()) {
                for (ContentStreamUpdateRequest s : this.streams) {
                    Debug.extsearch.println("about to feed ", getUnindexedDocumentId(s));
                }
            }
        }

        /**
         * Adds all of the documents represented by the streams in this structure to the index using the provided client.
         *
         * @param batch
         *            The indexing operation batch requesting the add.
         * @param client
         *            The client by which to index the documents.
         * @return The ids of the documents that failed to index, which are then added using metadata only.
         * @throws IOException
         * @throws SearchEngineDocumentTrackerModificationException
         */
        public final Set<String> addAllToIndex(BatchWithDocuments batch, HttpSolrClient client) throws IOException, SearchEngineDocumentTrackerModificationException {
            // A LinkedHashSet keeps failures in stream order and collapses a document that failed
            // more than once into a single retry.
            Set<String> errorIds = new LinkedHashSet<>();
            for (ContentStreamUpdateRequest s : this.streams) {
                try {
                    NamedList<Object> ret = client.request(s);
                    Debug.extsearch.println("Indexing result: ", ret);
                } catch (SolrServerException | RuntimeException e) {
                    String documentId = getUnindexedDocumentId(s);
                    handleSolrIndexingError(batch, documentId, e);
                    // The error set holds ids without the collection part, since the metadata-only
                    // retry compares them against Document.getDocumentId(), which has no
                    // collection added.
                    errorIds.add(removeCollectionFromId(documentId));
                }
            }
            return errorIds;
        }
    }

    private static final class SolrDocumentIdChunkIterator extends AbstractDocumentIdChunkIterator<SolrClient, org.apache.solr.client.solrj.SolrQuery, SolrDocument> {
        private SolrDocumentIdChunkIterator(SolrClient searchClient, org.apache.solr.client.solrj.SolrQuery query,
                DocumentTrackerOperations.OperationEvents operationEvents) {
            // 10000 is the chunk size, and it matches the row count set on the query in
            // getSearchableDocumentsImpl.
            super(searchClient, query, 10000, operationEvents);
        }

        @Override
        protected final void finalize() throws Throwable {
            try {
                FileUtil.close(searchClient);
            } finally {
                super.finalize();
            }
        }

        /**
         * The chunk iterator owns the search client, so the client is closed when the last chunk
         * is read or a query fails. finalize also closes it if iteration is abandoned early.
         */
        protected final void onLastChunkOrError() {
            FileUtil.close(searchClient);
        }

        protected final List<? extends SolrDocument> getNextChunkResults(int offset) throws SolrServerException, IOException {
            this.query.setStart(offset);
            return searchClient.query(this.query).getResults();
        }

        @Override
        protected final TrackedDocumentId resultToTrackedDocumentId(SolrDocument resultDoc) {
            return SolrUtil.getTrackedDocumentId(resultDoc);
        }
    }

    public SolrConnector(SolrEngine engine) {
        super(engine);
    }

    protected final Iterator<TrackedDocumentId> getSearchableDocumentsImpl(Context context, SearchQuery.Parameters params,
            DocumentTrackerOperations.OperationEvents operationEvents) throws SearchFailedException {
        SolrQuery sdkQuery = SolrEngine.get().createInternalQuery(context, params);
        org.apache.solr.client.solrj.SolrQuery solrQuery = sdkQuery.createQuery(null);

        // Get 10000 rows at a time
        solrQuery.setRows(10000);
        // Only get the document id, type and "p" fields
        solrQuery.setFields("documentid", "type", "p");
        // The client is handed to the iterator and not closed here, because the iterator uses it
        // lazily after this method returns.
        return Iterators.concat(new SolrDocumentIdChunkIterator(createSearchClient(), solrQuery, operationEvents));
    }

    private final void handleSolrIndexingError(BatchWithDocuments batch, String indexingDocumentId, Exception e) throws SearchEngineDocumentTrackerModificationException {
        e = SolrErrorHandler.getExceptionForIndexingError(e);

        String documentId = removeCollectionFromId(indexingDocumentId);
        batch.onDocumentIndexError(tracker(), TrackedDocumentId.createInstance(documentId), e);
    }

    protected final void addToIndexImpl(Context context, BatchForAdd batch) throws SearchEngineIndexModificationException, SearchEngineDocumentTrackerModificationException {
        addOrUpdateInIndex(context, batch);
    }

    protected final void addMetadataToIndexImpl(Context context, BatchForMetadataAdd batch) throws SearchEngineIndexModificationException, SearchEngineDocumentTrackerModificationException {
        addOrUpdateMetadataInIndex(context, batch);
    }

    protected final void updateInIndexImpl(Context context, BatchForUpdate batch) throws SearchEngineIndexModificationException, SearchEngineDocumentTrackerModificationException, ConfigurationException {
        addOrUpdateInIndex(context, batches().convertToBatchForAdd(batch));
    }

    protected final void updateMetadataInIndexImpl(Context context, BatchForMetadataUpdate batch) throws SearchEngineIndexModificationException, SearchEngineDocumentTrackerModificationException {
        addOrUpdateMetadataInIndex(context, batches().convertToBatchForMetadataAdd(batch));
    }

    protected final void removeFromIndexImpl(Context context, BatchForRemove batch) throws SearchEngineIndexModificationException, SearchEngineDocumentTrackerModificationException, ConfigurationException {
        BatchManager batchman = batches();
        DocumentTracker tracker = tracker();

        // Tracking comes before any Solr call so that the finally block can always untrack, even
        // when getIndexingDocumentIds or deleteById throws.
        batchman.track(batch, tracker);
        try (SolrClientWrapper wrapper = createSearchClientWrapper()) {
            List<String> forRemove = batch.getIndexingDocumentIds(this);
            try {
                wrapper.client().deleteById(forRemove);
                // The commit waits for the flush, so the removal is visible before the batch is
                // untracked.
                wrapper.client().commit(true, false);
            } catch (SolrServerException | IOException | SolrException e) {
                batchman.untrack(batch, tracker, batch.getBatchFailureMessage(e));
                throw createExceptionForBatchFailure(batch, e);
            }
        } finally {
            batchman.untrack(batch, tracker);
        }
    }

    protected final void removeAllImpl(Context context) throws SearchEngineIndexModificationException, SearchEngineDocumentTrackerModificationException {
        try (SolrClientWrapper wrapper = createSearchClientWrapper()) {
            try {
                wrapper.client().deleteByQuery("*:*");
                wrapper.client().commit(true, false);
            } catch (SolrServerException | IOException | SolrException e) {
                Debug.logError(e, "Failed to remove all documents");
                throw new SearchEngineIndexModificationException("Unable to remove all documents from the Solr index.", e);
            }
        }

        // The tracker is cleared only after the delete and commit succeed; on failure the
        // exception leaves the tracker unchanged.
        tracker().clear();
    }

    /**
     * A zero-row match-all query probes the collection. Only an HTTP 404 means the collection is
     * absent; a collection found is recorded in the journal, and every other failure is a
     * configuration error.
     */
    @Override
    protected final CollectionExistenceStatusCheckResult checkCollectionExistsImpl(Context context, String collectionName,
            boolean recordedAsExisting) {
        try (SolrClientWrapper wrapper = createSearchClientWrapper()) {
            // issue a query that will return nothing
            final org.apache.solr.client.solrj.SolrQuery query = new org.apache.solr.client.solrj.SolrQuery();
            query.setQuery("*:*");
            query.setRows(0);
            // the response itself is not interesting
            wrapper.client().query(query);

            // the server responded that the collection exists
            // - update the journal property
            saveCollectionExistsInJournalProps(context, true);
            return new ExistentCollectionResultExistence(collectionName);
        } catch (SolrException e) {
            // A 404 from the collection URL is read as a missing collection rather than as an error.
            if (e.code() == SolrException.ErrorCode.NOT_FOUND.code) {
                // not found: ok
                return new NonExistentCollectionResultExistence(collectionName);
            }
            return new ConfigurationErrorCollectionExistenceStatusCheckResult(collectionName, recordedAsExisting,
                    new ConfigurationException(e));
        } catch (SolrServerException | IOException e) {
            return new ConfigurationErrorCollectionExistenceStatusCheckResult(collectionName, recordedAsExisting,
                    new ConfigurationException(e));
        } catch (ConfigurationException e) {
            return new ConfigurationErrorCollectionExistenceStatusCheckResult(collectionName, recordedAsExisting, e);
        }
    }

    /**
     * Unlike collectionExists, this always asks the server, under the collection's read lock.
     */
    @Override
    public final CollectionExistenceStatusCheckResult checkCollectionExists(Context context) {
        final Lock lock = getCollectionReadLock();
        lock.lock();
        try {
            return checkCollectionExistsImpl(context);
        } finally {
            lock.unlock();
        }
    }

    /**
     * The collection is created with one shard, using the server-side config set named
     * "traction", and recorded in the journal.
     */
    @Override
    protected final OperationResult<Void> createNonExistentCollectionImpl(Context context) {
        final String collectionName = config().getCollectionName();
        // the collection admin requests go to the server root
        try (HttpSolrClient client = new HttpSolrClient(SolrEngine.get().getClientConnectStringRoot())) {
            final CollectionAdminRequest.Create createRequest = new CollectionAdminRequest.Create();
            createRequest.setCollectionName(collectionName);
            createRequest.setNumShards(1);
            createRequest.setConfigName("traction");
            client.request(createRequest);

            // update the journal to remember
            saveCollectionExistsInJournalProps(context, true);
            return new SuccessfulOperationResult<>(collectionName, null);
        } catch (Exception e) {
            Debug.logError(e, "Failed to create collection in the Solr server");
            return FailedOperationResult.createInstance(collectionName, e);
        }
    }

    @Override
    protected final OperationResult<SearchConfig.CollectionChangeResult> forgetCollectionImpl(Context context)
            throws AuthenticationException {
        final String collectionName = config().getCollectionName();
        return new SuccessfulOperationResult<>(collectionName, config().forgetCollection(context));
    }

    @Override
    protected final OperationResult<SearchConfig.CollectionChangeResult> setCollectionImpl(Context context, String newColName)
            throws AuthenticationException {
        final String collectionName = config().getCollectionName();
        return new SuccessfulOperationResult<>(collectionName, config().setCollection(context, newColName));
    }

    /**
     * A collection that does not exist is left alone; otherwise the delete request goes to the
     * server root and the journal forgets the collection.
     */
    @Override
    protected final void deleteCollectionImpl(Context context, CollectionExistenceStatusCheckResult checkResult)
            throws SearchEngineIndexModificationException {
        if (checkResult.actualStatus() == CollectionExistsStatus.NO) {
            return;
        }
        // the collection admin requests go to the server root
        try (HttpSolrClient client = new HttpSolrClient(SolrEngine.get().getClientConnectStringRoot())) {
            final CollectionAdminRequest.Delete deleteRequest = new CollectionAdminRequest.Delete();
            deleteRequest.setCollectionName(checkResult.collectionName());
            client.request(deleteRequest);

            // update the journal to remember
            saveCollectionExistsInJournalProps(context, false);
        } catch (Exception e) {
            throw new SearchEngineIndexModificationException("Failed to delete collection in the Solr server", e);
        }
    }

    @Override
    protected final void optimizeImpl(Context context, CollectionExistenceStatusCheckResult checkResult)
            throws SearchEngineIndexModificationException {
        try (SolrClientWrapper wrapper = createSearchClientWrapper()) {
            wrapper.client().optimize();
        } catch (SolrServerException | IOException | SolrException e) {
            throw new SearchEngineIndexModificationException("Unable to optimize the Solr index.", e);
        }
    }

    @Override
    protected final org.apache.solr.client.solrj.SolrQuery createQueryObject(SolrQuery query, CJournalRequest jrequest) {
        return query.createQuery(jrequest);
    }

    @Override
    protected final QueryResponse searchImpl(CJournalRequest jrequest, SolrQuery query,
            org.apache.solr.client.solrj.SolrQuery q) throws SearchFailedException {
        try (SolrClientWrapper wrapper = createSearchClientWrapper()) {
            // POST keeps large query parameters out of the URL.
            return wrapper.client().query(q, SolrRequest.METHOD.POST);
        } catch (SolrServerException | IOException | SolrException e) {
            throw SolrErrorHandler.createSolrSearchException(e, jrequest.getContext());
        }
    }

    public Iterator<ContentSearchSuggestion> getSuggestions(Context context, String queryText, int maxResults) {
        return Collections.emptyIterator();
    }

    // ========================================================================
    // ==================== Common methods ====================
    // ========================================================================

    /**
     * Indexes the provided batch.
     *
     * @param context
     *            The context in which the indexing occurs.
     * @param batch
     *            The batch for which to index documents.
     * @throws SearchEngineIndexModificationException
     * @throws SearchEngineDocumentTrackerModificationException
     */
    private final void addOrUpdateInIndex(Context context, BatchForAdd batch) throws SearchEngineIndexModificationException, SearchEngineDocumentTrackerModificationException {
        BatchManager batchman = batches();
        DocumentTracker tracker = tracker();

        batchman.track(batch, tracker);
        Debug.extsearch.println("Pending: ", batch);

        // The content stream provider stays open until every request has been sent, so the file
        // streams are still readable when addAllToIndex runs.
        try (FileInfoContentStreamProvider streams = new FileInfoContentStreamProvider()) {
            ForIndex forIndex = new ForIndex();
            try (SolrClientWrapper wrapper = createSearchClientWrapper()) {
                // Multipart POST lets file content and the literal and fmap parameters travel in
                // the same request.
                wrapper.httpClient().setUseMultiPartPost(true);
                SolrIndexingContext<BatchForAdd> indexingContext = createIndexingContextForAdd(context, batch, streams);
                // Documents that cannot be turned into a request are reported through
                // onDocumentIndexError and left out of forIndex, so forIndex may be empty even
                // when the batch is not.
                createDocuments(indexingContext, forIndex);
                forIndex.debugLog();
                if (!forIndex.isEmpty()) {
                    Set<String> errorIds;
                    try {
                        // add all of the files
                        errorIds = forIndex.addAllToIndex(batch, wrapper.httpClient());

                        // commit after files only, because we still have metadata to add
                        wrapper.client().commit(true, false);
                    } catch (SolrServerException | IOException | SolrException e) {
                        batchman.untrack(batch, tracker, batch.getBatchFailureMessage(e));
                        throw createExceptionForBatchFailure(batch, e);
                    }

                    // Each id in errorIds failed its content stream request, but it can still be
                    // indexed from its fields alone, so searches keep finding it even though its
                    // file text is lost.
                    if (!errorIds.isEmpty()) {
                        // index the documents that failed with their metadata only
                        try {
                            UpdateRequest update = createUpdateRequestForMetadataOnly(indexingContext, errorIds);
                            wrapper.client().request(update);
                            wrapper.client().commit(true, false);
                            // Ids become INDEXED only after the metadata request and its commit
                            // both succeed; any exception above skips this status change.
                            tracker.setStatus(Iterables.transform(errorIds, (String id) -> TrackedDocumentId.createInstance(id)), DocumentStatus.INDEXED);
                        } catch (SolrServerException | IOException | SolrException e) {
                            Debug.logError(e, "Failed to submit update with document metadata only");
                        }
                    }
                }
            }
        } finally {
            batchman.untrack(batch, tracker);
        }
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private final void addOrUpdateMetadataInIndex(Context context, BatchForMetadataAdd batch) throws SearchEngineIndexModificationException, SearchEngineDocumentTrackerModificationException {
        BatchManager batchman = batches();
        DocumentTracker tracker = tracker();

        batchman.track(batch, tracker);
        Debug.extsearch.println("Pending: ", batch);
        try (SolrClientWrapper wrapper = createSearchClientWrapper()) {
            wrapper.httpClient().setUseMultiPartPost(true);
            SolrIndexingContext<BatchForMetadataAdd> indexingContext = createIndexingContextForMetadataAdd(context, batch);
            UpdateRequest up = createUpdateRequestForMetadataOnly();
            // The raw cast allows the metadata-add context to be passed where a context over any
            // BatchWithDocuments is expected.
            createDocumentsForMetadataOnly((SolrIndexingContext) indexingContext, up);
            // A batch whose documents all failed to convert sends nothing to Solr and issues no
            // commit.
            if (!up.getDocuments().isEmpty()) {
                try {
                    wrapper.client().request(up);
                    wrapper.client().commit(true, false);
                } catch (SolrServerException | IOException | SolrException e) {
                    batchman.untrack(batch, tracker, batch.getBatchFailureMessage(e));
                    throw createExceptionForBatchFailure(batch, e);
                }
            }
        } finally {
            batchman.untrack(batch, tracker);
        }
    }

    // ========================================================================
    // ==================== Solr-specific methods ====================
    // ========================================================================

    private final SolrClientWrapper createSearchClientWrapper() {
        return new SolrClientWrapper(createSearchClient());
    }

    private final SolrClient createSearchClient() {
        return SolrEngine.get().getClient();
    }

    private final void createDocuments(SolrIndexingContext<? extends BatchWithDocuments> indexingContext, ForIndex forIndex) throws SearchEngineDocumentTrackerModificationException {
        BatchWithDocuments batch = (BatchWithDocuments) indexingContext.getBatch();
        for (Document document : batch.getDocuments(indexingContext.getContext())) {
            try {
                if (document instanceof Entry) {
                    forIndex.add(createStreamRequest(indexingContext, (Entry) document));
                } else if (document instanceof File) {
                    forIndex.add(createStreamRequest(indexingContext, (File) document));
                } else {
                    throw new TractionRuntimeException("Unrecognized or unsupported document type " + document);
                }
            } catch (Exception e) {
                batch.onDocumentIndexError(tracker(), document, e);
            }
        }
    }

    private final void createDocumentsForMetadataOnly(SolrIndexingContext<? extends BatchWithDocuments> indexingContext, UpdateRequest up) throws SearchEngineDocumentTrackerModificationException {
        BatchWithDocuments batch = (BatchWithDocuments) indexingContext.getBatch();
        for (Document document : batch.getDocuments(indexingContext.getContext())) {
            try {
                addSolrInputDocument(indexingContext, document, up);
            } catch (Exception e) {
                batch.onDocumentIndexError(tracker(), document, e);
            }
        }
    }

    private final void createDocumentsForMetadataOnly(SolrIndexingContext<? extends BatchWithDocuments> indexingContext, Set<String> ids, UpdateRequest up) throws SearchEngineDocumentTrackerModificationException {
        BatchWithDocuments batch = (BatchWithDocuments) indexingContext.getBatch();
        for (Document document : batch.getDocuments(indexingContext.getContext())) {
            String documentId = document.getDocumentId();
            // Only documents whose id is in ids are rebuilt; the others in the batch were already
            // indexed with their content.
            if (!ids.contains(documentId)) {
                continue;
            }
            try {
                addSolrInputDocument(indexingContext, document, up);
            } catch (Exception e) {
                batch.onDocumentIndexError(tracker(), document, e);
            }
        }
    }

    private final void addSolrInputDocument(SolrIndexingContext<? extends BatchWithDocuments> indexingContext, Document document, UpdateRequest up) throws IndexingModifierException {
        if (!(document instanceof Entry) && !(document instanceof File)) {
            throw new TractionRuntimeException("Unrecognized or unsupported document type " + document);
        }
        SolrInputDocument inputDocument = new SolrInputDocument();
        SolrIndexingDocument<?> indexingDocument = getIndexingDocument(document, indexingContext, inputDocument);
        applyIndexingModifiers(indexingDocument);
        // The id is set after the modifiers run, so a modifier cannot change the
        // collection-qualified id.
        indexingDocument.setField("id", addCollectionToId(document.getDocumentId()));
        up.add(inputDocument);
    }

    /**
     * Gets a Solr content stream update request for the provided content entry.
     *
     * @param indexingContext
     *            The context in which the indexing of the entry will occur.
     * @param entry
     *            The entry for which to get a Solr content stream update request.
     * @return The content stream update request.
     * @throws IndexingModifierException
     */
    @VisibleForTesting
    public final ContentStreamUpdateRequest createStreamRequest(SolrIndexingContext<?> indexingContext, Entry entry) throws IndexingModifierException {
        return createStreamRequest(indexingContext, entry, null);
    }

    /**
     * Gets a Solr content stream update request for the provided file.
     *
     * @param indexingContext
     *            The context in which the indexing of the file will occur.
     * @param file
     *            The file for which to get a Solr content stream update request.
     * @return The content stream update request.
     * @throws IndexingModifierException
     */
    @VisibleForTesting
    public final ContentStreamUpdateRequest createStreamRequest(SolrIndexingContext<?> indexingContext, File file) throws IndexingModifierException {
        // The file name is sent as resource.name so that extraction can detect the content type
        // from it.
        return createStreamRequest(indexingContext, file, file.getFilename()); // tell Tika the file name so it can use it to find the content type
    }

    /**
     * Base method for creating content stream update requests for documents or files.
     *
     * @param indexingContext
     *            The context in which the indexing of the file will occur.
     * @param doc
     *            The entry or file for which to get a Solr content stream update request.
     * @param resourceName
     *            The optional resource name, which should identify the mime type (this is used by the content request handler).
     * @return The content stream update request.
     * @throws IndexingModifierException
     */
    @VisibleForTesting
    public final ContentStreamUpdateRequest createStreamRequest(SolrIndexingContext<?> indexingContext, Document doc, String resourceName) throws IndexingModifierException {
        ContentStreamUpdateRequest up = new ContentStreamUpdateRequest("/update/extract");
        // Extracted fields that the schema does not know get the "attr_" prefix.
        up.setParam(PARAMETER_NAME_AUTOMATICALLY_CREATED_FIELD_NAME, EXTRACTED_FIELD_NAME_PREFIX);
        if (resourceName != null) {
            up.setParam(PARAMETER_NAME_RESOURCE_NAME, resourceName);
        }
        SolrContentStreamUpdateRequestIndexingDocumentData.setParameter(up.getParams(), "id", addCollectionToId(doc.getDocumentId()));
        applyIndexingModifiers(getIndexingDocument(doc, indexingContext, up));
        // This must run after the modifiers because addFmapParameters never overwrites an existing
        // fmap parameter, so a mapping set by a modifier wins. Running it first would put the
        // default mapping in place and the modifier could no longer tell it had been set.
        addFmapParameters(up.getParams()); // this must come after applying the indexing modifiers
        return up;
    }

    /**
     * Creates an update request that indexes just the provided batch's documents' metadata.
     *
     * @param indexingContext
     *            The context in which the batch is being indexed.
     * @param ids
     *            The ids for which documents are to be updated.
     * @return The update request.
     * @throws SearchEngineDocumentTrackerModificationException
     */
    @VisibleForTesting
    public final UpdateRequest createUpdateRequestForMetadataOnly(SolrIndexingContext<? extends BatchWithDocuments> indexingContext, Set<String> ids) throws SearchEngineDocumentTrackerModificationException {
        UpdateRequest up = createUpdateRequestForMetadataOnly(); // since we're adding metadata only (sort of)
        createDocumentsForMetadataOnly(indexingContext, ids, up);
        return up;
    }

    /**
     * Creates a base update request for indexing a batch containing metadata only (in this case, without documents linked their file contents).
     *
     * @return The update request.
     */
    public final UpdateRequest createUpdateRequestForMetadataOnly() {
        UpdateRequest up = new UpdateRequest();
        up.setParam(PARAMETER_NAME_AUTOMATICALLY_CREATED_FIELD_NAME, EXTRACTED_FIELD_NAME_PREFIX);
        addFmapParameters(up.getParams());
        return up;
    }

    /**
     * Gets the indexing document used to modify a to-be-tracked document's fields before indexing.
     *
     * @param doc
     *            The document being indexed.
     * @param indexingContext
     *            The context in which the indexing of the provided document is occuring.
     * @param req
     *            The content stream update request representing the document.
     * @return The indexing document.
     */
    private final SolrIndexingDocument<?> getIndexingDocument(Document doc, SolrIndexingContext<?> indexingContext, ContentStreamUpdateRequest req) {
        SolrContentStreamUpdateRequestIndexingDocumentData data = new SolrContentStreamUpdateRequestIndexingDocumentData(req);
        return getIndexingDocument(doc, indexingContext, data);
    }

    /**
     * Gets the indexing document used to modify a to-be-tracked document's fields before indexing.
     *
     * @param doc
     *            The document being indexed.
     * @param indexingContext
     *            The context in which the indexing of the provided document is occuring.
     * @param inputDocument
     *            The Solr input document representing the document.
     * @return The indexing document.
     */
    private final SolrIndexingDocument<?> getIndexingDocument(Document doc, SolrIndexingContext<?> indexingContext, SolrInputDocument inputDocument) {
        SolrInputDocumentIndexingDocumentData data = new SolrInputDocumentIndexingDocumentData(inputDocument);
        return getIndexingDocument(doc, indexingContext, data);
    }

    /**
     * Gets the indexing document used to modify a to-be-tracked document's fields before indexing.
     *
     * @param doc
     *            The document being indexed.
     * @param indexingContext
     *            The context in which the indexing of the provided document is occuring.
     * @param data
     *            The indexing document data holding the document's fields.
     * @return The indexing document.
     */
    private final SolrIndexingDocument<?> getIndexingDocument(Document doc, SolrIndexingContext<?> indexingContext, SolrIndexingDocumentData<?> data) {
        if (doc instanceof File) {
            return new SolrFileIndexingDocument((File) doc, indexingContext, data);
        } else if (doc instanceof Entry) {
            return new SolrEntryIndexingDocument((Entry) doc, indexingContext, data);
        } else {
            throw new IllegalArgumentException("Don't know how to create a " + SolrIndexingDocument.class.getSimpleName() + " for a " + doc.getClass().getName() + ".");
        }
    }
}
