package com.bralatix.sdk.search;

import com.bralatix.sdk.i18n;

/**
 * Implementation of a batch used to update existing documents in a {@link SearchEngine}.
 * <p>
 * Each BatchForUpdate instance represents a batch of {@link Document}s, where each document
 * (implicitly or explicitly contained by said {@link Document}) to add or update. This is distinct
 * from a batch that is used for metadata-only updates (see {@link BatchForMetadataUpdate}.)
 *
 */
public final class BatchForUpdate extends BatchWithContent {

    /**
     * @param batchman batch manager instance.
     * @param config search configuration instance.
     * @return new {@link BatchForUpdate} instance.
     */
    public static final BatchForUpdate createInstance(BatchManager batchman, SearchConfig config) {
        BatchManager.CapacityState state = batchman.getState();
        // The total byte limit comes from current capacity and the per-file limit from
        // configuration, as for adds.
        return createInstance(state.getAllowedDocumentCount(), state.getAllowedByteCount(), config.batchMaxFileBytes);
    }

    /**
     * @param maxDocCount maximum number of documents for the batch.
     * @param maxTotalByteSize maximum byte size of the batch.
     * @param maxSingleDocumentSize Max size of a single document, in bytes.
     * @return new batch instance.
     */
    public static final BatchForUpdate createInstance(int maxDocCount, long maxTotalByteSize, long maxSingleDocumentSize) {
        return new BatchForUpdate(maxDocCount, maxTotalByteSize, maxSingleDocumentSize);
    }

    /**
     * Constructor.
     */
    private BatchForUpdate(int maxDocCount, long maxTotalByteSize, long maxSingleDocumentSize) {
        super(DocumentStatus.NEEDS_UPDATE, maxDocCount, maxTotalByteSize, maxSingleDocumentSize);
    }

    @Override
    public final String getOperationTypeName() {
        return "updating";
    }

    @Override
    public final String getOperationTypeDisplayName() {
        return i18n.core("extsearch_admin_docstatus_update_label");
    }

    @Override
    public final DocumentStatus getPendingStatus() {
        return DocumentStatus.PENDING_UPDATE;
    }

    @Override
    public final DocumentStatus getCompletedStatus() {
        // A successful update ends in the same INDEXED status as a fresh add.
        return DocumentStatus.INDEXED;
    }

    @Override
    public final DocumentStatus getErrorStatus() {
        return DocumentStatus.ERROR_UPDATE;
    }

}
