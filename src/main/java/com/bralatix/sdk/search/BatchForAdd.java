package com.bralatix.sdk.search;

import com.bralatix.sdk.i18n;

/**
 * Implementation of a batch used to add new and/or updated documents to a {@link SearchEngine}.
 * Each {@link BatchForAdd} instance represents a batch of {@link IndexingDocument}s, where each
 * document (implicitly or explicitly contained by said {@link IndexingDocument}) to add or update. This is distinct from a batch
 * that is used for metadata-only updates (see {@link BatchForMetadataUpdate}).
 *
 */
public class BatchForAdd extends BatchWithContent {

    /**
     * @param batchman batch manager instance.
     * @param config search configuration.
     * @return new {@link BatchForAdd} instance.
     */
    public static final BatchForAdd createInstance(BatchManager batchman, SearchConfig config) {
        BatchManager.CapacityState state = batchman.getState();
        // The per-document size limit comes from configuration, while the count and total byte
        // limits come from the manager's current capacity.
        return createInstance(state.getAllowedDocumentCount(), state.getAllowedByteCount(), config.batchMaxFileBytes);
    }

    /**
     * @param maxDocCount maximum number of documents for the batch.
     * @param maxByteSize maximum byte size of the batch.
     * @return new {@link BatchForAdd} instance.
     */
    public static final BatchForAdd createInstance(int maxDocCount, long maxByteSize, long maxSingleDocumentSize) {
        return new BatchForAdd(maxDocCount, maxByteSize, maxSingleDocumentSize);
    }

    /**
     * @param batch Batch instance to convert.
     * @return new {@link BatchForAdd} instance."converted" from the current one.
     */
    public static final BatchForAdd createConvertedInstance(BatchForUpdate batch) {
        // The update batch's own limits carry over unchanged, so the converted batch is as large
        // as the original.
        BatchForAdd converted = new BatchForAdd(batch.getId(), batch.maxDocCount, batch.maxTotalByteSize, batch.maxSingleDocumentSize);
        // Documents are copied after construction, so the copy is bounded by the limits just
        // passed in.
        batch.copyTo(converted);
        return converted;
    }

    /**
     * @param batchman batch manager instance.
     * @param config search configuration.
     * @param batch Batch instance to convert.
     * @return new {@link BatchForAdd} instance."converted" from the current one.
     */
    public static final BatchForAdd createConvertedInstance(BatchManager batchman, SearchConfig config, BatchForMetadataUpdate batch) {
        BatchManager.CapacityState state = batchman.getState();
        // The document count is inherited, while byte limits are taken fresh from the manager,
        // because the metadata batch had no byte budget.
        BatchForAdd converted = new BatchForAdd(batch.getId(), batch.maxDocCount, state.getAllowedByteCount(), config.batchMaxFileBytes);
        batch.copyTo(converted);
        return converted;
    }

    /**
     * The converted flag marks content that was already indexed, so status and labels use the
     * update variants.
     */
    private final boolean converted;

    /**
     * {@link #createConvertedInstance(BatchForUpdate)}-based constructor.
     *
     * @param id batch ID (passed through the original update batch state).
     * @param maxDocCount max document count.
     * @param maxTotalByteSize max byte size.
     */
    private BatchForAdd(String id, int maxDocCount, long maxTotalByteSize, long maxSingleDocumentSize) {
        super(id, DocumentStatus.NEEDS_INDEX, maxDocCount, maxTotalByteSize, maxSingleDocumentSize);
        this.converted = true;
    }

    /**
     * {@link #createInstance(int, long, long)}-based constructor.
     *
     * @param maxByteSize max byte size.
     */
    private BatchForAdd(int maxDocCount, long maxByteSize, long maxSingleDocumentSize) {
        super(DocumentStatus.NEEDS_INDEX, maxDocCount, maxByteSize, maxSingleDocumentSize);
        this.converted = false;
    }

    @Override
    public final String getOperationTypeName() {
        if (converted) {
            // A converted batch reports update wording even though it runs as an add.
            return "updating";
        } else {
            return "indexing";
        }
    }

    @Override
    public final String getOperationTypeDisplayName() {
        if (converted) {
            return i18n.core("extsearch_admin_docstatus_update_label");
        } else {
            return i18n.core("extsearch_admin_docstatus_index_label");
        }
    }

    @Override
    public final DocumentStatus getPendingStatus() {
        if (converted) {
            return DocumentStatus.PENDING_UPDATE;
        } else {
            return DocumentStatus.PENDING_INDEX;
        }
    }

    @Override
    public final DocumentStatus getCompletedStatus() {
        // Both add and update routes finish at INDEXED, so once completed the tracker does not
        // record which route was taken.
        return DocumentStatus.INDEXED;
    }

    @Override
    public final DocumentStatus getErrorStatus() {
        if (converted) {
            return DocumentStatus.ERROR_UPDATE;
        } else {
            return DocumentStatus.ERROR_INDEX;
        }
    }

}
