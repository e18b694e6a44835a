package com.bralatix.sdk.search;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ObjectsUtil;

/**
 * An abstract implementation that dispatches by source document type.
 *
 */
public abstract class AbstractIndexingModifier extends IndexingModifier {

    //
    // CTOR
    //

    public AbstractIndexingModifier(Configuration config) {
        super(config);
    }

    //
    // IndexingModifier
    //

    @Override
    public void apply(IndexingDocument<?> indexingDocument) throws IndexingModifierException {
        applyByType(indexingDocument);
    }

    /**
     * applyToAny always runs first, then exactly one type-specific hook; unsupported types only
     * log a warning and are not treated as errors.
     */
    protected final void applyByType(IndexingDocument<?> indexingDocument) throws IndexingModifierException {
        Document sourceDocument = indexingDocument.getSourceDocument();
        //
        // implementor gets first shot at it
        //
        applyToAny(indexingDocument);

        if (sourceDocument instanceof Entry) {
            applyToEntry((Entry) sourceDocument, indexingDocument);
        } else if (sourceDocument instanceof File) {
            applyToFile((File) sourceDocument, indexingDocument);
        } else {
            Debug.logWarning(
                    Debug.extsearch,
                    new IllegalArgumentException(
                            ObjectsUtil.safeToString(sourceDocument, "?")),
                            "Unsupported source document type " + sourceDocument.getClass().getName());
        }
    }

    //
    // OVERRIDDEN OPTIONAL
    //

    /**
     * Implements any modification desired for the document being passed in.
     *
     * This may be overridden to implement type-specific backend modifications.
     *
     * @param entry the entry being examined (never <code>null</code>)
     */
    protected void applyToEntry(Entry entry, IndexingDocument<?> indexingDocument)
        throws IndexingModifierException {}

    protected void applyToFile(File file, IndexingDocument<?> indexingDocument)
        throws IndexingModifierException {}

    protected void applyToAny(IndexingDocument<?> indexingDocument)
        throws IndexingModifierException {}
}
