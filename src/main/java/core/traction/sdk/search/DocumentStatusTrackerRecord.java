/*
 * Holds one row of document-status tracking: the tracked document ID, its status and an optional
 * message, read from a database row given as a map keyed by column name. Column ties each enum
 * constant to its table column name and reads that column from a row map. The static factories
 * assemble the ID and status from those values, passing fallbacks when the type, project id or
 * status is missing. Records are immutable, and equality compares document IDs with hasSameId
 * rather than equals.
 */
package core.traction.sdk.search;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.search.DocumentStatus;
import com.bralatix.sdk.search.DocumentTracker;
import com.bralatix.sdk.search.TrackedDocumentId;

import core.traction.sdk.db.AbstractSqlDbRecordManager;

import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public final class DocumentStatusTrackerRecord {
	public enum Column implements AbstractSqlDbRecordManager.TableColumn {
		ID("DOCUMENTID"),
		TYPE("TYPE"),
		PROJID("PROJID"),
		STATUS("STATUS"),
		MESSAGE("MESSAGE");

		private final String columnName;

		/**
		 * With full true the ID, type and project columns are selected, otherwise only the
		 * document ID column.
		 */
		public static final Set<Column> getColumnsForDocumentIds(boolean full) {
			if (full) {
				return EnumSet.of(ID, TYPE, PROJID);
			} else {
				return EnumSet.of(ID);
			}
		}

		private Column(String columnName) {
			this.columnName = columnName;
		}

		@Override
		public final String getColumnName() {
			return this.columnName;
		}

		@Override
		public final String getValue(Map<String, String> columnsForRow) {
			// Yields null when the row map has no entry for this column.
			return columnsForRow.get(columnName);
		}
	}

	private final TrackedDocumentId documentId;
	private final DocumentStatus status;
	private final String message;

	public static final TrackedDocumentId createDocumentIdFromColumns(Map<String, String> columnsForRow, boolean migrate) {
		final String typeStr = Column.TYPE.getValue(columnsForRow);
		final char typeChar;
		// StringUtils.length treats null as 0, so a missing, empty or multi-character type all
		// fall to '?'.
		if (StringUtils.length(typeStr) == 1) {
			typeChar = typeStr.charAt(0);
		} else {
			// Sentinel value for unknown
			typeChar = '?';
		}

		// -1 is passed to stringToInt as the default project id when the PROJID column cannot
		// supply one.
		return TrackedDocumentId.createInstanceFromRecordData(Column.ID.getValue(columnsForRow),
				DocumentTracker.SupportedDocumentType.getFromChar(typeChar),
				NativeTypeConversion.stringToInt(Column.PROJID.getValue(columnsForRow), -1),
				migrate);
	}

	public static final DocumentStatusTrackerRecord createInstanceFromColumns(Map<String, String> columnsForRow, boolean migrate) {
		// Unlike fromFullData, this path does no null checks on the assembled ID or status.
		return new DocumentStatusTrackerRecord(createDocumentIdFromColumns(columnsForRow, migrate),
				DocumentStatus.fromCode(NativeTypeConversion.stringToInt(Column.STATUS.getValue(columnsForRow), Integer.MIN_VALUE)),
				Column.MESSAGE.getValue(columnsForRow));
	}

	/**
	 * @param documentId The document represented by this tracker record.
	 * @param status     The indexing status of the document.
	 * @param message    A message associated with the status.
	 */
	public static final DocumentStatusTrackerRecord fromFullData(TrackedDocumentId documentId, DocumentStatus status, String message) {
		Objects.requireNonNull(documentId, "document ID");
		Objects.requireNonNull(status, "indexing status");

		return new DocumentStatusTrackerRecord(documentId, status, message);
	}

	private DocumentStatusTrackerRecord(TrackedDocumentId documentId, DocumentStatus status, String message) {
		this.documentId = documentId;
		this.status = status;
		this.message = message;
	}

	@Override
	public final String toString() {
		// A null message is printed as an empty string inside the parentheses.
		return "DocumentStatusTrackerRecord:{" + this.documentId + ":" + this.status + " (" + StringUtils.defaultString(this.message) + ")}";
	}

	@Override
	public final boolean equals(Object other) {
		if (other instanceof DocumentStatusTrackerRecord otherRecord) {
			return this.documentId.hasSameId(otherRecord.documentId)
					&& Objects.equals(this.status, otherRecord.status)
					&& Objects.equals(this.message, otherRecord.message);
		} else {
			return false;
		}
	}

	@Override
	public final int hashCode() {
		// Hashes the document's getId() value together with status and message, mirroring the
		// ID-based comparison in equals.
		return Objects.hash(this.documentId.getId(), this.status, this.message);
	}

	public final TrackedDocumentId getDocumentId() {
		return this.documentId;
	}

	public final DocumentStatus getStatus() {
		return this.status;
	}

	public final String getMessage() {
		return this.message;
	}
}
