package com.bralatix.sdk.search;

/**
 * Exception when modifying a document before it is indexed or 
 * when modifying a field during the indexing process.
 */
public class IndexingModifierException extends IndexUpdateException {

    /**
     * Fixed serial version so serialized instances stay compatible across builds.
     */
    private static final long serialVersionUID = -2091579948006790845L;

    public IndexingModifierException() {
        super();
    }

    public IndexingModifierException(String message) {
        super(message);
    }

    public IndexingModifierException(Throwable cause) {
        super(cause);
    }

    public IndexingModifierException(String message, Throwable cause) {
        super(message, cause);
    }

}
