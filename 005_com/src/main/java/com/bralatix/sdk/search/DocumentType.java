package com.bralatix.sdk.search;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.SDL;

import java.io.PrintWriter;

/**
 * Defines the particular type of document that could be indexed by a search engine.
 * 
 * This interface must be thread-safe.
 */
@SDL(tag="documenttype")
public abstract class DocumentType extends ConfiguredElement {
  /**
   * These fields are null until set from configuration and are volatile so that other threads see
   * the assignment; readers must allow for null.
   */
  public static volatile DocumentType ATTACHMENT = null;
  public static volatile DocumentType FILE = null;
  public static volatile DocumentType ENTRY = null;
  public static volatile DocumentType COMMENT = null;
  public static volatile DocumentType EMAIL = null;
  public static volatile DocumentType PROJECT_SHARE = null;
  public static volatile DocumentType PAGENAME = null;
  public static volatile DocumentType PAGENAMEOPERATION = null;

  public static final char DOCUMENT_ID_FIELD_DELIMITER = ':';
  
  /**
   * Creates a document identifier for a document that uses the provided identifier
   * specific to the particular document type.
   * 
   * @param documentTypeId unique document type identifier
   * @param typeLocalId unique document type identifier
   * 
   * @return document identifier which is universally identifiable
   */
  public static final String getDocumentId(String documentTypeId, String typeLocalId) {
    // For example, type "entry" with local id "42" gives "entry:42"; a local id that contains ':'
    // is not escaped.
    return documentTypeId + DOCUMENT_ID_FIELD_DELIMITER + typeLocalId;
  }
  //---------------------------------------------------------------------------

  /**
   * Property identifying the family name of the document that can relate
   * multiple types together - like traction entries that may be viewed as
   * emails and entries.
   */
  public static final String PROP_NAME_FAMILY = "family";

  /**
   * Document family denoting an entry.
   */
  public static final String FAMILY_NAME_ENTRY = "entry";

  /**
   * Document family denoting a file.
   */
  public static final String FAMILY_NAME_FILE = "file";

  /**
   * Default document family when there is no specified one.
   */
  public static final String DEFAULT_FAMILY = FAMILY_NAME_ENTRY;

  //---------------------------------------------------------------------------
  
  /**
   * Retrieves the document with this specific identifier.
   *
   * @param jrequest a request with which to load field separators for custom
   * fields
   * @param typeLocalId unique identifier for the document
   *
   * @return document; <code>null</code> when document no longer exists
   * @throws DocumentLoadFailedException could not load the document
   * @throws AuthenticationException not allowed access to loaded document
   */
  public abstract Document getDocument(CJournalRequest jrequest, String typeLocalId) throws DocumentLoadFailedException, AuthenticationException;

  /**
   * Extracts the unique identifier for this particular document type.
   * This should be globally unique across all documents of all types, so identifiers for particular document types should
   * be scoped as well.
   * 
   * @param document document to identify
   * 
   * @return unique identifier
   */
  public abstract String getDocumentId(Document document);

  /**
   * Retrieves an approximation in bytes of the size of the document without needed to retrieve it from storage.
   * 
   * @param document document identified by the {@link #getDocumentId(Document)} method.
   * 
   * @return 0 when size is unknown; otherwise a positive value representing the size
   */
  public abstract long getApproximateByteSize(Document document);


  /**
   * Retrieves a document family for this particular type.
   *
   * @return document family
   */
  public String getFamily() {
    // A type with no configured family falls back to "entry".
    return SimpleProperties.loadString(getConfiguration(), PROP_NAME_FAMILY, DEFAULT_FAMILY);
  }

  /**
   * Used by the search engine dashboard to display a friendly name for the provided document.
   *
   * @param documentId ID of the document to convert
   *
   * @return The display name for the document
   */
  public abstract String getDocumentDisplayName(String documentId);

  /**
   * Get the project id that likely corresponds to this document or an invalid project id
   * when the document is not tied to a project.
   *
   * @param documentId ID of the document
   * @return project id
   */
  public abstract int getProjectId(String documentId);
  
  /* (non-Javadoc)
   * @see com.bralatix.sdk.ConfiguredElement#validateConfiguration(com.bralatix.sdk.Configuration, java.io.PrintWriter)
   */
  @Override
  public boolean validateConfiguration(Configuration config, PrintWriter out) {
    // This always returns false; subclasses that need validation must override it.
    return false;
  }

  
}
