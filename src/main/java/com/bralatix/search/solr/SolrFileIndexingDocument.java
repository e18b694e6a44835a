/*
 * Indexing document for a File whose body comes from the indexing context's stream provider.
 */
package com.bralatix.search.solr;

import com.bralatix.sdk.File;
import com.bralatix.sdk.file.FileInfo;

import org.apache.solr.common.util.ContentStream;

public final class SolrFileIndexingDocument extends SolrIndexingDocument<File> {

    public SolrFileIndexingDocument(File file, SolrIndexingContext<?> indexingContext,
            SolrIndexingDocumentData<?> wrapped) {
        super(file, indexingContext, wrapped);
    }

    @Override
    public final ContentStream getContentStream() {
        // The cast requires the source File to also be a FileInfo; otherwise it throws
        // ClassCastException.
        return indexingContext.getStreamProvider().get((FileInfo) sourceDocument);
    }

}
