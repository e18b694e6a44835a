/*
 * Sends an indexing document to type-specific hooks based on its source document. applyToAny runs
 * first for every document, then applyToEntry or applyToFile runs for an Entry or File source, and
 * a source of any other type only gets a debug warning after applyToAny. All three hooks are empty
 * by default, so a subclass overrides only the ones it needs.
 */
package com.bralatix.sdk.search;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.util.log.Debug;

/**
 * Provides implementation infrastructure to implement an {@link IndexingModifier}.
 */
public abstract class AbstractIndexingModifier extends IndexingModifier {

    @Override
    public void apply ( IndexingDocument<?> indexingDocument ) throws IndexingModifierException {
        applyByType(indexingDocument);
    }

    protected final void applyByType ( IndexingDocument<?> indexingDocument ) throws IndexingModifierException {
        Document sourceDocument = indexingDocument.getSourceDocument();
        applyToAny(indexingDocument);
        if ( sourceDocument instanceof Entry ) applyToEntry((Entry) sourceDocument,indexingDocument);
        else if ( sourceDocument instanceof File ) applyToFile((File) sourceDocument,indexingDocument);
        else Debug.extsearch.println("WARNING: Attempt to index unknown object [",sourceDocument.getClass().getName(),"].");
    }

    protected void applyToAny ( IndexingDocument<?> indexingDocument ) throws IndexingModifierException { }

    protected void applyToEntry ( Entry entry , IndexingDocument<?> indexingDocument ) throws IndexingModifierException { }
    
    protected void applyToFile ( File file , IndexingDocument<?> indexingDocument ) throws IndexingModifierException { }
    
}
