package com.bralatix.sdk.search;

import com.google.common.annotations.Beta;

/**
 * An extended implementation of DocumentId.
 *
 * <p>
 *   <strong>Note:</strong> <em>This class is considered BETA and the API
 *   may change in future releases.</em>
 * </p>
 */
@Beta
public abstract class AbstractDocumentId implements DocumentId {

    //
    // INSTANCE DATA
    //

    /** the raw document ID as a string */
    protected final String documentId;

    /** an error message if any (or null if no errors otherwise) */
    protected final String errorMessage;

    //
    // CONSTRUCTORS
    //

    /**
     * Constructor.
     *
     * @param documentId the string value of the document ID
     * @param errorMessage if not <code>null</code> contains an error message
     * and therefore {@link #isValid()} will return false
     */
    public AbstractDocumentId(String documentId, String errorMessage) {
        this.documentId = documentId;
        this.errorMessage = errorMessage;
    }

    //
    // DocumentId IMPLEMENTATION
    //

    @Override
    public final String getOriginalId() {
        return documentId;
    }

    @Override
    public final boolean isValid() {
        // Valid exactly when no error message was supplied; an empty message still counts as
        // invalid.
        return errorMessage == null ? true : false;
    }

    @Override
    public final String getErrorMessage() {
        return errorMessage;
    }
}
