package com.bralatix.sdk.search;

import com.bralatix.sdk.i18n;

/**
 * Implementation of a metadata-only batch used to update existing
 * {@link Document}s in a {@link SearchEngine}.
 *
 */
public class BatchForMetadataUpdate extends BatchWithMetadata {

    /**
     * @param batchman batch manager instance.
     * @param config search configuration instance.
     * @return new {@link BatchForMetadataUpdate} instance.
     */
    public static final BatchForMetadataUpdate createInstance(BatchManager batchman, SearchConfig config) {
        // Only the document count from the manager applies; config is unused.
        return createInstance(batchman.getState().getAllowedDocumentCount());
    }

    /**
     * @param maxDocCount maximum number of documents for the batch.
     * @return new batch instance.
     */
    public static final BatchForMetadataUpdate createInstance(int maxDocCount) {
        return new BatchForMetadataUpdate(maxDocCount);
    }

    /**
     * Constructor.
     */
    private BatchForMetadataUpdate(int maxDocCount) {
        // This starts in the NEEDS status; pending and completed are set only through explicit
        // calls on Batch.
        super(DocumentStatus.NEEDS_METADATA_UPDATE, maxDocCount);
    }

    @Override
    public final String getOperationTypeName() {
        return "updating metadata";
    }

    @Override
    public final String getOperationTypeDisplayName() {
        return i18n.core("extsearch_admin_docstatus_update_label") + " (metadata)";
    }

    @Override
    public final DocumentStatus getPendingStatus() {
        return DocumentStatus.PENDING_METADATA_UPDATE;
    }

    @Override
    public final DocumentStatus getCompletedStatus() {
        return DocumentStatus.INDEXED;
    }

    @Override
    public final DocumentStatus getErrorStatus() {
        return DocumentStatus.ERROR_METADATA_UPDATE;
    }

}
