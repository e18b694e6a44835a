/*
 * Keeps one status row per search engine and document ID in a single SQL table, and offers
 * counting, lookup, query-based select, update and delete, per-ID status writes, retry, removal
 * and import through one shared instance. Public methods check the engine name or query first.
 * They then run fixed SQL strings, or build statements from a DocumentTrackerQuery with
 * WhereClauseBuilder, which adds the engine condition before applying. Per-ID writes run in a
 * transaction that looks up each ID and then inserts or updates it through prepared statements
 * held for that transaction. Result rows arrive as column-name maps, which small Consumer
 * callbacks turn into counts, records or IDs.
 */
package core.traction.sdk.search;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.search.DocumentStatus;
import com.bralatix.sdk.search.DocumentTracker;
import com.bralatix.sdk.search.DocumentTrackerQuery;
import com.bralatix.sdk.search.TrackedDocumentId;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.sdk.db.AbstractSqlDbRecordManager;

import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Declares no instance fields of its own; per-call state lives in the callbacks and operation
 * objects created inside each method.
 */
public final class SqlDbDocumentTrackerRecordManager extends AbstractSqlDbRecordManager implements DocumentStatusTrackerRecordManager {

	/**
	 * The only instance, returned by getInstance; the constructor is private.
	 */
	private static final SqlDbDocumentTrackerRecordManager instance = new SqlDbDocumentTrackerRecordManager();

	/**
	 * Schema version this code installs; getInstallAction and mustDropExistingMainTable map older
	 * installed versions to the steps that reach it.
	 */
	private static final int VERSION = 5;

	private static final String MAIN_TABLE_NAME = "TSI_DOC_STATUS";

	private static final String COLUMN_NAME_ENGINE = "ENGINE";
	private static final String COLUMN_NAME_DOCUMENTID = "DOCUMENTID";
	private static final String COLUMN_NAME_PROJID = "PROJID";
	private static final String COLUMN_NAME_TYPE = "TYPE";
	private static final String COLUMN_NAME_STATUS = "STATUS";

	/**
	 * Column order here is the order in which SQL_add fills its six unnamed placeholders, so
	 * getAddArguments lists values the same way: engine, document ID, status, message, type,
	 * project. The primary key allows only one row per engine and document ID.
	 */
	private static final String SQL_createMainTable = "create table "+MAIN_TABLE_NAME+" ( "
		+ COLUMN_NAME_ENGINE+"          varchar(20)   not null, "
		+ COLUMN_NAME_DOCUMENTID+"      varchar(1024) not null, "
		+ COLUMN_NAME_STATUS+"          int           not null, "
		+ "MESSAGE         clob, "
		+ COLUMN_NAME_TYPE+"            char(1)       not null, "
		+ COLUMN_NAME_PROJID+"          int           not null, "
		+ "primary key (ENGINE, DOCUMENTID) "
		+ ")";

	private static final MessageFormat SQL_select = new MessageFormat("select {0} from " + MAIN_TABLE_NAME);

	private static final String SQL_selectCount = "select count(*) COUNT from " + MAIN_TABLE_NAME;

	private static final String SQL_add = "insert into " + MAIN_TABLE_NAME + " values (?, ?, ?, ?, ?, ?)";
	/**
	 * The two set placeholders come before any where placeholders, so status and message arguments
	 * must be bound first, as getUpdateSpecificArguments and getUpdateQueryOperation do.
	 */
	private static final String SQL_update = "update "+MAIN_TABLE_NAME+" set STATUS = ?, MESSAGE = ? ";
	private static final String SQL_delete = "delete from "+MAIN_TABLE_NAME;

	private static final String SQL_whereEngine = "where ENGINE = ?";
	private static final String SQL_whereEngineAndDocumentId = SQL_whereEngine +" and DOCUMENTID = ?";
	private static final String SQL_whereEngineAndStatus = SQL_whereEngine +" and STATUS = ?";

	private static final String SQL_whereEngineAndId = "where ENGINE = ? and DOCUMENTID = ?";

	/**
	 * Parameter order: status, message, engine, document ID.
	 */
	private static final String SQL_updateSpecific =  SQL_update + " " + SQL_whereEngineAndId;

	private static final String SQL_clearAll = SQL_delete+" "+SQL_whereEngine;

	private static final String SQL_getCount = SQL_selectCount+" "+SQL_whereEngine;
	private static final String SQL_getCounts = "select STATUS, count(*) COUNT from "+MAIN_TABLE_NAME+" "+SQL_whereEngine + "group by STATUS";
	private static final String SQL_getCountMatchingStatus = SQL_selectCount+" "+SQL_whereEngineAndStatus;
	private static final String SQL_removeMatchingId = SQL_delete+" "+SQL_whereEngineAndId;

	/**
	 * Number of imported rows between progress log lines, so logs fire at 50,000, 100,000, 150,000
	 * and so on.
	 */
	private static final long IMPORT_CHECKPOINT_INCREMENT = 50_000;

	/**
	 * Every index leads with ENGINE because each statement here filters on the engine; the
	 * remaining columns follow the status, type and project filters a query can add.
	 */
	private static final List<String> getSqlCreateIndices() {
		final ImmutableList.Builder<String> ret = ImmutableList.<String>builder();

		ret.add(getSqlCreateIndex(COLUMN_NAME_ENGINE, COLUMN_NAME_STATUS, COLUMN_NAME_TYPE, COLUMN_NAME_PROJID));
		ret.add(getSqlCreateIndex(COLUMN_NAME_ENGINE, COLUMN_NAME_TYPE, COLUMN_NAME_PROJID));

		ret.add(getSqlCreateIndex(COLUMN_NAME_ENGINE, COLUMN_NAME_PROJID, COLUMN_NAME_STATUS));

		return ret.build();
	}

	private static final String getSqlCreateIndex(final String firstColumnName, final String... otherColumnNames) {
		return getSqlCreateDefaultIndex(MAIN_TABLE_NAME, firstColumnName, otherColumnNames);
	}

	private static final String getSqlDropIndex(final String firstColumnName, final String... otherColumnNames) {
		return getSqlDropDefaultIndex(MAIN_TABLE_NAME, firstColumnName, otherColumnNames);
	}

	/**
	 * Drop statements for index layouts from versions up to 4, used only when upgrading in place
	 * from version 4; the last one drops an index by its explicit name rather than by its column
	 * list.
	 */
	private static final List<String> getSqlDropObsoleteIndicesThroughVersion4() {
		final ImmutableList.Builder<String> ret = ImmutableList.<String>builder();

		ret.add(getSqlDropIndex(COLUMN_NAME_ENGINE));
		ret.add(getSqlDropIndex(COLUMN_NAME_ENGINE, COLUMN_NAME_STATUS));
		ret.add(getSqlDropIndex(COLUMN_NAME_ENGINE, COLUMN_NAME_TYPE));
		ret.add(getSqlDropIndex(COLUMN_NAME_ENGINE, COLUMN_NAME_PROJID));

		ret.add(getSqlDropIndex(COLUMN_NAME_ENGINE, COLUMN_NAME_DOCUMENTID, COLUMN_NAME_STATUS));
		ret.add(getSqlDropIndex(COLUMN_NAME_ENGINE, COLUMN_NAME_DOCUMENTID, COLUMN_NAME_TYPE));
		ret.add(getSqlDropIndex(COLUMN_NAME_ENGINE, COLUMN_NAME_DOCUMENTID, COLUMN_NAME_PROJID));

		ret.add(getSqlDropIndex(COLUMN_NAME_ENGINE, COLUMN_NAME_STATUS, COLUMN_NAME_TYPE));
		ret.add(getSqlDropIndex(COLUMN_NAME_ENGINE, COLUMN_NAME_STATUS, COLUMN_NAME_PROJID));

		ret.add(getSqlDropIndex(COLUMN_NAME_ENGINE, COLUMN_NAME_DOCUMENTID, COLUMN_NAME_STATUS, COLUMN_NAME_TYPE));
		ret.add(getSqlDropIndex(COLUMN_NAME_ENGINE, COLUMN_NAME_DOCUMENTID, COLUMN_NAME_STATUS, COLUMN_NAME_PROJID));

		ret.add(getSqlDropIndexWithName("IDX_TSI_DOC_STATUS_ALL"));

		return ret.build();
	}

	/**
	 * Turns a DocumentTrackerQuery into a where clause. The query visits it in post order, and
	 * each filter pushes one condition, or several conditions plus the ORs that join them. A
	 * single value gives an equality test and several values give an IN list.
	 */
	private static final class WhereClauseBuilder extends AbstractWhereClauseBuilder implements DocumentTrackerQuery.Visitor {

		private final String engineName;

		private WhereClauseBuilder(final String engineName) {
			this.engineName = engineName;
		}

		@Override
		public final void onDocumentStatuses(final Set<DocumentStatus> anyStatuses) {
			final WhereClausePart part;
			// Example: a set holding only status S yields STATUS = code of S, while a set of S and
			// T yields STATUS IN with both codes.
			if (anyStatuses.size() == 1) {
				final int oneStatusCode = anyStatuses.iterator().next().getCode();
				part = new WhereEqualsPart(COLUMN_NAME_STATUS, JdbcUtil.getArgumentFromTypeAndValue("INT", oneStatusCode));
			} else {
				part = new WhereInPart(COLUMN_NAME_STATUS,
					anyStatuses.stream()
					.map(status -> JdbcUtil.getArgumentFromTypeAndValue("INT", status.getCode()))
					.collect(Collectors.toList()));
			}
			this.push(part);
		}

		@Override
		public final void onDocumentTypes(final Set<DocumentTracker.SupportedDocumentType> anyOfTypes) {
			final WhereClausePart part;
			if (anyOfTypes.size() == 1) {
				// Types are stored as the single character from getChar, matching the char(1) TYPE
				// column.
				final Character typeChar = anyOfTypes.iterator().next().getChar();
				part = new WhereEqualsPart(COLUMN_NAME_TYPE, JdbcUtil.getArgumentFromTypeAndValue("CHAR", typeChar));
			} else {
				part = new WhereInPart(COLUMN_NAME_TYPE,
					anyOfTypes.stream()
					.map(type -> type.getChar())
					.map(typeChar -> JdbcUtil.getArgumentFromTypeAndValue("CHAR", typeChar))
					.collect(Collectors.toList()));
			}
			this.push(part);
		}

		@Override
		public final void onProjects(final Set<Project> anyProjects) {
			final WhereClausePart part;
			if (anyProjects.size() == 1) {
				// Projects are matched by their numeric ID only.
				final int oneProjId = anyProjects.iterator().next().getId();
				part = new WhereEqualsPart(COLUMN_NAME_PROJID, JdbcUtil.getArgumentFromTypeAndValue("INT", oneProjId));
			} else {
				part = new WhereInPart(COLUMN_NAME_PROJID,
					anyProjects.stream()
					.map(Project::getId)
					.map(projectId -> JdbcUtil.getArgumentFromTypeAndValue("INT", projectId))
					.collect(Collectors.toList()));
			}
			this.push(part);
		}

		@Override
		public final void onDocumentIdPrefixes(final Set<String> prefixes) {
			int count = 0;
			for (final String prefix : prefixes) {
				count++;
				final WhereLikePart likePart = new WhereLikePart(COLUMN_NAME_DOCUMENTID,
					JdbcUtil.getArgumentFromTypeAndValue("VARCHAR", JdbcUtil.getPrefixLikeArgumentValue(prefix)));
				this.push(likePart);
			}
			count--;
			for (int i = 0; i < count; i++) {
				this.push(OR);
			}
		}

		@Override
		protected final void onBeforeApply() {
			final boolean wasEmpty = isEmpty();
			this.push(new WhereEqualsPart(COLUMN_NAME_ENGINE, JdbcUtil.getArgumentFromTypeAndValue("VARCHAR", this.engineName)));
			if (!wasEmpty) {
				this.onAnd();
			}
		}

	}

	/**
	 * Collects the rows of the per-status count query into a map keyed by DocumentStatus.
	 */
	private static final class DocumentStatusCountCallback implements Consumer<Map<String, String>> {

		private final EnumMap<DocumentStatus, Long> counts = new EnumMap<>(DocumentStatus.class);

		private DocumentStatusCountCallback() {
			// Starting every status at 0 means statuses with no rows still appear in the result,
			// with 0.
			for (final DocumentStatus status : DocumentStatus.values()) {
				this.counts.put(status, 0L);
			}
		}

		@Override
		public void accept(final Map<String, String> rowColumnValues) {
			// A missing or non-numeric STATUS falls back to Integer.MIN_VALUE. Codes for which
			// fromCode returns null are skipped, and an unparsable COUNT becomes 0.
			final DocumentStatus status = DocumentStatus.fromCode(NativeTypeConversion.stringToInt(rowColumnValues.get(COLUMN_NAME_STATUS), Integer.MIN_VALUE));
			if (status != null) {
				this.counts.put(status, NativeTypeConversion.stringToLong(rowColumnValues.get("COUNT"), 0L));
			}
		}

		public final Map<DocumentStatus, Long> getCounts() {
			return this.counts;
		}

	}

	/**
	 * Keeps only the first row it receives. The lookup matches the full primary key, so a second
	 * row is only logged, never used.
	 */
	private static final class DocumentStatusTrackerRecordCreatorCallback implements Consumer<Map<String, String>> {

		private DocumentStatusTrackerRecord record = null;

		private final boolean migrate;

		private DocumentStatusTrackerRecordCreatorCallback(final boolean migrate) {
			this.migrate = migrate;
		}

		@Override
		public final void accept(final Map<String, String> columnsForRow) {
			if (this.record == null) {
				this.record = DocumentStatusTrackerRecord.createInstanceFromColumns(columnsForRow, this.migrate);
			} else {
				Debug.logWarning("Unexpected multiple result for document tracking status: " + columnsForRow.get(COLUMN_NAME_DOCUMENTID));
			}
		}

		public final DocumentStatusTrackerRecord getRecord() {
			return this.record;
		}

	}

	/**
	 * Builds one record per row in result order, passing the migrate flag through to record
	 * creation.
	 */
	private static final class DocumentStatusTrackerRecordListCreatorCallback implements Consumer<Map<String, String>> {

		private final boolean migrate;
		private final List<DocumentStatusTrackerRecord> records = new ArrayList<>();

		private DocumentStatusTrackerRecordListCreatorCallback(final boolean migrate) {
			this.migrate = migrate;
		}

		@Override
		public final void accept(final Map<String, String> columnsForRow) {
			this.records.add(DocumentStatusTrackerRecord.createInstanceFromColumns(columnsForRow, this.migrate));
		}

		public final List<DocumentStatusTrackerRecord> getRecords() {
			return this.records;
		}

	}

	/**
	 * Builds one tracked ID per row in result order, passing the migrate flag through.
	 */
	private static final class TrackedDocumentIdListCreatorCallback implements Consumer<Map<String, String>> {

		private final boolean migrate;
		private final List<TrackedDocumentId> ids = new ArrayList<>();

		private TrackedDocumentIdListCreatorCallback(final boolean migrate) {
			this.migrate = migrate;
		}

		@Override
		public final void accept(final Map<String, String> columnsForRow) {
			this.ids.add(DocumentStatusTrackerRecord.createDocumentIdFromColumns(columnsForRow, this.migrate));
		}

		public final List<TrackedDocumentId> getDocumentIds() {
			return this.ids;
		}

	}

	/**
	 * Values shared by every ID in one add-or-update pass: the engine, the status to write and the
	 * message. The status is used for inserts, and for updates too, except in retry passes.
	 */
	private static class CommonUpdateOrAddData {

		private final String engineName;

		private final DocumentStatus targetStatusForAdd;
		private final String detailMessage;

		private CommonUpdateOrAddData(final String engineName, final DocumentStatus targetStatusForAdd, final String detailMessage) {
			this.engineName = engineName;
			this.targetStatusForAdd = targetStatusForAdd;
			this.detailMessage = detailMessage;
		}

		public final String getEngineName() {
			return this.engineName;
		}

		public final DocumentStatus getTargetStatusForAdd() {
			return this.targetStatusForAdd;
		}

		public final String getDetailMessage() {
			return this.detailMessage;
		}

	}

	/**
	 * Prepares the find, update and insert statements once per connection, so every ID in a batch
	 * reuses them. The transaction callbacks close it through try-with-resources.
	 */
	private static class CommonUpdateOrAddOperations implements AutoCloseable {

		private final CommonUpdateOrAddData commonData;

		private final PreparedStatement find;
		private final PreparedStatement add;
		private final PreparedStatement updateSpecific;

		private CommonUpdateOrAddOperations(final CommonUpdateOrAddData commonData, final Connection conn) throws SQLException {
			this.commonData = commonData;
			this.find = conn.prepareStatement(getSqlQueryMatchingId());
			this.updateSpecific = conn.prepareStatement(SQL_updateSpecific);
			this.add = conn.prepareStatement(SQL_add);
		}

		@Override
		public final void close() {
			JdbcUtil.closeStatement(this.find);
			JdbcUtil.closeStatement(this.updateSpecific);
			JdbcUtil.closeStatement(this.add);
		}

		/**
		 * Reads before writing: with no row for this engine and ID it inserts one, otherwise it
		 * updates the existing row. Both steps use the same connection inside the caller's
		 * transaction.
		 */
		public final <T> void onDocumentId(final TrackedDocumentId trackedId) throws SQLException {
			final DocumentStatusTrackerRecord existing = getExisting(trackedId.getId());
			if (existing == null) {
				doAdd(trackedId);
			} else {
				doUpdate(existing);
			}
		}

		/**
		 * Reuses the prepared find statement, binding engine then document ID to match
		 * SQL_whereEngineAndId.
		 */
		private final DocumentStatusTrackerRecord getExisting(final String documentId) throws SQLException {
			final DocumentStatusTrackerRecordCreatorCallback callback = new DocumentStatusTrackerRecordCreatorCallback(false);
			JdbcUtil.doQuery(this.find, getSqlQueryMatchingId(), JdbcUtil.getArguments(Arrays.asList(this.commonData.getEngineName(), documentId)), callback);
			return callback.getRecord();
		}

		public final void doAdd(final TrackedDocumentId trackedId) throws SQLException {
			JdbcUtil.getUpdateResultStatusCode(this.add, SQL_add, getAddArguments(this.commonData.getEngineName(), trackedId, this.commonData.getTargetStatusForAdd(), this.commonData.getDetailMessage()));
		}

		/**
		 * Only STATUS and MESSAGE change; the stored TYPE and PROJID of the existing row stay as
		 * they are, even if the given tracked ID carries other values.
		 */
		public final void doUpdate(final DocumentStatusTrackerRecord existing) throws SQLException {
			JdbcUtil.getUpdateResultStatusCode(this.updateSpecific, SQL_updateSpecific, getUpdateSpecificArguments(this.commonData.getEngineName(), existing.getDocumentId().getId(), getStatusForUpdate(existing), this.commonData.getDetailMessage()));
		}

		/**
		 * Hook for the status written to an existing row; this version returns the same status as
		 * an add.
		 */
		protected DocumentStatus getStatusForUpdate(final DocumentStatusTrackerRecord existing) {
			return this.commonData.getTargetStatusForAdd();
		}

	}

	/**
	 * For a retry, an existing row gets the retry status of its current status; a new row still
	 * gets the status used for an add.
	 */
	private static final class CommonUpdateOrAddOperationsForRetry extends CommonUpdateOrAddOperations {

		private CommonUpdateOrAddOperationsForRetry(final CommonUpdateOrAddData commonData, final Connection conn) throws SQLException {
			super(commonData, conn);
		}

		@Override
		protected DocumentStatus getStatusForUpdate(final DocumentStatusTrackerRecord existing) {
			return DocumentStatus.getNewStatusForRetry(existing.getStatus());
		}

	}

	/**
	 * Transaction callback for one tracked ID; the operations and their statements are closed
	 * before notify returns.
	 */
	private static final class SingleUpdateOrAddCallback implements JdbcUtil.TransactionCallback {

			private final CommonUpdateOrAddData commonData;
			private final TrackedDocumentId trackedId;

			private SingleUpdateOrAddCallback(final CommonUpdateOrAddData commonData, final TrackedDocumentId trackedId) {
				this.commonData = commonData;
				this.trackedId = trackedId;
			}

			@Override
			public final boolean notify(final Connection conn) throws SQLException {
				try (final CommonUpdateOrAddOperations operations = new CommonUpdateOrAddOperations(this.commonData, conn)) {
					operations.onDocumentId(this.trackedId);
				}
				return true;
			}

		}

	/**
	 * Transaction callback for many IDs. It consumes the shared iterator lazily and lets a
	 * BatchCommitter commit every 500 operations, handing onCommit to it.
	 */
	private static final class BatchUpdateOrAddByIdCallback implements JdbcUtil.TransactionCallback {

		private final CommonUpdateOrAddData commonData;
		private final Iterator<TrackedDocumentId> trackedIds;
		private final Runnable onCommit;
		private final boolean forRetry;

		private BatchUpdateOrAddByIdCallback(final CommonUpdateOrAddData commonData, final Iterator<TrackedDocumentId> trackedIds, final Runnable onCommit, final boolean forRetry) {
			this.commonData = commonData;
			this.trackedIds = trackedIds;
			this.onCommit = onCommit;
			this.forRetry = forRetry;
		}

		@Override
		public final boolean notify(final Connection conn) throws SQLException {
			// The retry subclass is chosen only for retry passes, so existing rows get a status
			// derived from their current one.
			try (final CommonUpdateOrAddOperations operations = this.forRetry ? new CommonUpdateOrAddOperationsForRetry(this.commonData, conn) : new CommonUpdateOrAddOperations(this.commonData, conn)) {
				try (final JdbcUtil.BatchCommitter committer = new JdbcUtil.BatchCommitter(conn, 500, this.onCommit)) {
					committer.run(getRunner(operations));
				}
			}
			return true;
		}

		private final BiConsumer<Connection, JdbcUtil.BatchCommitter> getRunner(final CommonUpdateOrAddOperations operations) {
			return (conn, commiter) -> run(conn, commiter, operations);
		}

		/**
		 * BiConsumer cannot throw checked exceptions, so SQLException is wrapped in
		 * TractionRuntimeException. setStatuses and retry catch that type and pass it to
		 * throwExceptionForUpdate.
		 */
		private final void run(final Connection conn, final JdbcUtil.BatchCommitter committer, final CommonUpdateOrAddOperations operations) {
			try {
				while (this.trackedIds.hasNext()) {
					operations.onDocumentId(this.trackedIds.next());
					// Each ID counts toward the 500-operation threshold only after its insert or
					// update has run.
					committer.onOperation();
				}
			}
			catch (final SQLException e) { throw new TractionRuntimeException(e); }
		}

	}

	/**
	 * Feeds records to a batched SQL_add insert, one record per handleNext call, counting them and
	 * logging progress.
	 */
	private static final class BatchDocumentStatusTrackerRecordAdder implements JdbcUtil.BatchUpdateIteration<PreparedStatement> {

		private final String engineName;
		private final Iterator<DocumentStatusTrackerRecord> records;

		private long totalAdded;
		private long nextCheckpoint = IMPORT_CHECKPOINT_INCREMENT;

		private BatchDocumentStatusTrackerRecordAdder(final String engineName, final Iterator<DocumentStatusTrackerRecord> records) {
			this.engineName = engineName;
			this.records = records;
		}

		public final long getTotalAdded() {
			return this.totalAdded;
		}

		@Override
		public final boolean hasNext() {
			return this.records.hasNext();
		}

		@Override
		public final boolean handleNext(final PreparedStatement statement) throws SQLException {
			insertRow(statement);
			return true;
		}

		/**
		 * totalAdded counts rows bound to the statement, not rows confirmed by the database.
		 * Example: the 50,000th record logs a progress line and moves the next checkpoint to
		 * 100,000.
		 */
		private final void insertRow(final PreparedStatement statement) throws SQLException {
			final DocumentStatusTrackerRecord record = this.records.next();
			Debug.extsearch.println("Importing ", record);

			this.totalAdded++;
			if (this.totalAdded == this.nextCheckpoint) {
				Debug.logImportantInfo(" - imported "+this.totalAdded+" records so far for "+this.engineName+"...");
				this.nextCheckpoint += IMPORT_CHECKPOINT_INCREMENT;
			}

			JdbcUtil.substituteParameters(statement, getAddArguments(this.engineName, record).iterator());

		}

	}

	/**
	 * Binds engine then document ID for each row of the batched delete, the order
	 * SQL_removeMatchingId expects.
	 */
	private static final class RemoveRowsBatchIteration implements JdbcUtil.BatchUpdateIteration<PreparedStatement> {

		private final String engineName;
		private final Iterator<String> documentIds;

		private RemoveRowsBatchIteration(final String engineName, final Iterator<String> documentIds) {
			this.engineName = engineName;
			this.documentIds = documentIds;
		}

		@Override
		public final boolean hasNext() {
			return this.documentIds.hasNext();
		}

		@Override
		public final boolean handleNext(final PreparedStatement statement) throws SQLException, NoSuchElementException {
			removeRow(statement);
			return true;
		}

		private final void removeRow(final PreparedStatement statement) throws SQLException, NoSuchElementException {
			final List<JdbcUtil.PreparedStatementArgument> args = JdbcUtil.getArguments(Arrays.asList(this.engineName, this.documentIds.next()));
			JdbcUtil.substituteParameters(statement, args.iterator());
		}

	}

	public static final SqlDbDocumentTrackerRecordManager getInstance() {
		return instance;
	}

	@VisibleForTesting
	public static final Iterable<? extends JdbcUtil.PreparedStatementArgument> getAddArguments(final String engineName, final DocumentStatusTrackerRecord record) {
		return getAddArguments(engineName, record.getDocumentId(), record.getStatus(), record.getMessage());
	}

	@VisibleForTesting
	public static final Iterable<? extends JdbcUtil.PreparedStatementArgument> getAddArguments(final String engineName, final TrackedDocumentId trackedId, final DocumentStatus status, final String detailMessage) {
		// Types and values are parallel lists matched by position, in the table's column order.
		// SQL_add depends on that order because it names no columns.
		return JdbcUtil.getArgumentsFromTypesAndValues(
			Arrays.asList("VARCHAR", "VARCHAR", "INT", "CLOB", "CHAR", "INT"),
			Arrays.asList(engineName, trackedId.getId(), status.getCode(), detailMessage, trackedId.getType().getChar(), trackedId.getProjectId()));
	}

	public static final Iterable<? extends JdbcUtil.PreparedStatementArgument> getUpdateSpecificArguments(final String engineName, final String documentId, final DocumentStatus status, final String detailMessage) {
		// Order follows SQL_updateSpecific: set status, set message, then where engine and where
		// document ID.
		return JdbcUtil.getArgumentsFromTypesAndValues(
			Arrays.asList("INT", "CLOB", "VARCHAR", "VARCHAR"),
			Arrays.asList(status.getCode(), detailMessage, engineName, documentId));
	}

	private static final String getSqlQueryPartSelectColumns(final Set<DocumentStatusTrackerRecord.Column> columns) {
		return getSqlQueryPart(MAIN_TABLE_NAME, columns);
	}

	/**
	 * Selects with null as the column set, then restricts the result to one engine and document
	 * ID.
	 */
	private static final String getSqlQueryMatchingId() {
		return getSqlQueryPartSelectColumns(null) + " " + SQL_whereEngineAndId;
	}

	private static final void checkNonBlankEngineNameX(final String engineName) {
		StringUtil.checkNotBlankX(engineName, "search engine name");
	}

	private static final void checkNonBlankDocumentIdX(final String documentId) {
		StringUtil.checkNotBlankX(documentId, "document ID");
	}

	/**
	 * Rejects a query with no filters, so query-based select, update and delete never run with the
	 * engine condition alone; clearAll is the call that removes every row of an engine.
	 */
	private static final void checkHasQueryWithFiltersX(final DocumentTrackerQuery query) {
		Objects.requireNonNull(query, "query");
		if (!query.hasAnyFilters()) {
			throw new IllegalArgumentException("This operation requires a query that has at least one filter.");
		}
	}

	@VisibleForTesting
	public static final SelectQueryOperation getSelectQueryOperation(final String engineName, final DocumentTrackerQuery query, final Set<DocumentStatusTrackerRecord.Column> columns) {
		final QueryOperationBuilder queryOpBuilder = new QueryOperationBuilder();
		queryOpBuilder.append(getSqlQueryPartSelectColumns(columns));

		final WhereClauseBuilder whereBuilder = new WhereClauseBuilder(engineName);
		query.visitPostOrder(whereBuilder);
		whereBuilder.apply(queryOpBuilder);

		queryOpBuilder.append(getSqlFirstRowsClause(query.getMaximumResults()));

		return queryOpBuilder.toSelectQueryOperation();
	}

	@VisibleForTesting
	public static final UpdateQueryOperation getUpdateQueryOperation(final String engineName, final DocumentTrackerQuery query, final DocumentStatus status, final String detailMessage, final Runnable onCommit) {
		final QueryOperationBuilder queryOpBuilder = new QueryOperationBuilder();
		// The set arguments are appended before the where clause adds its own, matching the
		// placeholder order of SQL_update followed by the where text.
		final List<JdbcUtil.PreparedStatementArgument> updateArgs = JdbcUtil.getArgumentsFromTypesAndValues(Arrays.asList("INT", "CLOB"), Arrays.asList(status.getCode(), detailMessage));
		queryOpBuilder.append(SQL_update, updateArgs);

		final WhereClauseBuilder whereBuilder = new WhereClauseBuilder(engineName);
		query.visitPostOrder(whereBuilder);
		whereBuilder.apply(queryOpBuilder);

		return queryOpBuilder.toUpdateQueryOperation(onCommit);
	}

	@VisibleForTesting
	public static final UpdateQueryOperation getDeleteQueryOperation(final String engineName, final DocumentTrackerQuery query, final Runnable onCommit) {
		final QueryOperationBuilder queryOpBuilder = new QueryOperationBuilder();
		queryOpBuilder.append(SQL_delete);

		final WhereClauseBuilder whereBuilder = new WhereClauseBuilder(engineName);
		query.visitPostOrder(whereBuilder);
		whereBuilder.apply(queryOpBuilder);

		return queryOpBuilder.toUpdateQueryOperation(onCommit);
	}

	private  SqlDbDocumentTrackerRecordManager() {
		super();
	}

	@Override
	public final void init() throws CannotInitializeException {
		try {
			checkAndInstallIfNecessary();
		} catch (final Exception e) {
			throwExceptionFromInit(e);
		}
	}

	@Override
	public final long getCount(final String engineName, final DocumentStatus status) throws IOException {
		checkNonBlankEngineNameX(engineName);
		final JdbcUtil.SingleValueCollectorConsumer<Long> callback = new JdbcUtil.SingleValueCollectorConsumer<>("COUNT", NativeTypeConversion.STRING2LONG, 0L);
		try {
			if (status == null) {
				doQuery(SQL_getCount, Collections.singletonList(JdbcUtil.getArgumentFromTypeAndValue("VARCHAR", engineName)), callback, Meter.extSearchFeedStatusIndexLoad.getTimer());
			} else {
				doQuery(SQL_getCountMatchingStatus, JdbcUtil.getArguments(Arrays.asList((Serializable)engineName, Integer.valueOf(status.getCode()))), callback, Meter.extSearchFeedStatusIndexLoad.getTimer());
			}
		} catch (final TractionRuntimeException e) {
			throwExceptionForQuery(e);
		}
		return callback.getValue();
	}

	@Override
	public final Map<DocumentStatus, Long> getCounts(final String engineName) throws IOException {
		checkNonBlankEngineNameX(engineName);
		final DocumentStatusCountCallback callback = new DocumentStatusCountCallback();
		try { doQuery(SQL_getCounts, JdbcUtil.getArguments(Collections.singletonList(engineName)), callback, Meter.extSearchFeedStatusIndexLoad.getTimer()); } catch (final TractionRuntimeException e) { throwExceptionForQuery(e); }
		return callback.getCounts();
	}

	@Override
	public final DocumentStatusTrackerRecord getRecord(final String engineName, final String documentId) throws IOException {
		checkNonBlankEngineNameX(engineName);
		checkNonBlankDocumentIdX(documentId);
		final DocumentStatusTrackerRecordCreatorCallback callback = new DocumentStatusTrackerRecordCreatorCallback(false);
		try { doQuery(getSqlQueryMatchingId(), JdbcUtil.getArguments(Arrays.asList(engineName, documentId)), callback, Meter.extSearchFeedStatusIndexLoad.getTimer()); } catch (final TractionRuntimeException e) { throwExceptionForQuery(e); }
		return callback.getRecord();
	}

	@Override
	public final Iterable<DocumentStatusTrackerRecord> getRecords(final Set<DocumentStatusTrackerRecord.Column> columns, final String engineName, final DocumentTrackerQuery query) throws IOException {
		checkNonBlankEngineNameX(engineName);
		checkHasQueryWithFiltersX(query);
		final SelectQueryOperation op = getSelectQueryOperation(engineName, query, columns);
		final DocumentStatusTrackerRecordListCreatorCallback callback = new DocumentStatusTrackerRecordListCreatorCallback(false);
		try { op.run(callback, Meter.extSearchFeedStatusIndexLoad.getTimer()); } catch (final TractionRuntimeException e) { throwExceptionForQuery(e); }

		return callback.getRecords();
	}

	@Override
	public final Iterable<TrackedDocumentId> getTrackedIds(final String engineName, final DocumentTrackerQuery query) throws IOException {
		checkNonBlankEngineNameX(engineName);
		checkHasQueryWithFiltersX(query);
		final SelectQueryOperation op = getSelectQueryOperation(engineName, query, DocumentStatusTrackerRecord.Column.getColumnsForDocumentIds(true));
		final TrackedDocumentIdListCreatorCallback callback = new TrackedDocumentIdListCreatorCallback(false);
		try { op.run(callback, Meter.extSearchFeedStatusIndexLoad.getTimer()); } catch (final TractionRuntimeException e) { throwExceptionForQuery(e); }
		return callback.getDocumentIds();
	}

	@Override
	public final long importRecords(final String engineName, final Iterable<DocumentStatusTrackerRecord> records) throws IOException {
		checkNonBlankEngineNameX(engineName);
		Objects.requireNonNull(records, "records");
		final Iterator<DocumentStatusTrackerRecord> recordsIter = records.iterator();
		if (!recordsIter.hasNext()) {
			Debug.extsearch.println("No tracker records to import for ", engineName);
			return 0;
		}
		Debug.extsearch.println("Importing tracker records for ", engineName);
		final BatchDocumentStatusTrackerRecordAdder batchAdder = new BatchDocumentStatusTrackerRecordAdder(engineName, recordsIter);
		try { doBatchUpdate(SQL_add, batchAdder); } catch (final RuntimeException e) { throwExceptionForUpdate(e); }
		return batchAdder.getTotalAdded();
	}

	@Override
	public final void setStatus(final String engineName, final TrackedDocumentId trackedId, final DocumentStatus status, final String detailMessage, final Runnable onCommit) throws IOException {
		checkNonBlankEngineNameX(engineName);
		Objects.requireNonNull(trackedId, "document ID");
		if (status == null) {
			remove(engineName, trackedId.getId(), onCommit);
			return;
		}
		final CommonUpdateOrAddData commonData = new CommonUpdateOrAddData(engineName, status, detailMessage);
		try { singleTransaction(new SingleUpdateOrAddCallback(commonData, trackedId), Meter.extSearchFeedStatusIndexStore.getTimer()); } catch (final TractionRuntimeException e) { throwExceptionForUpdate(e); }
		runOnCommit(onCommit);
	}

	@Override
	public final void setStatuses(final String engineName, final Iterable<TrackedDocumentId> trackedIds, final DocumentStatus status, final String detailMessage, final Runnable onCommit) throws IOException {
		Objects.requireNonNull(trackedIds, "document IDs");
		if (status == null) {
			remove(engineName, Iterables.transform(trackedIds, TrackedDocumentId::getId), onCommit);
			return;
		}
		checkNonBlankEngineNameX(engineName);
		final Iterator<TrackedDocumentId> trackedIdsIter = trackedIds.iterator();
		if (!trackedIdsIter.hasNext()) {
			return;
		}
		final CommonUpdateOrAddData commonData = new CommonUpdateOrAddData(engineName, status, detailMessage);
		try { singleTransaction(new BatchUpdateOrAddByIdCallback(commonData, trackedIdsIter, onCommit, false), Meter.extSearchFeedStatusIndexStore.getTimer()); } catch (final TractionRuntimeException e) { throwExceptionForUpdate(e); }
	}

	@Override
	public final void setStatus(final String engineName, final DocumentTrackerQuery query, final DocumentStatus status, final String detailMessage, final Runnable onCommit) throws IOException {
		if (status == null) {
			remove(engineName, query, onCommit);
			return;
		}
		checkNonBlankEngineNameX(engineName);
		checkHasQueryWithFiltersX(query);
		getUpdateQueryOperation(engineName, query, status, detailMessage, onCommit).run(Meter.extSearchFeedStatusIndexStore.getTimer());
	}

	@Override
	public final void retry(final String engineName, final Iterable<TrackedDocumentId> trackedIds, final Runnable onCommit) throws IOException {
		checkNonBlankEngineNameX(engineName);
		Objects.requireNonNull(trackedIds, "document IDs");
		final Iterator<TrackedDocumentId> trackedIdsIter = trackedIds.iterator();
		if (!trackedIdsIter.hasNext()) {
			return;
		}
		final CommonUpdateOrAddData commonData = new CommonUpdateOrAddData(engineName, DocumentStatus.NEEDS_INDEX, null);
		try { singleTransaction(new BatchUpdateOrAddByIdCallback(commonData, trackedIdsIter, onCommit, true), Meter.extSearchFeedStatusIndexStore.getTimer()); } catch (final TractionRuntimeException e) { throwExceptionForUpdate(e); }
	}

	@Override
	public final void remove(final String engineName, final Iterable<String> documentIds, final Runnable onCommit) throws IOException {
		checkNonBlankEngineNameX(engineName);
		Objects.requireNonNull(documentIds, "document IDs");
		final Iterator<String> documentIdsIter = documentIds.iterator();
		if (!documentIdsIter.hasNext()) {
			return;
		}
		try { doBatchUpdate(SQL_removeMatchingId, new RemoveRowsBatchIteration(engineName, documentIdsIter), Meter.extSearchFeedStatusIndexStore.getTimer()); } catch (final RuntimeException e) { throwExceptionForUpdate(e); }
		runOnCommit(onCommit);
	}

	@Override
	public final void remove(final String engineName, final DocumentTrackerQuery query, final Runnable onCommit) throws IOException {
		checkNonBlankEngineNameX(engineName);
		checkHasQueryWithFiltersX(query);
		getDeleteQueryOperation(engineName, query, onCommit).run(Meter.extSearchFeedStatusIndexStore.getTimer());
	}

	@Override
	public final void clearAll(final String engineName, final Runnable onCommit) throws IOException {
		checkNonBlankEngineNameX(engineName);
		try { doUpdate(SQL_clearAll, JdbcUtil.getArguments(Collections.singletonList(engineName)), Meter.extSearchFeedStatusIndexStore.getTimer()); } catch (final TractionRuntimeException e) { throwExceptionForUpdate(e); }
		runOnCommit(onCommit);
	}

	@Override
	protected final InstallAction getInstallAction(final int currentlyInstalledVersion) {
		final InstallAction action;
		switch (currentlyInstalledVersion) {
			case 0: action = InstallAction.FRESH; break;
			case 1: case 2: case 3: action = InstallAction.UPGRADE_CLEAN; break;
			case 4: action = InstallAction.UPGRADE; break;
			default: action = InstallAction.NONE;
		}
		return action;
	}

	@Override
	protected final boolean mustDropExistingMainTable(final int currentlyInstalledVersion) {
		final boolean dropRequired;
		switch (currentlyInstalledVersion) {
			case 0: case 4: case 5: dropRequired = false; break;
			default: dropRequired = true;
		}
		return dropRequired;
	}

	@Override
	protected final String getCreateMainTableSql() {
		return SQL_createMainTable;
	}

	@Override
	protected final String getMainTableName() {
		return MAIN_TABLE_NAME;
	}

	@Override
	protected final int getLatestVersion() {
		return VERSION;
	}

	@Override
	protected final void onMainTableCreated(final Connection conn, final int previouslyInstalledVersion) throws SQLException {
		if (previouslyInstalledVersion == 4) {
			upgradeIndicesInPlaceFromVersion4(conn);
		} else {
			createCurrentIndices(conn);
		}
	}

	/**
	 * Runs each create statement in list order on the given connection.
	 */
	private final void createCurrentIndices(final Connection conn) throws SQLException {
		for (final String sqlCreateIndex : getSqlCreateIndices()) {
			JdbcUtil.doUpdate(conn, sqlCreateIndex);
		}
	}

	private final void upgradeIndicesInPlaceFromVersion4(final Connection conn) throws SQLException {
		for (final String sqlDropIndex : getSqlDropObsoleteIndicesThroughVersion4()) {
			JdbcUtil.doUpdate(conn, sqlDropIndex);
		}
		JdbcUtil.doUpdate(conn, getSqlCreateIndex(COLUMN_NAME_ENGINE, COLUMN_NAME_PROJID, COLUMN_NAME_STATUS));
	}

}
