/*
 * Adds OpenAI embedding vectors to documents while a search engine indexes them. apply picks the
 * text source, either the non-blank item texts of a blog entry or the lines of a text file, and
 * passes it as a lazy supplier to setEmbeddingFields. setEmbeddingFields looks up the engine's
 * embedding field name, fetches the embeddings through OpenAIUtil and stores the list of per-chunk
 * responses in that field. No request is made when the server cannot reach the internet, when the
 * document is neither an entry nor a text file, or when the engine names no field.
 */
package com.bralatix.openai.search;

import com.google.common.annotations.Beta;
import com.bralatix.openai.OpenAIUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.search.Document;
import com.bralatix.sdk.search.IndexingDocument;
import com.bralatix.sdk.search.IndexingModifier;
import com.bralatix.sdk.search.IndexingModifierException;
import com.bralatix.sdk.util.log.Debug;

import java.util.Iterator;

import org.apache.commons.io.function.IOSupplier;

/**
 * Search engine indexing component for OpenAI vector embeddings.
 * 
 */
@Beta
public final class OpenAIEmbeddingFields extends IndexingModifier
{
    static final void setEmbeddingFields(
            final IndexingDocument<?> document,
            final IOSupplier<? extends Iterator<String>> getText)
            throws IndexingModifierException
    {
        final String embeddingFieldName = OpenAIUtil.getEmbeddingFieldName(document.getIndexingContext().getEngine());
        // A null name leaves the document untouched and sends nothing to OpenAI.
        if ( embeddingFieldName == null )
        {
            return;
        }
        
        try
        {
            document.setField(embeddingFieldName,
                    OpenAIUtil.getEmbeddings(document.getIndexingContext().getContext(), getText));
        }
        catch ( final Exception e )
        {
            // Any failure, including runtime errors from the HTTP requests, is only logged, so
            // this document is still indexed, just without the embedding field.
            Debug.logWarning(Debug.extsearch, e,
                    "Failed to load/set OpenAI vector embeddings for " + document.getSourceDocument());
        }
    }
    
    /**
     * Constructor.
     * 
     * @param config Engine configuration.
     */
    public OpenAIEmbeddingFields(final Configuration config)
    {
        super(config);
    }
    
    @Override public final void apply(final IndexingDocument<?> indexingDocument) throws IndexingModifierException
    {
        // The check runs before the source document is inspected, so offline servers never build a
        // text supplier.
        if ( !ServerConfiguration.getInstance().getServer().canConnectToInternet() )
        {
            Debug.extsearch.println("Skipping OpenAI embeddings (no internet connection available).");
            return;
        }
        
        // If disabled at engine level, is a no-op.
        final Document sourceDocument = indexingDocument.getSourceDocument();
        
        if ( sourceDocument instanceof Entry entry )
        {
            setEmbeddingFields(
                    indexingDocument,
                    OpenAIUtil.getParagraphsForEmbeddings(entry));
        }
        else if ( sourceDocument instanceof File file
                    && file.isText() )
        {
            // The method reference defers opening the line iterator until getEmbeddings asks for
            // it, and getEmbeddings closes it afterwards if it is AutoCloseable.
            setEmbeddingFields(
                    indexingDocument,
                    ((FileInfo) file)::getLineIterator);
        }
    }
}
