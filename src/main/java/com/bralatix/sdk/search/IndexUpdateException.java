/*
 * Exception type for index update failures, whose constructors pass any message and cause
 * unchanged to the TractionException superclass.
 */
package com.bralatix.sdk.search;

import com.bralatix.sdk.TractionException;

/**
 * Base class for exceptions related to index updates.
 */
public class IndexUpdateException extends TractionException {

    /**
     * Fixed serial version lets serialized instances deserialize across compatible builds of this
     * class.
     */
    private static final long serialVersionUID = 7325023149479296538L;

    public IndexUpdateException() {
        super();
    }

    public IndexUpdateException(String message) {
        super(message);
    }

    public IndexUpdateException(Throwable cause) {
        super(cause);
    }

    public IndexUpdateException(String message, Throwable cause) {
        super(message, cause);
    }
    
}
