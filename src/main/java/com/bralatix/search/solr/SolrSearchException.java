/*
 * Search failure for Solr that keeps the HTTP status of the wrapped error and passes the friendly
 * flag to the superclass as 3 or 0.
 */
package com.bralatix.search.solr;

import com.bralatix.sdk.search.SearchFailedException;

public class SolrSearchException extends SearchFailedException {
   
   private static final long serialVersionUID = 630775228761164947L;
   
   private int httpResponseCode;
   
   public SolrSearchException(String message, Throwable cause, boolean friendly, int httpResponseCode) {
      super(message, cause, friendly ? 3 : 0);
      this.httpResponseCode = httpResponseCode;
   }
   
   @Override
   public final int getHttpResponseStatusCode() {
      // Zero or -1, meaning no status was known, falls back to the superclass's status.
      if (httpResponseCode > 0) {
         return httpResponseCode;
      }
      
      return super.getHttpResponseStatusCode();
   }
}
