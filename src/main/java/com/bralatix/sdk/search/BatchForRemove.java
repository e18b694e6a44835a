package com.bralatix.sdk.search;

import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of a batch used to remove existing documents from a {@link SearchEngine}.
 * Unlike the "with content" variants of batches, this has no "has content" or
 * byte representation, so no capacity-checking is involved.
 *
 */
public final class BatchForRemove extends Batch {

    /**
     * @param batchman batch manager instance.
     * @return new {@link BatchForRemove} instance.
     */
    public static final BatchForRemove createInstance(BatchManager batchman) {
        // Only the document limit applies, since removals carry no content.
        return new BatchForRemove(batchman.getState().getAllowedDocumentCount());
    }

    /**
     * Constructor.
     */
    private BatchForRemove(int maxDocs) {
        super(null, DocumentStatus.NEEDS_REMOVE, maxDocs);
    }

    @Override
    public final boolean isFull() {
        if (this.isDocumentCountMaxed()) {
            Debug.extsearch.println("Batch is full: ", this);
            return true;
        }
        return false;
    }

    @Override
    public final long getByteSize() {
        // Removals are reported as zero bytes, so byte totals in toString and properties show 0.
        return 0;
    }

    /**
     * Adds the ID of a document to be removed to the batch.
     *
     * @param trackedId tracked ID of the document to remove.
     * @return <code>true</code> if the document was added; <code>false</code> if the batch is full.
     */
    public final boolean addDocument(TrackedDocumentId trackedId) {
        // The count check and the add are not atomic together, so concurrent adds can go past
        // maxDocCount.
        if (this.isDocumentCountMaxed()) {
            Debug.extsearch.println("Can't add ", this, " is full");
            return false;
        }
        ids.add(trackedId);
        return true;
    }

    @Override
    public final String getOperationTypeName() {
        return "removal";
    }

    @Override
    public final String getOperationTypeDisplayName() {
        return i18n.core("extsearch_admin_docstatus_remove_label");
    }

    @Override
    public final DocumentStatus getPendingStatus() {
        return DocumentStatus.PENDING_REMOVE;
    }

    @Override
    public final DocumentStatus getCompletedStatus() {
        // A null status removes the documents from the tracker.
        return null;
    }

    @Override
    public final DocumentStatus getErrorStatus() {
        return DocumentStatus.ERROR_REMOVE;
    }

    /**
     * @param connector search engine connector instance.
     * @return a list of {@link String} document IDs for the documents in the batch, each with
     *         the connector's collection added to it.
     */
    public final List<String> getIndexingDocumentIds(SearchConnector connector) {
        List<String> indexingDocumentIds = new ArrayList<>(ids.size());
        // Each ID gets the connector's collection added, so the result depends on the connector
        // passed in.
        ids.stream().map(TrackedDocumentId::getId).map(connector::addCollectionToId).forEach(indexingDocumentIds::add);
        return indexingDocumentIds;
    }

}
