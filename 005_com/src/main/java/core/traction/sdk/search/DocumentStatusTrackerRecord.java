/*
 * Holds one document's indexing status as an immutable value: its tracked document id, status and
 * optional message. Table rows arrive as maps from column name to string value. The Column enum
 * names each column and reads its value from such a map. The static factories parse the type
 * character, project id and status code out of those strings, while fromFullData builds a record
 * from values that are already typed.
 */
package core.traction.sdk.search;

import com.bralatix.sdk.db.AbstractSqlDbRecordManager;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.search.DocumentStatus;
import com.bralatix.sdk.search.DocumentTracker;
import com.bralatix.sdk.search.TrackedDocumentId;

import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Document indexing status tracker record as stored in a db table
 */
public final class DocumentStatusTrackerRecord {

	public enum Column implements AbstractSqlDbRecordManager.TableColumn {

	  ID("DOCUMENTID"),
	  TYPE("TYPE"),
	  PROJID("PROJID"),
	  STATUS("STATUS"),
	  MESSAGE("MESSAGE");

	  private final String columnName;

	  /**
	   * Convenience getter for minimum (if false) or full (if true) document id record data
	   * @param full Whether to include the type and project id columns
	   * @return The columns holding the document id data
	   */
	  public final static Set<Column> getColumnsForDocumentIds(boolean full) {
	    // The full set adds TYPE and PROJID, which createDocumentIdFromColumns reads along with
	    // ID; with only ID, those two come back null and take the fallbacks below.
	    return full ? EnumSet.of(ID, TYPE, PROJID) : EnumSet.of(ID);
	  }
	  
	  private Column(String columnName) {
	    this.columnName = columnName;
	  }

	  @Override
	  public final String getColumnName() {
	    return columnName;
	  }

	  @Override
	  public final String getValue(Map<String, String> columnsForRow) {
	    // Yields null when the row map lacks this column, for example when the column was not
	    // requested.
	    return columnsForRow.get(columnName);
	  }

	}
  
  private final TrackedDocumentId documentId;
  private final DocumentStatus status;
  private final String message;
  
  public final static TrackedDocumentId createDocumentIdFromColumns(Map<String, String> columnsForRow, boolean migrate) {
    String typeStr = Column.TYPE.getValue(columnsForRow);
    char typeChar;
    // StringUtils.length counts null as 0, so a missing, empty or multi-character type all become
    // '?' before getFromChar.
    if (StringUtils.length(typeStr) == 1) {
      typeChar = typeStr.charAt(0);
    } else {
      typeChar = '?';
    }
    
    // -1 is passed as the fallback for a project id that is absent or not a number.
    return TrackedDocumentId.createInstanceFromRecordData(Column.ID.getValue(columnsForRow),
        DocumentTracker.SupportedDocumentType.getFromChar(typeChar), 
        NativeTypeConversion.stringToInt(Column.PROJID.getValue(columnsForRow), -1), migrate);
  }
  
  public final static DocumentStatusTrackerRecord createInstanceFromColumns(Map<String, String> columnsForRow, boolean migrate) {
    // Integer.MIN_VALUE is the fallback status code handed to DocumentStatus.fromCode when the
    // STATUS column is absent or not a number.
    return new DocumentStatusTrackerRecord(createDocumentIdFromColumns(columnsForRow, migrate),
        DocumentStatus.fromCode(NativeTypeConversion.stringToInt(Column.STATUS.getValue(columnsForRow), Integer.MIN_VALUE)),
        Column.MESSAGE.getValue(columnsForRow));
  }

  public final static DocumentStatusTrackerRecord fromFullData(
      TrackedDocumentId documentId, DocumentStatus status, String message) {
    // Only the id and status are required; message may be null.
    Objects.requireNonNull(documentId, "document ID");
    Objects.requireNonNull(status, "indexing status");
    return new DocumentStatusTrackerRecord(documentId, status, message);
  }

  private DocumentStatusTrackerRecord(TrackedDocumentId documentId,
      DocumentStatus status, String message) {
    this.documentId = documentId;
    this.status = status;
    this.message = message;
  }
  
  @Override
  public final String toString() {
    // A null message prints as empty parentheses, e.g. "DocumentStatusTrackerRecord:{id:status
    // ()}".
    return "DocumentStatusTrackerRecord:{" + documentId + ":" + status + " ("
        + StringUtils.defaultString(message) + ")}";
  }

  @Override
  public final boolean equals(Object check) {
    if (!(check instanceof DocumentStatusTrackerRecord)) {
      return false;
    } else {
      final DocumentStatusTrackerRecord casted = (DocumentStatusTrackerRecord) check;

      if (!(documentId.hasSameId(casted.documentId))
          || !Objects.equals(status, casted.status)
          || !Objects.equals(message, casted.message)) {
        return false;
      } else {
        return true;
      }
    }
  }

  @Override
  public final int hashCode() {
    // Hashes the id's getId() value, while equals compares ids through hasSameId.
    return Objects.hash(documentId.getId(), status, message);
  }
  
  public final TrackedDocumentId getDocumentId() {
    return documentId;
  }

  public final DocumentStatus getStatus() {
    return status;
  }
  
  public final String getMessage() {
    return message;
  }
}
