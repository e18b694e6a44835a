/*
 * Describes a document as the search layer sees it: its ids in several forms, its type, dates,
 * path and approximate size, and the search hit data attached to it. RequestMode maps a one-letter
 * id suffix to draft, published, exact or any, and chooses which Stats counter a request updates.
 * The DocumentLoadAttempt implementations hold the outcome of a load, and their get returns the
 * document or rethrows the stored exception. Default methods build snippets, the etag and the
 * boolean-mode request id from the abstract getters.
 */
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
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.TextFormat;

import java.util.Date;
import java.util.function.Supplier;

@SDL
public interface Document {

   /**
    * Each constant carries a one-letter suffix that appears at the end of request ids.
    */
   public static enum RequestMode {
      
      DRAFT("d"),
      PUBLISHED("p"),
      EXACT("e", () -> Stats.getExactEntry),
      ANY("a");
      
      private final String suffix;
      private final Supplier<Stats.Counter> statsCounter;
      
      /**
       * Scans the constants in declaration order and returns the first whose suffix ends the
       * string, so an id ending in "p" gives PUBLISHED. No match returns null, and a null string
       * throws NullPointerException.
       */
      public static final RequestMode get(String fqidStr) {
         for (RequestMode m : values()) {
            if (fqidStr.endsWith(m.suffix)) {
               return m;
            }
         }
         return null;
      }
      
      /**
       * Creates either DRAFT or PUBLISHED, never EXACT or ANY.
       */
      public static final RequestMode getForSearch(boolean draftMode) {
         if (draftMode) {
            return DRAFT;
         } else {
            return PUBLISHED;
         }
      }
      
      /**
       * Constants without an explicit supplier use Stats.getEntry; only EXACT uses
       * Stats.getExactEntry.
       */
      private RequestMode(String suffix) {
         this(suffix, () -> Stats.getEntry);
      }
      
      private RequestMode(String suffix, Supplier<Stats.Counter> statsCounter) {
         this.suffix = suffix;
         this.statsCounter = statsCounter;
      }
      
      public final String idSuffix() {
         return suffix;
      }
      
      /**
       * The supplier is evaluated on every call, so the counter is read from Stats at call time,
       * not when the enum is initialized.
       */
      public Stats.Counter getStatsCounter() {
         return statsCounter.get();
      }
   }
   
   /**
    * Lets a load outcome be stored, with any exception deferred until get is called.
    */
   public static interface DocumentLoadAttempt <D extends Document> {
      
      public D get() throws AuthenticationException, DocumentLoadFailedException;
      
   }
   
   public static class SuccessfulDocumentLoadAttempt <D extends Document> implements DocumentLoadAttempt <D> {
      
      private final D document;
      
      public SuccessfulDocumentLoadAttempt(D document) {
         this.document = document;
      }

      @Override
      public final D get() {
         return document;
      }
      
   }
   
   /**
    * Each failure variant stores its exception and rethrows that same instance from every get
    * call, so its stack trace shows where it was created, not where get was called.
    */
   public static class NotAllowedDocumentLoadAttempt <D extends Document> implements DocumentLoadAttempt <D> {

      private final AuthenticationException e;
      
      public NotAllowedDocumentLoadAttempt(AuthenticationException e) {
         this.e = e;
      }
      
      @Override
      public final D get() throws AuthenticationException {
         throw e;
      }
   }
   
   public static class FailedDocumentLoadAttempt <D extends Document> implements DocumentLoadAttempt <D> {

      private final DocumentLoadFailedException e;
      
      public FailedDocumentLoadAttempt(DocumentLoadFailedException e) {
         this.e = e;
      }
      
      @Override
      public final D get() throws DocumentLoadFailedException {
         throw e;
      }
   }
   
   public static class ErrorDocumentLoadAttempt <D extends Document> implements DocumentLoadAttempt <D> {

      private final RuntimeException e;
      
      public ErrorDocumentLoadAttempt(RuntimeException e) {
         this.e = e;
      }
      
      @Override
      public final D get() throws RuntimeException {
         throw e;
      }
   }

   public @SDL(ignore=true) Context getContext();
   
   public String getDocumentId();

   public @SDL(ignore=true) String getDocumentIdForRequest();
   
   public @SDL(ignore=true) String getDocumentIdForRequest(RequestMode mode);
   
   /**
    * true maps to DRAFT and false to PUBLISHED, the same choice RequestMode.getForSearch makes.
    */
   public default @SDL(ignore=true) String getDocumentIdForRequest(boolean draftMode) {
      return getDocumentIdForRequest(draftMode ? RequestMode.DRAFT : RequestMode.PUBLISHED);
   }
   
   public @SDL(ignore=true) String getDocumentIdForSearchIndex();
   
   public @SDL(ignore=true) String getDocumentIdForSearchIndex(boolean draft);
   
   public String getDocumentDisplayId();
   
   public DocumentType getDocumentType();
   
   public boolean isValid();
   
   public Date getDateCreated();
   
   public Date getDateLastModified();
   
   /**
    * Returns a string representing the version of this document's meta data.  This string is suitable for HTTP 'etag' headers.
    * <p>The default implementation uses the last modified date.</p>
    */
   @Beta
   public default String getETag() {
      // Date.hashCode folds the millisecond time into an int, and the tag is its hex form; a date
      // at epoch zero gives "0". Two different times can share a tag, and a null last-modified
      // date throws NullPointerException.
      return Integer.toHexString(getDateLastModified().hashCode());
   }
   
   public String getPath();
   
   public @SDL(ignore=true) SearchResult<?> getSearchResult();
   
   public @SDL(ignore=true) @Beta UnifiedSearchResult<? extends Document> getUnifiedSearchResult();
   
   public default @SDL(ignore=true) @Beta String getSnippetHtml() {
      return getSnippet(TextFormat.HTML);
   }
   
   public default @SDL(ignore=true) @Beta String getSnippetText() {
      return getSnippet(TextFormat.TEXT_ONLY);
   }
   
   /**
    * Returns null when getSearchResult is null; otherwise the result formats the snippet.
    */
   public default @SDL(ignore=true) @Beta String getSnippet(TextFormat format) {
      SearchResult<?> searchResult = getSearchResult();
      if (searchResult != null) {
         return searchResult.getSnippet(format);
      } else {
         return null;
      }
   }
   
   /**
    * True exactly when getSearchResult is non-null.
    */
   public default @SDL(ignore=true) @Beta boolean hasSearchResult() {
      if (getSearchResult() == null) {
         return false;
      } else {
         return true;
      }
   }
   
   /**
    * By default the result id is the same as the no-argument request id.
    */
   public default @SDL(ignore=true) @Beta String getResultId() {
      return getDocumentIdForRequest();
   }
   
   public @SDL(ignore=true) Project getContainingProject();
   
   public @SDL(ignore=true) long getApproximateByteSize();
   
   /**
    * Returns a URL for a browser to preview this Document, or null if this Document does not support previews for external
    * clients.
    */
   public default @SDL(ignore=true) String getPreviewUrl(TractionUrlGenerator urlgen) {
      return null;
   }
   
   /**
    * Returns true if this Document represents another version of the same Document as the given Document.
    */
   public default @SDL(ignore=true) boolean isVersionOfSameDocument(Document other) {
      // By default only equal documents count as versions of one another; implementations may
      // override this.
      return this.equals(other);
   }
   
   public @SDL(ignore=true) @Beta boolean hasPublished();
   
   public @SDL(ignore=true) @Beta boolean hasDraft();
   
   public @SDL(ignore=true) @Beta boolean isSearchActive();
   
   public @SDL(ignore=true) @Beta boolean isSearchHit();
   
   public @SDL(ignore=true) @Beta int getSearchHitScore(ScoringScale scale);
}
