/*
 * Holds the SQL that tracks per-engine document status in the tsi_doc_tracker table, plus the
 * checks and lookups its tracker methods build on. Every statement is scoped to one search engine
 * by its engine_name column. The repository manager is fetched from DbEngine, and index errors are
 * kept apart through a DbIndexErrors instance. The interface methods declared here throw
 * NotQuiteImplementedException.
 */
package core.traction.db.sdk.search;

import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.search.DocumentStatus;
import com.bralatix.sdk.search.DocumentTrackerQuery;
import com.bralatix.sdk.search.TrackedDocumentId;

import core.traction.db.DbEngine;
import core.traction.db.manager.RepositoryManager;
import core.traction.sdk.search.DocumentStatusTrackerRecord;
import core.traction.sdk.search.DocumentStatusTrackerRecordManager;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class DbDocumentTracker implements DocumentStatusTrackerRecordManager {

	/**
	 * The engine name is the only parameter, so this clears every tracked document of that engine,
	 * whatever its status.
	 */
	private static final String DELETE_ALL = "delete from tsi_doc_tracker where engine_name = ? ";

	private static final String GET_COUNT_BY_STATUS = "select count(*) from tsi_doc_tracker where engine_name = ? and status = ? ";

	/**
	 * Yields one (count, status) row per status the engine has, with the count in the first
	 * column; a status with no documents gives no row at all rather than a zero.
	 */
	private static final String GET_COUNTS = "select count(*), status from tsi_doc_tracker where engine_name = ? group by status";

	/**
	 * The caller passes the LIKE pattern itself, so the trailing wildcard that makes this a prefix
	 * match must already be in the bound value.
	 */
	private static final String REMOVE_BY_ID_PREFIX = "delete from tsi_doc_tracker where engine_name = ? and document_id LIKE ? ";

	/**
	 * As in every update here, the new status binds first, then the engine name, then the
	 * selector; last_update comes from the database clock via sysdate, not the JVM's.
	 */
	private static final String UPDATE_BY_ID_PREFIX = "update tsi_doc_tracker set status = ?, last_update = sysdate where engine_name = ? and document_id LIKE ? ";

	private static final String REMOVE_BY_STATUS = "delete from tsi_doc_tracker where engine_name = ? and status = ? ";

	private static final String UPDATE_BY_STATUS = "update tsi_doc_tracker set status = ?, last_update = sysdate where engine_name = ? and status = ? ";

	private static final String GET_IDS_BY_STATUS = "select document_id from tsi_doc_tracker where engine_name = ? and status = ? ";

	private static final String GET_STATUS_BY_DOCUMENT_ID = "select status from tsi_doc_tracker where engine_name = ? and document_id = ? ";
	private static final String DELETE_BY_DOCUMENT_ID = "delete from tsi_doc_tracker where engine_name = ? and document_id = ? ";
	private static final String UPDATE_BY_DOCUMENT_ID = "update tsi_doc_tracker set status = ?, last_update = sysdate where engine_name = ? and document_id = ? ";

	/**
	 * Parameters bind in column order (engine, status, document ID), which differs from the update
	 * statements, where status comes first.
	 */
	private static final String INSERT = "insert into tsi_doc_tracker(engine_name, status, document_id, last_update) values(?, ?, ?, sysdate)";

	/**
	 * Looked up from DbEngine on every call rather than cached, so each use sees whatever manager
	 * DbEngine holds at that moment.
	 */
	private static final RepositoryManager repmgr() {
		return DbEngine.getRepositoryQueryManager();
	}

	/**
	 * A null value throws NullPointerException with objName as its message, while an empty or
	 * whitespace-only value such as "  " throws IllegalArgumentException, for example "document ID
	 * must not be blank".
	 */
	private static final void checkNonBlankX(String value, String objName) {
		Objects.requireNonNull(value, objName);
		if(StringUtils.isBlank(value)) {
			throw new IllegalArgumentException(objName + " must not be blank");
		}
	}
	/**
	 * These three wrappers only fix the label, so error messages name the argument consistently.
	 */
	private static final void checkNonBlankEngineNameX(String engineName) {
		checkNonBlankX(engineName, "search engine name");
	}
	private static final void checkNonBlankDocumentIdX(String documentId) {
		checkNonBlankX(documentId, "document ID");
	}
	private static final void checkNonBlankDocumentIdPrefixX(String documentIdPrefix) {
		checkNonBlankX(documentIdPrefix, "document ID prefix");
	}

	/**
	 * DbIndexErrors keeps no fields of its own; each of its calls is given the repository manager
	 * and engine name.
	 */
	private final DbIndexErrors errors = new DbIndexErrors();

	/**
	 * Declared final, so a subclass cannot substitute its own initialisation.
	 */
	@Override
	public final void init() throws CannotInitializeException {
		throw new NotQuiteImplementedException();
	}

	@Override
	public DocumentStatusTrackerRecord getRecord(String engineName, String documentId) throws IOException {
		throw new NotQuiteImplementedException();
	}

	@Override
	public Iterable<DocumentStatusTrackerRecord> getRecords(Set<DocumentStatusTrackerRecord.Column> columns, String engineName, DocumentTrackerQuery query) throws IOException {
		throw new NotQuiteImplementedException();
	}

	@Override
	public long getCount(String engineName, DocumentStatus status) throws IOException {
		throw new NotQuiteImplementedException();
	}

	@Override
	public Map<DocumentStatus, Long> getCounts(String engineName) throws IOException {
		throw new NotQuiteImplementedException();
	}

	@Override
	public void setStatuses(String engineName, Iterable<TrackedDocumentId> trackedIds, DocumentStatus status, String detailMessage, Runnable onCommit) throws IOException {
		throw new NotQuiteImplementedException();
	}

	@Override
	public void setStatus(String engineName, DocumentTrackerQuery query, DocumentStatus status, String detailMessage, Runnable onCommit) throws IOException {
		throw new NotQuiteImplementedException();
	}

	@Override
	public void retry(String engineName, Iterable<TrackedDocumentId> trackedIds, Runnable onCommit) throws IOException {
		throw new NotQuiteImplementedException();
	}

	@Override
	public void remove(String engineName, Iterable<String> documentIds, Runnable onCommit) throws IOException {
		throw new NotQuiteImplementedException();
	}

	@Override
	public void remove(String engineName, DocumentTrackerQuery query, Runnable onCommit) throws IOException {
		throw new NotQuiteImplementedException();
	}

	@Override
	public void clearAll(String engineName, Runnable onCommit) throws IOException {
		throw new NotQuiteImplementedException();
	}

	@Override
	public long importRecords(String engineName, Iterable<DocumentStatusTrackerRecord> asRecords) throws IOException {
		throw new NotQuiteImplementedException();
	}

}
