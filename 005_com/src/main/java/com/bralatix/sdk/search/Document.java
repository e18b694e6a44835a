package com.bralatix.sdk.search;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.search.unified.ScoringScale;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.util.TextFormat;

import java.util.Date;

/**
 * A document, entry, or attachment in search index / that can be a search hit.
 */
@SDL
public interface Document {
    
    /**
     * The version of a document to request, identified by an ID suffix.
     */
    public enum RequestMode {

        /** Return the draft */
        DRAFT("d"),
        
        /** Return the published version if one exists, otherwise the draft */
        PUBLISHED("p"),
        
        /** Return the exact document version in the index/search */
        EXACT("e"),
        
        /** Return any document version in the index/search */
        ANY("a");
        
        private final String suffix;
        
        /**
         * Get this type from an ID string. Returns null if not found.
         * 
         * @param fqidStr
         * @return
         */
        public static final RequestMode get(String fqidStr) {
            // Suffixes are checked in declaration order and the first match wins, so an ID ending
            // in "d" resolves to DRAFT before any later mode is tried. A null fqidStr throws
            // NullPointerException here rather than returning null.
            for (RequestMode m : values()) {
                if (fqidStr.endsWith(m.suffix)) {
                    return m;
                }
            }
            // Null means the ID ends in none of "d", "p", "e" or "a"; callers must handle it,
            // since there is no default mode.
            return null;
        }
        
        /**
         * For use when you have a search context that may indicate DRAFT or
         * PUBLISHED search mode.
         * 
         * @param draftMode
         * @return
         */
        public static final RequestMode getForSearch(boolean draftMode) {
            // This is the same mapping getDocumentIdForRequest(boolean) uses, so the two stay
            // consistent: true gives DRAFT, and false gives PUBLISHED, never EXACT or ANY.
            return draftMode ? DRAFT : PUBLISHED;
        }
        
        RequestMode(String suffix) {
            this.suffix = suffix;
        }
        
        /**
         * The suffix is a single character per mode. For example, DRAFT yields "d", which request
         * IDs end with and which get(String) reads back.
         */
        public final String idSuffix() {
            return this.suffix;
        }
    };
    
    /**
     * The result of an attempt to load a document. Getting the document either
     * returns it or throws the error that occurred while loading.
     */
    public interface DocumentLoadAttempt<D extends Document> {
        /**
         * Each call either returns the loaded document or rethrows the stored exception. Nothing
         * is loaded again, so repeated calls give the same outcome.
         */
        public D get()
                throws AuthenticationException, DocumentLoadFailedException;
    }
    
    /**
     * This holds a document that is already loaded, and get() hands back that same instance every
     * time.
     */
    public static class SuccessfulDocumentLoadAttempt<D extends Document>
            implements DocumentLoadAttempt<D> {

        private final D document;
        
        public SuccessfulDocumentLoadAttempt(D document) {
            // null would be a bug
            this.document = document;
        }
        
        @Override
        public final D get() {
            return this.document;
        }
        
    }

    /**
     * This records a permission failure, which get() rethrows as the checked
     * AuthenticationException.
     */
    public static class NotAllowedDocumentLoadAttempt<D extends Document>
            implements DocumentLoadAttempt<D> {

        private final AuthenticationException e;
        
        public NotAllowedDocumentLoadAttempt(AuthenticationException e) {
            // null would be a bug
            this.e = e;
        }
        
        @Override
        public final D get() throws AuthenticationException {
            // The same exception instance is thrown on every call, so its stack trace points to
            // where it was created, not to this call.
            throw this.e;
        }
        
    }

    /**
     * This records a load failure, which get() rethrows as the checked
     * DocumentLoadFailedException.
     */
    public static class FailedDocumentLoadAttempt<D extends Document>
            implements DocumentLoadAttempt<D> {

        private final DocumentLoadFailedException e;
        
        public FailedDocumentLoadAttempt(DocumentLoadFailedException e) {
            // null would be a bug
            this.e = e;
        }
        
        @Override
        public final D get() throws DocumentLoadFailedException {
            throw this.e;
        }
        
    }
    
    /**
     * This wraps an unchecked failure, so get() declares no checked exceptions but still throws
     * the stored RuntimeException.
     */
    public static class ErrorDocumentLoadAttempt<D extends Document>
            implements DocumentLoadAttempt<D> {

        private final RuntimeException e;
        
        public ErrorDocumentLoadAttempt(RuntimeException e) {
            // null would be a bug
            this.e = e;
        }
        
        @Override
        public final D get() {
            throw this.e;
        }
        
    }
    
    @SDL(ignore = true)
    public Context getContext();
    
    public String getDocumentId();

    /**
     * Returns a fully-qualified document id, suitable for request purposes.
     * 
     * @return
     */
    @SDL(ignore = true)
    public String getDocumentIdForRequest();

    /**
     * Returns a fully-qualified, request-variant document id. A typical use
     * of this method is when the search request is filtering by document id,
     * and you need to ask for a particular state of the document.
     * 
     * @param mode the kind of lookup, whose ID suffix is "d" for draft, "p" for
     * published, "e" for exact, or "a" for any.
     * 
     * @return A document id that is search expression friendly
     */
    @SDL(ignore = true)
    public String getDocumentIdForRequest(RequestMode mode);

    /**
     * Returns the same value as {@link #getDocumentIdForRequest(RequestMode)},
     * passing "DRAFT" if draftMode, and "PUBLISHED" otherwise.
     *
     * @param draftMode true to get a draft request variant, otherwise returns
     *         a published request
     * @return the id for the specified request
     */
    @SDL(ignore = true)
    public default String getDocumentIdForRequest(boolean draftMode) {
        // Only DRAFT or PUBLISHED can come from this overload; EXACT and ANY need the RequestMode
        // form.
        return getDocumentIdForRequest(
                draftMode ? RequestMode.DRAFT : RequestMode.PUBLISHED);
    }

    /**
     * Returns a fully-qualified document id, suitable for indexing/searching
     * purposes. A typical use of this method is when the engine needs to know
     * what the index key is for this document.
     * 
     * @return
     */
    @SDL(ignore = true)
    public String getDocumentIdForSearchIndex();

    /**
     * Returns a search index primary key ID suitable for use in queries.
     * 
     * @param draftMode Generate the search index key form for draft
     * @return The search index variant of the document
     */
    @SDL(ignore = true)
    public String getDocumentIdForSearchIndex(boolean draftMode);

    /**
     * @return an ID for the Document, suitable for display.
     */
    public String getDocumentDisplayId();

    /**
     * @return the "top level" document type
     */
    public DocumentType getDocumentType();
    
    /**
     * @return Whether this document is valid
     */
    public boolean isValid();

    /**
     * @return the Date the document was created
     */
    public Date getDateCreated();

    /**
     * @return the Date the document was last modified
     */
    public Date getDateLastModified();

    /**
     * @return the path of the document, with separators.
     */
    public String getPath();

    /**
     * @return the positive result of a search, only for this document.
     * Returns null if this document was not the result of a search.
     */
    @SDL(ignore = true)
    public SearchResult<?> getSearchResult();
    
    /**
     * @return The unified result of a search, or null if never a search result.
     */
    @SDL(ignore = true)
    @Beta
    public UnifiedSearchResult<? extends Document> getUnifiedSearchResult();
    
    /**
     * 
     * @return An HTML version of the snippet (with formatting applied)
     */
    @SDL(ignore = true)
    @Beta
    public default String getSnippetHtml() {
        return getSnippet(TextFormat.HTML);
    }

    /**
     * 
     * @return A string text of the snippet
     */
    @SDL(ignore = true)
    @Beta
    public default String getSnippetText() {
        return getSnippet(TextFormat.TEXT_ONLY);
    }
    
    /**
     * @return the snippet (if any)
     */
    @SDL(ignore = true)
    @Beta
    public default String getSnippet(TextFormat format) {
        // The snippet comes only from the SearchResult, so a document that was not a search hit
        // has no snippet in any format.
        SearchResult<?> searchResult = getSearchResult();
        if (searchResult == null) {
            return null;
        }
        return searchResult.getSnippet(format);
    }
    
    /**
     * @return whether this object has a search result attached.
     * @see #getSearchResult()
     */
    @SDL(ignore = true)
    @Beta
    public default boolean hasSearchResult() {
        // This reflects only getSearchResult(); getUnifiedSearchResult() is not consulted.
        return getSearchResult() != null;
    }
    
    /**
     * Return the unique result id. By default this is the same value as
     * {@link #getDocumentIdForRequest()}.
     * 
     * @return the unique result id
     */
    @SDL(ignore = true)
    @Beta
    public default String getResultId() {
        // Overriders must keep result IDs unique across a result set, since they serve as the key
        // for each result.
        return getDocumentIdForRequest();
    }

    /**
     * Returns the {@link Project} that this Document belongs to.
     * 
     * @return the Project, or null
     */
    @SDL(ignore = true)
    public Project getContainingProject();

    /**
     * @return an approximate size of this object, in bytes.
     */
    @SDL(ignore = true)
    public long getApproximateByteSize();

    /**
     * Gets the preview URL of this document, or null if no preview is
     * available.
     * 
     * @param urlgen an optional URL generator
     * @return the URL, or null if none
     */
    @SDL(ignore = true)
    public default String getPreviewUrl(TractionUrlGenerator urlgen) {
        // By default no preview exists; implementations that have one override this, and urlgen
        // may be null.
        return null;
    }
    
    /**
     * Returns true if the provided document is a version of this one. By
     * default this is plain equality.
     * 
     * @param other the document to compare with
     * @return true if the documents are versions of the same document
     */
    @SDL(ignore = true)
    public default boolean isVersionOfSameDocument(Document other) {
        // This falls back on equals, so a draft and a published copy count as the same document
        // only if equals says so.
        return this.equals(other);
    }
    
    /**
     * @return true if has a published version
     */
    @SDL(ignore = true)
    @Beta
    public boolean hasPublished();
    
    /**
     * @return true if has a draft version (or is a draft)
     */
    @SDL(ignore = true)
    @Beta
    public boolean hasDraft();
    
    /**
     * @return true for current edition documents, i.e. draft version of an
     *              entry or current version of an attachment
     */
    @SDL(ignore = true)
    @Beta
    public boolean isSearchActive();
    
    /**
     * @return true if this document is a search hit
     */
    @SDL(ignore = true)
    @Beta
    public boolean isSearchHit();
    
    /**
     * @return the search score on the given scale
     */
    @SDL(ignore = true)
    @Beta
    public int getSearchHitScore(ScoringScale scale);
    
}
