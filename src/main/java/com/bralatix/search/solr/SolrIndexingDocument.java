package com.bralatix.search.solr;

import com.bralatix.sdk.search.AbstractIndexingDocument;
import com.bralatix.sdk.search.Document;
import com.bralatix.sdk.search.IndexingModifierException;

import org.apache.solr.common.util.ContentStream;

/**
 * Base Solr indexing document; field writes go through to the wrapped data.
 */
public abstract class SolrIndexingDocument<D extends Document>
        extends AbstractIndexingDocument<D, SolrIndexingDocumentData<?>, SolrIndexingContext<?>> {

    public SolrIndexingDocument(D sourceDocument, SolrIndexingContext<?> indexingContext,
            SolrIndexingDocumentData<?> wrapped) {
        super(sourceDocument, indexingContext, wrapped);
    }

    public final void setField(String name, Object value) throws IndexingModifierException {
        /*
         * this filtering out of non-existent fields may need to be in the calling code,
         * rather than being handled automatically here. not 100% sure.
         */
        if (!SolrConfig.hasField(name)) {
            return;
        }
        wrapped.setField(name, value);
    }

    public final void addToField(String name, Object... value) throws IndexingModifierException {
        /*
         * this filtering out of non-existent fields may need to be in the calling code,
         * rather than being handled automatically here. not 100% sure.
         */
        if (!SolrConfig.hasField(name)) {
            return;
        }
        wrapped.addToField(name, value);
    }

    public final void setBoost(double boost) {
        // Maps boost linearly onto hwboost: 0 gives 1.0, 1 gives 26.0, and 0.5 gives 13.5.
        wrapped.setField("hwboost", 1d + 25.0d * boost);
    }

    protected final void addContentImpl() throws IndexingModifierException {
        wrapped.addContent(this);
    }

    public abstract ContentStream getContentStream();

}
