/*
 * Defines a parsed document id: the original string, its type, whether it is valid, and an error
 * message. createInstanceForInvalidType rejects null arguments and wraps an id of unknown type,
 * which gets type NONE and the given message.
 */
package com.bralatix.sdk.search;

import com.google.common.annotations.Beta;

import java.util.Objects;

@Beta
public interface DocumentId {

   public static final class InvalidDocumentId extends AbstractDocumentId {
      
      private InvalidDocumentId(String documentId, String errorMessage) {
         super(documentId, errorMessage);
      }

      @Override
      public final DocumentType getType() {
         return DocumentType.NONE;
      }
   }
   
   public static DocumentId createInstanceForInvalidType(String documentId, String errorMessage) {
      Objects.requireNonNull(documentId, "document ID");
      Objects.requireNonNull(errorMessage, "error message");
      return new InvalidDocumentId(documentId, errorMessage);
   }
   
   public String getOriginalId();
   
   public DocumentType getType();
   
   public boolean isValid();
   
   public String getErrorMessage();
}
