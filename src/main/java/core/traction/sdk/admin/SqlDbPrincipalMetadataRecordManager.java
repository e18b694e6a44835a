/*
 * Stores principal metadata records in one SQL table keyed by principal type, ID and data type,
 * and builds the select, insert, update and delete operations for it. Reads run a select directly
 * and keep only the last row returned. Every write wraps a callback object in
 * singleLockedTransaction, which holds a static master lock and, for writes on one principal, a
 * striped lock keyed on the lower-cased type and ID. An update or save first selects the existing
 * row inside the same transaction and then chooses insert or update. The install hooks tell the
 * base class whether to create the table fresh or upgrade a version 1 or 2 table to version 3 in
 * place.
 */
package core.traction.sdk.admin;

import com.google.common.annotations.Beta;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Striped;
import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.admin.PrincipalMetadataCollectionType;
import com.bralatix.sdk.admin.StandardPrincipalMetadataCollectionType;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.db.UpdateStatementResult;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.sdk.db.AbstractSqlDbRecordManager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * The SQL DB principal metadata data store. Writes are serialized through a
 * master lock and a per-principal lock.
 */
@Beta
public final class SqlDbPrincipalMetadataRecordManager extends
		AbstractSqlDbRecordManager implements PrincipalMetadataRecordManager {

	/**
	 * Row consumer for selects that should match one row. Each accepted row replaces the previous
	 * one, so the last row wins, and the record stays null when no row arrives. With equality on
	 * all three primary-key columns, at most one row can match.
	 */
	private final static class SingleRecordCollector implements
			Consumer<Map<String, String>> {

		private PrincipalMetadataCollectionRecord record;

		@Override
		public final void accept(Map<String, String> rowColumns) {
			this.record = PrincipalMetadataCollectionRecord
					.fromRowData(rowColumns);
		}

		public final PrincipalMetadataCollectionRecord getRecord() {
			return record;
		}
	}

	private final static class WhereClauseBuilder extends
			AbstractWhereClauseBuilder {

		/**
		 * Each method pushes one condition with a VARCHAR argument. Callers push the parts first
		 * and call onAnd after them, so parts come before the call that follows them.
		 */
		public final void onPrincipalType(String principalTypeName) {
			push(new WhereEqualsPart(PrincipalMetadataCollectionRecord.Column.PRINCIPAL_TYPE
					.getColumnName(), JdbcUtil.getArgumentFromTypeAndValue(
					"VARCHAR", principalTypeName)));
		}

		public final void onId(String id) {
			push(new WhereEqualsPart(PrincipalMetadataCollectionRecord.Column.ID
					.getColumnName(), JdbcUtil
					.getArgumentFromTypeAndValue("VARCHAR", id)));
		}

		/**
		 * A set of two types becomes an IN part with two VARCHAR arguments, and a set of one
		 * becomes an equality part. An empty set reaches iterator().next() and throws
		 * NoSuchElementException.
		 */
		public final void onAnyDataType(
				Set<PrincipalMetadataCollectionType> dataTypes) {
			if (dataTypes.size() > 1) {

				push(new WhereInPart(
						PrincipalMetadataCollectionRecord.Column.DATA_TYPE
								.getColumnName(),
						dataTypes
								.stream()
								.map(dataType -> JdbcUtil
										.getArgumentFromTypeAndValue(
												"VARCHAR",
												dataType.getName()))
								.collect(Collectors.toList())));

			} else {

				push(new WhereEqualsPart(
						PrincipalMetadataCollectionRecord.Column.DATA_TYPE
								.getColumnName(),
						JdbcUtil.getArgumentFromTypeAndValue(
								"VARCHAR",
								dataTypes.iterator().next().getName())));

			}
		}

	}

	/**
	 * Transaction callback shared by updateRecord and saveRecord. The select and the following
	 * insert or update run on the same connection, inside the locks taken by
	 * singleLockedTransaction, so no other write from this class's locked paths falls between the
	 * read and the write.
	 */
	private static final class UpdateOrStoreRecord implements
			JdbcUtil.TransactionCallback {

		private final PrincipalMetadataCollectionRecord record;
		private PrincipalMetadataCollectionRecord updatedRecord;
		/**
		 * True for updateRecord, where new properties are merged into the stored ones. False for
		 * saveRecord, where the record is written exactly as given.
		 */
		private final boolean mergePropertiesOnUpdate;

		private UpdateOrStoreRecord(
				PrincipalMetadataCollectionRecord record,
				boolean mergePropertiesOnUpdate) {
			this.record = record;
			this.mergePropertiesOnUpdate = mergePropertiesOnUpdate;
		}

		@Override
		public final boolean notify(Connection conn) throws SQLException {

			// The callback returns true on every path that does not throw.
			updateOrSave(conn);

			return true;
		}

		private final void updateOrSave(Connection conn) throws SQLException {

			PrincipalMetadataCollectionRecord existingRecord = getExistingRecord(conn);

			// When no row exists, merge mode stores the record from withDataForSaveInsteadOfUpdate
			// and keeps it as the result. In save mode the record goes in unchanged and
			// updatedRecord stays null.
			if (existingRecord == null) {
				save(conn,
						(mergePropertiesOnUpdate) ? (this.updatedRecord = this.record
								.withDataForSaveInsteadOfUpdate()) : this.record);

			} else {
				// When a row exists, merge mode combines the stored record with the new data
				// through mergeDataForUpdate. Only DATA and LAST_UPDATE are rewritten, as set by
				// getUpdateQueryOperation.
				update(conn,
						(mergePropertiesOnUpdate) ? (this.updatedRecord = existingRecord
								.mergeDataForUpdate(this.record.getData()))
								: this.record);
			}
		}

		private final PrincipalMetadataCollectionRecord getExistingRecord(
				Connection conn) throws SQLException {

			// A null column set is passed through to getSqlSelectPart, and the data type is always
			// set, so the where clause covers type, ID and data type.
			final SelectQueryOperation findRecord = getSelectQueryOperation(
					record.getPrincipalTypeName(), record.getId(),
					record.getDataType(), null);

			final SingleRecordCollector collector = new SingleRecordCollector();

			try {

				findRecord.run(conn, collector, Timer.NO_OP);

			} catch (IOException e) {

				// The query operations report failures as IOException. A wrapped SQLException is
				// rethrown as is, so the callback's SQLException signature holds, and any other
				// cause is wrapped in a new SQLException. save, update and DeleteRecords.notify
				// repeat this unwrapping.
				Throwable cause = e.getCause();

				if (cause instanceof SQLException) {
					throw (SQLException) cause;
				}

				throw new SQLException(e);
			}

			return collector.getRecord();
		}

		private final void save(Connection conn,
				PrincipalMetadataCollectionRecord recordToSave)
				throws SQLException {

			try {

				getInsertQueryOperation(recordToSave)
						.run(conn, Timer.NO_OP);

			} catch (IOException e) {

				Throwable cause = e.getCause();

				if (cause instanceof SQLException) {
					throw (SQLException) cause;
				}

				throw new SQLException(e);
			}
		}

		private final void update(Connection conn,
				PrincipalMetadataCollectionRecord recordToUpdate)
				throws SQLException {

			try {

				getUpdateQueryOperation(recordToUpdate)
						.run(conn, Timer.NO_OP);

			} catch (IOException e) {

				Throwable cause = e.getCause();

				if (cause instanceof SQLException) {
					throw (SQLException) cause;
				}

				throw new SQLException(e);
			}
		}

		/**
		 * Non-null only after a merge-mode run; it is null in save mode or when the transaction
		 * failed before the write.
		 */
		public final PrincipalMetadataCollectionRecord getUpdatedRecord() {
			return this.updatedRecord;
		}

	}

	/**
	 * Transaction callback for every delete path. Null type and ID with a null data-type set makes
	 * getDeleteQueryOperation choose the delete-all statement, and a null set alone leaves out the
	 * data-type condition.
	 */
	private static final class DeleteRecords implements
			JdbcUtil.TransactionCallback {

		private final String principalTypeName;

		private final String id;

		private final Set<PrincipalMetadataCollectionType> types;

		private boolean removed;

		private DeleteRecords(String principalTypeName, String id,
				Set<PrincipalMetadataCollectionType> types) {

			this.principalTypeName = principalTypeName;
			this.id = id;
			this.types = types;
		}

		@Override
		public final boolean notify(Connection conn) throws SQLException {

			UpdateStatementResult result;

			try {

				result = getDeleteQueryOperation(this.principalTypeName,
						this.id, this.types).run(conn, Timer.NO_OP);

			} catch (IOException e) {

				Throwable cause = e.getCause();

				if (cause instanceof SQLException) {
					throw (SQLException) cause;
				}

				throw new SQLException(e);
			}

			// A result status code above zero sets removed and returns true. Zero or below sets
			// removed to false and returns false.
			if (result.getResultStatusCode() > 0) {
				this.removed = true;

				return true;
			}

			this.removed = false;

			return false;
		}

		public final boolean removed() {
			return this.removed;
		}

	}

	/**
	 * Static, so it is shared by every instance in the class loader. Every write path takes it
	 * first, which also fixes the order in which the two locks are acquired.
	 */
	private static final Lock MASTER_WRITE_LOCK = new ReentrantLock();

	/**
	 * Guava's lazily created, weakly referenced stripes: four locks shared by all keys, so two
	 * different principals can hash to the same stripe and wait on each other.
	 */
	private static final Striped<Lock> PRINCIPAL_WRITE_LOCKS = Striped
			.lazyWeakLock(4);

	private final static int VERSION = 3;

	private final static String MAIN_TABLE_NAME = "TSI_EXT_PRINCIPALS";

	/**
	 * The column order here (type, object type, ID, timestamp, data, data type) must match the
	 * argument order in getInsertQueryOperation.
	 */
	private final static String SQL_createMainTable = "create table TSI_EXT_PRINCIPALS ("
			+ "PRINCIPAL_TYPE   varchar(20) not null, "
			+ "OBJECT_TYPE      char(1) not null, "
			+ "ID               varchar(256) not null, "
			+ "LAST_UPDATE      timestamp not null, "
			+ "DATA             clob not null, "
			+ "DATA_TYPE        varchar(20) not null, "
			+ "primary key (PRINCIPAL_TYPE, ID, DATA_TYPE))";
	
	/**
	 * Versions before 3 do not have a "Data Type" column nor the current
	 * primary key.
	 */
	private final static String SQL_alterMainTableAddColumnDataType() {
		// The '-' default gives existing rows a value, so the not-null constraint holds when the
		// column is added to a filled table.
		return getSqlAlterTable(MAIN_TABLE_NAME)
				+ " add column DATA_TYPE varchar(20) not null default '-'";
	}

	private final static String SQL_dropVersion2PrimaryKey() {
		return getSqlAlterTable(MAIN_TABLE_NAME) + " drop primary key";
	}

	private final static String SQL_createVersion3PrimaryKey() {
		return getSqlAlterTable(MAIN_TABLE_NAME)
				+ " add primary key (PRINCIPAL_TYPE, ID, DATA_TYPE)";
	}

	private final static String SQL_setDataTypeToDetailsVersion3() {
		// No where clause is appended to this statement, unlike getUpdateQueryOperation, which
		// adds one through getWhereClauseBuilder.
		return getSqlUpdate(MAIN_TABLE_NAME, ImmutableSet
				.of(PrincipalMetadataCollectionRecord.Column.DATA_TYPE));
	}

	private final static List<String> getSqlCreateIndices() {

		final ImmutableList.Builder<String> ret = ImmutableList.builder();

		// Builds three single-purpose indices: (PRINCIPAL_TYPE, ID), DATA_TYPE and LAST_UPDATE.
		// The indices are created only by upgradeToVersion3.
		ret.add(getSqlCreateDefaultIndex(MAIN_TABLE_NAME,
				ImmutableList.of(
						PrincipalMetadataCollectionRecord.Column.PRINCIPAL_TYPE
								.getColumnName(),
						PrincipalMetadataCollectionRecord.Column.ID
								.getColumnName())));

		ret.add(getSqlCreateDefaultIndex(MAIN_TABLE_NAME, ImmutableList.of(
				PrincipalMetadataCollectionRecord.Column.DATA_TYPE
						.getColumnName())));

		ret.add(getSqlCreateDefaultIndex(
				MAIN_TABLE_NAME,
				ImmutableList.of(PrincipalMetadataCollectionRecord.Column.LAST_UPDATE
						.getColumnName())));

		return ret.build();
	}

	/**
	 * Used for bulk deletes that are not tied to one principal, so only the master lock is held. A
	 * TractionRuntimeException from the transaction is turned into an IOException through
	 * errorToIOException.
	 */
	private final static void singleLockedTransaction(
			JdbcUtil.TransactionCallback callback, Timer timer)
			throws IOException {

		MASTER_WRITE_LOCK.lock();

		try {

			singleTransaction(callback, timer);

		} catch (TractionRuntimeException e) {

			throw errorToIOException(e);

		} finally {
			MASTER_WRITE_LOCK.unlock();
		}
	}

	private final static void singleLockedTransaction(
			JdbcUtil.TransactionCallback callback, String lockKey, Timer timer)
			throws IOException {

		MASTER_WRITE_LOCK.lock();

		try {

			// Acquired after the master lock and released before it, in reverse order, from nested
			// finally blocks, so both locks are freed even when the transaction throws.
			Lock lock = PRINCIPAL_WRITE_LOCKS.get(lockKey);

			lock.lock();

			try {

				singleTransaction(callback, timer);

			} catch (TractionRuntimeException e) {

				throw errorToIOException(e);

			} finally {
				lock.unlock();
			}

		} finally {
			MASTER_WRITE_LOCK.unlock();
		}
	}

	private final static String getLockKey(String principalTypeName, String id) {

		// Lower-casing makes keys case-insensitive: ("User", "Ab12") and ("USER", "ab12") both
		// give "user:ab12" and so map to the same stripe. A null type or ID throws
		// NullPointerException here.
		return new StringBuilder().append(principalTypeName.toLowerCase())
				.append(':').append(id.toLowerCase()).toString();
	}

	private final static String getLockKey(
			PrincipalMetadataCollectionRecord record) {

		return getLockKey(record.getPrincipalTypeName(), record.getId());
	}

	private final static IOException errorToIOException(
			TractionRuntimeException e) {

		// With no cause, the runtime exception itself is wrapped. An IOException cause is returned
		// unchanged, and any other cause is wrapped in a new IOException.
		Throwable cause = e.getCause();

		if (cause == null) {
			return new IOException(e);
		}

		if (cause instanceof IOException) {
			return (IOException) cause;
		}

		return new IOException(cause);
	}

	@VisibleForTesting
	public final static SelectQueryOperation getSelectQueryOperation(
			String principalTypeName,
			String id,
			PrincipalMetadataCollectionType dataType,
			Set<PrincipalMetadataCollectionRecord.Column> columns) {

		final QueryOperationBuilder queryOpBuilder = new QueryOperationBuilder();

		queryOpBuilder.append(getSqlSelectPart(columns));

		// A null dataType adds no data-type condition. Otherwise it becomes a one-element set and
		// therefore an equality condition.
		getWhereClauseBuilder(principalTypeName, id,
				dataType == null ? null : ImmutableSet.of(dataType))
				.apply(queryOpBuilder);

		return queryOpBuilder.toSelectQueryOperation();
	}

	final static WhereClauseBuilder getWhereClauseBuilder(
			String principalTypeName, String id,
			Set<PrincipalMetadataCollectionType> dataTypes) {

		final WhereClauseBuilder whereBuilder = new WhereClauseBuilder();

		boolean hadPrincipalClause = false;

		// The ID is pushed whenever the type is present, without its own null check, and onAnd
		// follows the two parts. If a data-type part follows a principal clause, a second onAnd is
		// added after it.
		if (principalTypeName != null) {

			whereBuilder.onPrincipalType(principalTypeName);
			whereBuilder.onId(id);

			whereBuilder.onAnd();

			hadPrincipalClause = true;
		}

		if (dataTypes != null) {

			whereBuilder.onAnyDataType(dataTypes);

			if (hadPrincipalClause) {
				whereBuilder.onAnd();
			}
		}

		return whereBuilder;

	}

	public final static String getSqlSelectPart(
			Set<PrincipalMetadataCollectionRecord.Column> columns) {

		return getSqlQueryPart(MAIN_TABLE_NAME, columns);
	}

	/**
	 * A new mutable EnumSet is returned on each call, so callers may change their copy. It names
	 * the two columns that getUpdateQueryOperation rewrites.
	 */
	public final static Set<PrincipalMetadataCollectionRecord.Column> getColumnsForData() {

		return EnumSet.of(
				PrincipalMetadataCollectionRecord.Column.DATA,
				PrincipalMetadataCollectionRecord.Column.LAST_UPDATE);
	}

	@VisibleForTesting
	public final static UpdateQueryOperation getUpdateQueryOperation(
			PrincipalMetadataCollectionRecord record
			) {

		final QueryOperationBuilder queryOpBuilder = new QueryOperationBuilder();

		final PrincipalMetadataCollectionRecord.Data data = record.getData();

		// ImmutableSet keeps insertion order, so DATA and LAST_UPDATE line up with the CLOB and
		// TIMESTAMP arguments below. The timestamp is passed as text formatted by JdbcUtil's date
		// format.
		final Set<PrincipalMetadataCollectionRecord.Column> columns = ImmutableSet
				.of(
						PrincipalMetadataCollectionRecord.Column.DATA,
						PrincipalMetadataCollectionRecord.Column.LAST_UPDATE);

		final List<JdbcUtil.PreparedStatementArgument> args = JdbcUtil
				.getArgumentsFromTypesAndValues(ImmutableList.of(
						"CLOB",
						"TIMESTAMP"), ImmutableList
						.of(data.getPropertiesJson(), JdbcUtil
								.getTimeStampDateFormat().format(
										data.getLastUpdate())));

		queryOpBuilder.append(getSqlUpdate(MAIN_TABLE_NAME, columns), args);

		getWhereClauseBuilder(record.getPrincipalTypeName(), record.getId(),
				ImmutableSet.of(record.getDataType())).apply(queryOpBuilder);

		return queryOpBuilder.toUpdateQueryOperation(null);
	}

	@VisibleForTesting
	public final static UpdateQueryOperation getDeleteQueryOperation(
			String principalTypeName, String id,
			Set<PrincipalMetadataCollectionType> dataTypes) {

		// Either a null type or a null ID, together with null data types, selects the delete-all
		// statement. A null type with non-null data types leaves only the data-type condition.
		if ((principalTypeName == null || id == null) && dataTypes == null) {
			return getDeleteAllQueryOperation();
		}

		final QueryOperationBuilder queryOpBuilder = new QueryOperationBuilder();

		queryOpBuilder.append(getSqlDelete(MAIN_TABLE_NAME));

		getWhereClauseBuilder(principalTypeName, id, dataTypes).apply(
				queryOpBuilder);

		return queryOpBuilder.toUpdateQueryOperation(null);
	}

	@VisibleForTesting
	public final static UpdateQueryOperation getDeleteAllQueryOperation() {

		final QueryOperationBuilder queryOpBuilder = new QueryOperationBuilder();

		queryOpBuilder.append(getSqlDelete(MAIN_TABLE_NAME));

		// Matches every row by excluding only keys that never exist.
		final WhereClauseBuilder whereBuilder = new WhereClauseBuilder();

		// Both equality parts are negated with onNot before onAnd is applied, matching the order
		// the pushed parts require.
		whereBuilder.onPrincipalType("no-such-ptype");
		whereBuilder.onNot();
		whereBuilder.onId("no-such-id");
		whereBuilder.onNot();
		whereBuilder.onAnd();

		whereBuilder.apply(queryOpBuilder);

		return queryOpBuilder.toUpdateQueryOperation(null);
	}

	@VisibleForTesting
	public final static UpdateQueryOperation getInsertQueryOperation(
			PrincipalMetadataCollectionRecord record) {

		final QueryOperationBuilder queryOpBuilder = new QueryOperationBuilder();

		final PrincipalMetadataCollectionRecord.Data data = record.getData();

		// The placeholder count comes from the number of Column constants, while the type and
		// value lists are fixed at six. Adding a column to the enum needs a matching type and
		// value here, in table order.
		queryOpBuilder.append(
				getSqlInsert(
						MAIN_TABLE_NAME,
						PrincipalMetadataCollectionRecord.Column.values().length),
				JdbcUtil
						.getArgumentsFromTypesAndValues(
								ImmutableList.of(
										"VARCHAR",
										"CHAR",
										"VARCHAR",
										"TIMESTAMP",
										"CLOB",
										"VARCHAR"),
								ImmutableList
										.of(record
												.getPrincipalTypeName(),
												String.valueOf(record
														.getObjectType()),
														record.getId(),
														JdbcUtil.getTimeStampDateFormat()
																.format(data.getLastUpdate()),
																data.getPropertiesJson(),
																record.getDataType().getName())));

		return queryOpBuilder.toUpdateQueryOperation(null);
	}

	/**
	 * The constructor is private, so this factory is the only way to get an instance outside the
	 * class.
	 */
	public final static SqlDbPrincipalMetadataRecordManager createInstance() {

		return new SqlDbPrincipalMetadataRecordManager();
	}

	private SqlDbPrincipalMetadataRecordManager() {
	}

	@Override
	public final void init() throws CannotInitializeException {

		try {
			// Any exception, checked or not, goes through throwExceptionFromInit so that callers
			// see the initialization failure.
			checkAndInstallIfNecessary();

		} catch (Exception e) {

			throwExceptionFromInit(e);
		}
	}

	@Override
	public final PrincipalMetadataCollectionRecord loadRecord(
			String principalTypeName, String id,
			PrincipalMetadataCollectionType dataType) throws IOException {

		return loadRecord(principalTypeName, id, dataType, null);
	}

	public final PrincipalMetadataCollectionRecord loadRecord(
			String principalTypeName,
			String id,
			PrincipalMetadataCollectionType dataType,
			Set<PrincipalMetadataCollectionRecord.Column> columns)
			throws IOException {

		// Type and ID must not be blank and dataType must not be null. With those three fixed, the
		// select hits at most one primary-key row, and the method returns null when none exists.
		StringUtil.checkNotBlankX(principalTypeName, "principal type name");
		StringUtil.checkNotBlankX(id, "principal ID");
		Objects.requireNonNull(dataType, "PrincipalMetadataCollectionType");

		final SingleRecordCollector collector = new SingleRecordCollector();

		getSelectQueryOperation(principalTypeName, id, dataType, columns).run(
				collector, Meter.identityMetadataRecordLoad.getTimer());

		return collector.getRecord();
	}

	@Override
	public final PrincipalMetadataCollectionRecord updateRecord(
			PrincipalMetadataCollectionRecord record) throws IOException {

		Objects.requireNonNull(record, "record");

		UpdateOrStoreRecord update = new UpdateOrStoreRecord(record,
				true);

		// The result is the merged or newly built record produced inside the transaction.
		singleLockedTransaction(update, getLockKey(record), Meter.identityMetadataRecordUpdate.getTimer());

		return update.getUpdatedRecord();
	}

	@Override
	public final void saveRecord(PrincipalMetadataCollectionRecord record)
			throws IOException {

		Objects.requireNonNull(record, "record");

		UpdateOrStoreRecord save = new UpdateOrStoreRecord(record,
				false);

		singleLockedTransaction(save, getLockKey(record), Meter.identityMetadataRecordSave.getTimer());
	}

	@Override
	public final boolean removeRecord(String principalTypeName, String id,
			PrincipalMetadataCollectionType dataType) throws IOException {
		
		StringUtil.checkNotBlankX(principalTypeName, "principal type name");
		StringUtil.checkNotBlankX(id, "id");
		Objects.requireNonNull(dataType, "PrincipalMetadataCollectionType");

		DeleteRecords delete = new DeleteRecords(principalTypeName, id, ImmutableSet.of(dataType)
				);

		// Only the row for the given data type is deleted. The return value is true when the
		// delete reported a positive status.
		singleLockedTransaction(delete, getLockKey(principalTypeName, id), Meter.identityMetadataRecordRemove.getTimer());

		return delete.removed();
	}

	@Override
	public final boolean removeRecords(String principalTypeName, String id) throws IOException {
		
		StringUtil.checkNotBlankX(principalTypeName, "principal type name");
		StringUtil.checkNotBlankX(id, "id");

		// A null data-type set deletes every row for this principal across all data types.
		DeleteRecords delete = new DeleteRecords(principalTypeName, id, null
				);

		singleLockedTransaction(delete, getLockKey(principalTypeName, id), Meter.identityMetadataRecordsRemoveById.getTimer());

		return delete.removed();
	}

	@Override
	public final void removeRecords(PrincipalMetadataCollectionType dataType) throws IOException {
		
		Objects.requireNonNull(dataType, "PrincipalMetadataCollectionType");
		
		DeleteRecords delete = new DeleteRecords(null, null, ImmutableSet.of(dataType)
				);

		// No single principal is involved, so only the master lock is taken.
		singleLockedTransaction(delete, Meter.identityMetadataRecordsRemoveByType.getTimer());
	}

	@Override
	public final void removeAllRecords() throws IOException {

		// All-null arguments route getDeleteQueryOperation to getDeleteAllQueryOperation.
		DeleteRecords delete = new DeleteRecords(null, null, null);

		singleLockedTransaction(delete, Timer.NO_OP);
	}

	@Override
	protected final InstallAction getInstallAction(int currentlyInstalledVersion) {
		// Version 0 means nothing is installed yet and gets a fresh install, and versions 1 and 2
		// are upgraded. Version 3 and any other value need no action.
		switch (currentlyInstalledVersion) {
		case 1:
		case 2:
			return InstallAction.UPGRADE;
		case 0:
			return InstallAction.FRESH;
		default:
			return InstallAction.NONE;
		}
	}

	@Override
	protected final boolean mustDropExistingMainTable(int currentlyInstalledVersion) {
		// Returning false keeps existing rows, which the in-place upgrade in upgradeToVersion3
		// relies on.
		return false;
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
	protected final void onMainTableCreated(Connection conn, int installedVersion) throws SQLException {

		// Only versions 1 and 2 run extra steps here. A fresh install relies on the create-table
		// SQL alone.
		switch (installedVersion) {
		case 1:
		case 2:
			upgradeToVersion3(conn);
			break;
		}

	}

	private final void upgradeToVersion3(Connection conn) throws SQLException {

		// The column must exist before the new primary key can include it. The old key is dropped
		// before the three-column key is added.
		JdbcUtil.doUpdate(conn, SQL_alterMainTableAddColumnDataType());
		
		JdbcUtil.doUpdate(conn, SQL_dropVersion2PrimaryKey());
		
		JdbcUtil.doUpdate(conn, SQL_createVersion3PrimaryKey());

		// Every row filled with the '-' default is then set to the DETAILS type name, after which
		// the indices are created.
		JdbcUtil.doUpdate(conn, SQL_setDataTypeToDetailsVersion3(), ImmutableSet.of(JdbcUtil.getArgumentFromTypeAndValue("VARCHAR", StandardPrincipalMetadataCollectionType.DETAILS.getName())));

		for (String sqlCreateIndex : getSqlCreateIndices()) {

			JdbcUtil.doUpdate(conn, sqlCreateIndex);
		}

	}

}
