package core.traction.sdk.search;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.search.DocumentStatus;
import com.bralatix.sdk.search.DocumentTrackerQuery;
import com.bralatix.sdk.search.TrackedDocumentId;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public interface DocumentStatusTrackerRecordManager {
  
  public void init() throws CannotInitializeException;
  
  /**
   * Obtains the indexing status record for the given document
   * @param engineName The engine the document is tracked for
   * @param documentId The document to obtain the status for
   * @return The indexing status record for given document from this tracker
   * @throws IOException Database communication error
   */
  public DocumentStatusTrackerRecord getRecord(String engineName, String documentId) throws IOException;


  /**
   * Gets the records matching the given query. Returns explicitly supplied columns only
   */
  public Iterable<DocumentStatusTrackerRecord> getRecords(Set<DocumentStatusTrackerRecord.Column> columns, String engineName,
      DocumentTrackerQuery query) throws IOException;

  public default Iterable<TrackedDocumentId> getTrackedIds(String engineName,
      DocumentTrackerQuery query) throws IOException {
    // Requests the full id columns, so the TrackedDocumentId built from each row carries the type
    // and project id as well.
    Set<DocumentStatusTrackerRecord.Column> columns = DocumentStatusTrackerRecord.Column.getColumnsForDocumentIds(true);
    
    // Iterables.transform gives a lazy view, so each record is converted to its id only when the
    // iteration reaches it.
    return Iterables.transform(getRecords(columns, engineName, query), DocumentStatusTrackerRecord::getDocumentId);
  }
  
  public long getCount(String engineName, DocumentStatus status) throws IOException;

  public Map<DocumentStatus, Long> getCounts(String engineName) throws IOException;

  public default void setStatus(String engineName,
      TrackedDocumentId trackedId, DocumentStatus status, String detailMessage, Runnable onCommit) throws IOException {
    Objects.requireNonNull(trackedId, "ID");
    // Wraps the single id into a one-element list for the bulk call. A null id fails here rather
    // than inside the list.
    setStatuses(engineName, ImmutableList.of(trackedId), status, detailMessage, onCommit);
  }
  
  public void setStatuses(String engineName, Iterable<TrackedDocumentId> trackedIds,
      DocumentStatus status, String detailMessage, Runnable onCommit) throws IOException;
  
  public void setStatus(String engineName, DocumentTrackerQuery query, DocumentStatus status,
      String detailMessage, Runnable onCommit) throws IOException;

  /**
   * Marks the given document status tracker entries for retrying
   * @param engineName The engine the documents are tracked for
   * @param trackedIds The documents to retry
   * @param onCommit Run on commit
   * @throws IOException Database communication error
   */
  public void retry(String engineName, Iterable<TrackedDocumentId> trackedIds, Runnable onCommit) throws IOException;

  public default void remove(String engineName, String documentId, Runnable onCommit) throws IOException {
    Objects.requireNonNull(documentId, "ID");
    // Same as setStatus: a null id is rejected before the single-element bulk removal.
    remove(engineName, ImmutableList.of(documentId), onCommit);
  }

  /**
   * onCommit is passed to each implementation; the name suggests it runs once the change is
   * committed.
   */
  public void remove(String engineName, Iterable<String> documentIds, Runnable onCommit)throws IOException;
  
  public void remove(String engineName, DocumentTrackerQuery query, Runnable onCommit) throws IOException;
  
  public void clearAll(String engineName, Runnable onCommit) throws IOException;
  
  /**
   * Imports and saves/merges all records to the underlying database
   * @param engineName The engine the records are tracked for
   * @param records The records to import
   * @return Number of saved/merged records
   * @throws IOException Database communication error
   */
  public long importRecords(String engineName, Iterable<DocumentStatusTrackerRecord> records) throws IOException;
  
}
