package com.bralatix.sdk.search;

import com.bralatix.sdk.i18n;

/**
 * Implementation of a metadata-only batch used to add new
 * {@link Document}s to a {@link SearchEngine}.
 *
 */
public class BatchForMetadataAdd extends BatchWithMetadata {

    /**
     * @param batchman batch manager instance.
     * @param config search configuration instance.
     * @return new {@link BatchForMetadataAdd} instance.
     */
    public static final BatchForMetadataAdd createInstance(BatchManager batchman, SearchConfig config) {
        // The config parameter is unused; metadata batches have no byte limit.
        return createInstance(batchman.getState().getAllowedDocumentCount());
    }

    /**
     * @param maxDocCount maximum number of documents for the batch.
     * @return new batch instance.
     */
    public static final BatchForMetadataAdd createInstance(int maxDocCount) {
        return new BatchForMetadataAdd(maxDocCount);
    }

    /**
     * @param batch Batch instance to convert.
     * @return new {@link BatchForMetadataAdd} instance."converted" from the current one.
     */
    public static final BatchForMetadataAdd createConvertedInstance(BatchForMetadataUpdate batch) {
        // The converted batch keeps the ID and document limit of the update batch it replaces.
        BatchForMetadataAdd converted = new BatchForMetadataAdd(batch.getId(), batch.maxDocCount);
        batch.copyTo(converted);
        return converted;
    }

    /**
     * Converted batches keep the metadata update status and labels while running as metadata adds.
     */
    private final boolean converted;

    /**
     * {@link #createInstance(int)}-based constructor.
     */
    private BatchForMetadataAdd(int maxDocCount) {
        super(DocumentStatus.NEEDS_METADATA_INDEX, maxDocCount);
        converted = false;
    }

    /**
     * {@link #createConvertedInstance(BatchForMetadataUpdate)}-based constructor.
     */
    private BatchForMetadataAdd(String id, int maxDocCount) {
        super(id, DocumentStatus.NEEDS_METADATA_INDEX, maxDocCount);
        converted = true;
    }

    @Override
    public final String getOperationTypeName() {
        if (converted) {
            return "updating metadata";
        } else {
            return "indexing metadata";
        }
    }

    @Override
    public final String getOperationTypeDisplayName() {
        if (converted) {
            // Display names reuse the content labels with an untranslated "(metadata)" suffix.
            return i18n.core("extsearch_admin_docstatus_update_label") + " (metadata)";
        } else {
            return i18n.core("extsearch_admin_docstatus_index_label") + " (metadata)";
        }
    }

    @Override
    public final DocumentStatus getPendingStatus() {
        if (converted) {
            return DocumentStatus.PENDING_METADATA_UPDATE;
        } else {
            return DocumentStatus.PENDING_METADATA_INDEX;
        }
    }

    @Override
    public final DocumentStatus getCompletedStatus() {
        return DocumentStatus.INDEXED;
    }

    @Override
    public final DocumentStatus getErrorStatus() {
        if (converted) {
            return DocumentStatus.ERROR_METADATA_UPDATE;
        } else {
            return DocumentStatus.ERROR_METADATA_INDEX;
        }
    }

}
