/*
 * Stores per-search-engine document indexing status rows in one SQL table keyed by engine and
 * document ID, where each row also holds a status code, a message, a document type character and a
 * project ID. One shared instance serves reads (a single record, filtered lists, per-status
 * counts) and writes (import, upsert by ID, retry, update or delete by query, clear) through
 * inherited query, batch and transaction helpers. Query-based operations turn a
 * DocumentTrackerQuery into SQL by visiting it with a where-clause builder that always adds the
 * engine condition. Installation creates or upgrades the table, and upgrading from version 1 or 2
 * adds the type and project columns, rebuilds indices and back-fills existing rows in batches.
 */
package core.traction.sdk.search;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.db.AbstractSqlDbRecordManager;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.search.DocumentStatus;
import com.bralatix.sdk.search.DocumentTracker;
import com.bralatix.sdk.search.DocumentTrackerQuery;
import com.bralatix.sdk.search.TrackedDocumentId;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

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

import org.apache.commons.lang3.StringUtils;

/**
 * Implements the tracker record manager on top of the inherited SQL record manager base. It
 * supplies the table name, version, create SQL and install decisions, and routes each public
 * operation through the base class's query, update, batch and transaction helpers with a load or
 * store timer.
 */
public final class SqlDbDocumentTrackerRecordManager extends AbstractSqlDbRecordManager implements DocumentStatusTrackerRecordManager {
    /**
     * Receives one callback per query filter from DocumentTrackerQuery's post-order visit and
     * pushes matching where parts. It then adds the ENGINE condition just before apply; the engine
     * name given here is the only value not taken from the query.
     */
    private static final class WhereClauseBuilder extends AbstractSqlDbRecordManager.AbstractWhereClauseBuilder implements DocumentTrackerQuery.Visitor {
        private final String engineName;
        
        private WhereClauseBuilder(final String engineName) {
            this.engineName = engineName;
        }
        
        @Override
        public final void onDocumentStatuses(final Set<DocumentStatus> anyStatuses) {
            final WhereClausePart part;
            // One status becomes an equality test and several become an IN part. For example {A}
            // gives an equals part on STATUS with one INT code, while {A, B} gives an IN part with
            // two INT codes.
            if (anyStatuses.size() == 1) {
                final int oneStatusCode = anyStatuses.iterator().next().getCode();
                part = new WhereEqualsPart("STATUS", JdbcUtil.getArgumentFromTypeAndValue("INT", oneStatusCode));
            }
            else {
                part = new WhereInPart("STATUS", anyStatuses.stream().map(status -> JdbcUtil.getArgumentFromTypeAndValue("INT", status.getCode())).collect(Collectors.toList()));
            }
            push(part);
        }
        
        @Override
        public final void onDocumentTypes(final Set<DocumentTracker.SupportedDocumentType> anyOfTypes) {
            final WhereClausePart part;
            // Same equals-or-IN choice as for statuses, using each type's character bound as CHAR
            // against the TYPE column.
            if (anyOfTypes.size() == 1) {
                final Character typeChar = anyOfTypes.iterator().next().getChar();
                part = new WhereEqualsPart("TYPE", JdbcUtil.getArgumentFromTypeAndValue("CHAR", typeChar));
            }
            else {
                part = new WhereInPart("TYPE", anyOfTypes.stream().map(DocumentTracker.SupportedDocumentType::getChar).map(typeChar -> JdbcUtil.getArgumentFromTypeAndValue("CHAR", typeChar)).collect(Collectors.toList()));
            }
            push(part);
        }
        
        @Override
        public final void onProjects(final Set<Project> anyProjects) {
            final WhereClausePart part;
            // Projects are matched by numeric ID in PROJID, bound as INT; one project gives an
            // equality part and more give an IN part.
            if (anyProjects.size() == 1) {
                final int oneProjId = anyProjects.iterator().next().getId();
                part = new WhereEqualsPart("PROJID", JdbcUtil.getArgumentFromTypeAndValue("INT", oneProjId));
            }
            else {
                part = new WhereInPart("PROJID", anyProjects.stream().map(Project::getId).map(projectId -> JdbcUtil.getArgumentFromTypeAndValue("INT", projectId)).collect(Collectors.toList()));
            }
            push(part);
        }
        
        @Override
        public final void onDocumentIdPrefixes(final Set<String> prefixes) {
            // Each prefix becomes a LIKE test on DOCUMENTID, with its argument built by
            // getPrefixLikeArgumentValue, and the tests are joined by OR. Three prefixes push
            // three LIKE parts and then two OR entries, which fits the post-order layout where
            // operands come before their operator.
            int count = 0;
            for (final String prefix : prefixes) {
                count += 1;
                final WhereLikePart likePart = new WhereLikePart("DOCUMENTID", JdbcUtil.getArgumentFromTypeAndValue("VARCHAR", JdbcUtil.getPrefixLikeArgumentValue(prefix)));
                push(likePart);
            }
            // count now holds one less than the number of LIKE parts pushed. One prefix pushes no
            // OR, and an empty set pushes nothing at all because the loop then runs for count =
            // -1.
            count -= 1;
            for (int i = 0; i < count; i += 1) {
                push(OR);
            }
        }
        
        @Override
        protected final void onBeforeApply() {
            // Runs before the parts are applied. The ENGINE equality is always pushed, and if the
            // query had already pushed a filter, onAnd joins the two, so a status filter yields
            // the status test AND the engine test; with nothing pushed, the engine test stands
            // alone.
            final boolean wasEmpty = isEmpty();
            push(new WhereEqualsPart("ENGINE", JdbcUtil.getArgumentFromTypeAndValue("VARCHAR", engineName)));
            if (!wasEmpty) {
                onAnd();
            }
        }
    }
    
    /**
     * Collects the rows of the grouped count query, each holding STATUS and COUNT, into a map
     * keyed by status.
     */
    private static final class DocumentStatusCountCallback implements Consumer<Map<String, String>> {
        private final EnumMap<DocumentStatus, Long> counts = new EnumMap<>(DocumentStatus.class);
        
        private DocumentStatusCountCallback() {
            // Each status is preset to zero, so statuses with no rows still appear in the result
            // of getCounts.
            for (final DocumentStatus status : DocumentStatus.values()) {
                counts.put(status, 0L);
            }
        }
        
        @Override
        public void accept(final Map<String, String> rowColumnValues) {
            // Integer.MIN_VALUE and 0L are the conversion defaults for STATUS and COUNT. A row
            // whose code yields no status from fromCode is skipped rather than added.
            final DocumentStatus status = DocumentStatus.fromCode(NativeTypeConversion.stringToInt(rowColumnValues.get("STATUS"), Integer.MIN_VALUE));
            if (status != null) {
                counts.put(status, NativeTypeConversion.stringToLong(rowColumnValues.get("COUNT"), 0L));
            }
        }
        
        public final Map<DocumentStatus, Long> getCounts() {
            return counts;
        }
    }
    
    /**
     * Keeps only the first row of a lookup by engine and document ID. Those two columns form the
     * table's primary key, so a second row is only logged as a warning and dropped.
     */
    private static final class DocumentStatusTrackerRecordCreatorCallback implements Consumer<Map<String, String>> {
        private DocumentStatusTrackerRecord record = null;
        private final boolean migrate;
        
        private DocumentStatusTrackerRecordCreatorCallback(final boolean migrate) {
            this.migrate = migrate;
        }

        @Override
        public final void accept(final Map<String, String> columnsForRow) {
            if (record == null) {
                record = DocumentStatusTrackerRecord.createInstanceFromColumns(columnsForRow, migrate);
            }
            else {
                Debug.logWarning("Unexpected multiple result for document tracking status: " + columnsForRow.get(COLUMN_NAME_DOCUMENTID));
            }
        }
        
        public final DocumentStatusTrackerRecord getRecord() {
            return record;
        }
    }
    
    /**
     * Builds one record per result row, in result order, for getRecords.
     */
    private static final class DocumentStatusTrackerRecordListCreatorCallback implements Consumer<Map<String, String>> {
        private final boolean migrate;
        private final List<DocumentStatusTrackerRecord> records = new ArrayList<>();
        
        private DocumentStatusTrackerRecordListCreatorCallback(final boolean migrate) {
            this.migrate = migrate;
        }
        
        @Override
        public final void accept(final Map<String, String> columnsForRow) {
            records.add(DocumentStatusTrackerRecord.createInstanceFromColumns(columnsForRow, migrate));
        }
        
        public final List<DocumentStatusTrackerRecord> getRecords() {
            return records;
        }
    }
    
    /**
     * Builds only the tracked ID of each row. It is used with migrate true for the migration
     * batches, which select DOCUMENTID alone, and with false for getTrackedIds.
     */
    private static final class TrackedDocumentIdListCreatorCallback implements Consumer<Map<String, String>> {
        private final boolean migrate;
        private final List<TrackedDocumentId> ids = new ArrayList<>();
        
        private TrackedDocumentIdListCreatorCallback(final boolean migrate) {
            this.migrate = migrate;
        }
        
        @Override
        public final void accept(final Map<String, String> columnsForRow) {
            ids.add(DocumentStatusTrackerRecord.createDocumentIdFromColumns(columnsForRow, migrate));
        }
        
        public final List<TrackedDocumentId> getDocumentIds() {
            return ids;
        }
    }
    
    /**
     * Values shared by every ID in one upsert call: the engine, the status written on insert (and
     * on update unless a subclass overrides getStatusForUpdate), and the message written in both
     * cases.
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
            return engineName;
        }
        
        public final DocumentStatus getTargetStatusForAdd() {
            return targetStatusForAdd;
        }
        
        public final String getDetailMessage() {
            return detailMessage;
        }
    }
    
    /**
     * Holds three statements that are prepared once on the transaction's connection and reused for
     * every ID; all three are closed when the try-with-resources block ends. For each ID it looks
     * the row up and then either inserts or updates it.
     */
    private static class CommonUpdateOrAddOperations implements AutoCloseable {
        private final CommonUpdateOrAddData commonData;
        private final PreparedStatement find;
        private final PreparedStatement add;
        private final PreparedStatement updateSpecific;
        
        private CommonUpdateOrAddOperations(
                final CommonUpdateOrAddData commonData,
                final Connection conn) throws SQLException {
            
            this.commonData = commonData;
            
            // The find statement is prepared from the same SQL text that getExisting later passes
            // to doQuery alongside it.
            this.find           = conn.prepareStatement(getSqlQueryMatchingId());
            this.updateSpecific = conn.prepareStatement(SQL_updateSpecific);
            this.add            = conn.prepareStatement(SQL_add);
        }
        
        @Override
        public final void close() {
            JdbcUtil.closeStatement(find);
            JdbcUtil.closeStatement(updateSpecific);
            JdbcUtil.closeStatement(add);
        }
        
        /**
         * Upsert for one ID. If no row exists for (engine, ID), a row is inserted with the target
         * status; otherwise the existing row is updated.
         */
        public final <T> void onDocumentId(final TrackedDocumentId trackedId) throws SQLException {
            final DocumentStatusTrackerRecord existing = getExisting(trackedId.getId());
            if (existing == null) {
                doAdd(trackedId);
            }
            else {
                doUpdate(existing);
            }
        }
        
        private final DocumentStatusTrackerRecord getExisting(final String documentId) throws SQLException {
            final DocumentStatusTrackerRecordCreatorCallback callback = new DocumentStatusTrackerRecordCreatorCallback(false);
            // The arguments bind ENGINE and then DOCUMENTID, in the order of SQL_whereEngineAndId.
            // The callback returns null when no row matches.
            JdbcUtil.doQuery(find, getSqlQueryMatchingId(), JdbcUtil.getArguments(Arrays.asList(new String[]{commonData.getEngineName(), documentId})), callback);
            return callback.getRecord();
        }
        
        public final void doAdd(final TrackedDocumentId trackedId) throws SQLException {
            // Supplies six arguments in the table's column order, because SQL_add inserts without
            // a column list.
            JdbcUtil.getUpdateResultStatusCode(add, SQL_add, SqlDbDocumentTrackerRecordManager.getAddArguments(commonData.getEngineName(), trackedId, commonData.getTargetStatusForAdd(), commonData.getDetailMessage()));
        }
        
        public final void doUpdate(final DocumentStatusTrackerRecord existing) throws SQLException {
            // The argument order STATUS, MESSAGE, ENGINE, DOCUMENTID follows the placeholders of
            // SQL_updateSpecific. The status comes from the overridable getStatusForUpdate, and
            // the message always replaces the stored one, even when it is null.
            JdbcUtil.getUpdateResultStatusCode(updateSpecific, SQL_updateSpecific, SqlDbDocumentTrackerRecordManager.getUpdateSpecificArguments(commonData.getEngineName(), existing.getDocumentId().getId(), getStatusForUpdate(existing), commonData.getDetailMessage()));
        }
        
        /**
         * Base rule: an update writes the same status that an insert would.
         */
        protected DocumentStatus getStatusForUpdate(final DocumentStatusTrackerRecord existing) {
            return commonData.getTargetStatusForAdd();
        }
    }
    
    /**
     * Variant used by retry. New IDs still get the target status from the shared data, but an
     * existing row's status is computed from its current status by
     * DocumentStatus.getNewStatusForRetry.
     */
    private static final class CommonUpdateOrAddOperationsForRetry extends CommonUpdateOrAddOperations {
        private CommonUpdateOrAddOperationsForRetry(
                final CommonUpdateOrAddData commonData,
                final Connection conn) throws SQLException {
            
            super(commonData, conn);
        }
        
        @Override
        public DocumentStatus getStatusForUpdate(final DocumentStatusTrackerRecord existing) {
            return DocumentStatus.getNewStatusForRetry(existing.getStatus());
        }
    }
    
    /**
     * Transaction body for setStatus with one ID. It opens the operations, upserts the ID and
     * closes the statements before returning true; an SQLException propagates out of notify.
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
            try (final CommonUpdateOrAddOperations operations = new CommonUpdateOrAddOperations(commonData, conn)) {
                operations.onDocumentId(trackedId);
            }
            return true;
        }
    }
    
    /**
     * Transaction body for setStatuses and retry. It drives the shared ID iterator through one
     * operations object and a batch committer built with 500 and the caller's onCommit, and
     * reports each upserted ID to the committer. The iterator is consumed as it goes, so each ID
     * is processed once.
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
            // forRetry picks the variant whose updates derive the status from the existing row.
            // The resources close in reverse order: the committer first, then the statements.
            try (final CommonUpdateOrAddOperations operations = forRetry ? new CommonUpdateOrAddOperationsForRetry(commonData, conn) : new CommonUpdateOrAddOperations(commonData, conn);
                    final JdbcUtil.BatchCommitter committer = new JdbcUtil.BatchCommitter(conn, 500, onCommit)) {
                committer.run(getRunner(operations));
            }
            return true;
        }
        
        private final BiConsumer<Connection, JdbcUtil.BatchCommitter> getRunner(CommonUpdateOrAddOperations operations) {
            // BatchCommitter.run takes a BiConsumer, which cannot throw the checked SQLException,
            // so the work goes through run, which wraps it.
            return (conn, commiter) -> run(conn, commiter, operations);
        }
        
        private final void run(Connection conn, JdbcUtil.BatchCommitter committer, CommonUpdateOrAddOperations operations) {
            try {
                while (trackedIds.hasNext()) {
                    operations.onDocumentId(trackedIds.next());
                    committer.onOperation();
                }
            }
            catch (final SQLException exception) {
                // The checked exception is wrapped so it can leave the lambda. setStatuses and
                // retry catch TractionRuntimeException and pass it to throwExceptionForUpdate.
                throw new TractionRuntimeException(exception);
            }
        }
    }
    
    /**
     * Feeds import records one at a time to the inherited batch update of SQL_add. It binds each
     * record's engine, ID, status, message, type and project, and counts the records.
     */
    private static final class BatchDocumentStatusTrackerRecordAdder implements JdbcUtil.BatchUpdateIteration<PreparedStatement> {
        private final String engineName;
        private final Iterator<DocumentStatusTrackerRecord> records;
        private long totalAdded;
        /**
         * The first progress line is logged at 50000 records, then one after every further 50000.
         */
        private long nextCheckpoint = IMPORT_CHECKPOINT_INCREMENT;
        
        private BatchDocumentStatusTrackerRecordAdder(final String engineName,
                final Iterator<DocumentStatusTrackerRecord> records) {
            
            this.engineName = engineName;
            this.records = records;
        }
        
        public final long getTotalAdded() {
            return totalAdded;
        }
        
        @Override
        public final boolean hasNext() {
            return records.hasNext();
        }
        
        @Override
        public final boolean handleNext(final PreparedStatement statement) throws SQLException {
            insertRow(statement);
            return true;
        }
        
        private final void insertRow(final PreparedStatement statement) throws SQLException {
            final DocumentStatusTrackerRecord record = records.next();
            Debug.extsearch.println("Importing ", record);
            
            // The count is raised before binding, so the total counts records taken from the
            // iterator. For example, after 100000 records two progress lines have been logged, at
            // 50000 and 100000.
            totalAdded += 1;
            if (totalAdded == nextCheckpoint) {
                Debug.logImportantInfo(" - imported " + totalAdded + " records so far for " + engineName + "...");
                nextCheckpoint += IMPORT_CHECKPOINT_INCREMENT;
            }
            
            JdbcUtil.substituteParameters(statement, getAddArguments(engineName, record).iterator());
        }
    }
    
    /**
     * Binds (engine, document ID) pairs for SQL_removeMatchingId, one pair per batch entry, until
     * the ID iterator runs out.
     */
    private static final class RemoveRowsBatchIteration implements JdbcUtil.BatchUpdateIteration<PreparedStatement> {
        private final String engineName;
        private final Iterator<String> documentIds;
        
        private RemoveRowsBatchIteration(final String engineName, final Iterator<String> documentIds) {
            this.engineName  = engineName;
            this.documentIds = documentIds;
        }
        
        @Override
        public final boolean hasNext() {
            return documentIds.hasNext();
        }
        
        @Override
        public final boolean handleNext(final PreparedStatement statement) throws SQLException, NoSuchElementException {
            removeRow(statement);
            return true;
        }
        
        private final void removeRow(final PreparedStatement statement) throws SQLException, NoSuchElementException {
            final List<JdbcUtil.PreparedStatementArgument> args = JdbcUtil.getArguments(Arrays.asList(new String[]{engineName, documentIds.next()}));
            JdbcUtil.substituteParameters(statement, args.iterator());
        }
    }
    
    /**
     * Migration that fills TYPE and PROJID for rows still holding the '-' default. It repeatedly
     * selects up to 5000 distinct DOCUMENTIDs with TYPE '-', turns each into a tracked ID, and
     * batch-updates TYPE and PROJID for that ID until a selection comes back empty.
     */
    private static class SetNewColumnValuesCallback extends JdbcUtil.ConnectionCallback implements AutoCloseable {
        private PreparedStatement get;
        private PreparedStatement set;
        private final String getSql;
        private final List<JdbcUtil.PreparedStatementArgument> getSqlArgs;
        private long totalIdsModified;
        
        /**
         * Adapts one selected batch of IDs to the batch update of SQL_setNewColumnValues, binding
         * the type, project and ID of each ID and counting it.
         */
        private final class TrackedId2BatchUpdateIteration implements JdbcUtil.BatchUpdateIteration<PreparedStatement> {
            private final Iterator<TrackedDocumentId> nextTrackedDocumentIdBatch;
            
            private TrackedId2BatchUpdateIteration(final Iterator<TrackedDocumentId> nextTrackedDocumentIdBatch) {
                this.nextTrackedDocumentIdBatch = nextTrackedDocumentIdBatch;
            }
            
            @Override
            public final boolean hasNext() {
                return nextTrackedDocumentIdBatch.hasNext();
            }
            
            @Override
            public final boolean handleNext(final PreparedStatement statement) throws SQLException, NoSuchElementException {
                final TrackedDocumentId trackedId = nextTrackedDocumentIdBatch.next();
                JdbcUtil.substituteParameters(statement, getSetNewColumnValuesArguments(trackedId).iterator());
                countModification();
                return true;
            }
        }
        
        private long nextTotalRecordsModifiedCheckpoint = IMPORT_CHECKPOINT_INCREMENT;
        
        private SetNewColumnValuesCallback() {
            this.getSql = getSqlForRecordsWithUnsetNewColumns();
            // '-' is the default that the TYPE column receives when it is added during an upgrade,
            // so it marks rows that are not yet migrated.
            getSqlArgs = ImmutableList.of(JdbcUtil.getArgumentFromTypeAndValue("CHAR", '-'));
        }
        
        @Override
        protected final void doWithConnection(final Connection conn) throws SQLException {
            // The statements are prepared only once per object; a second call on the same object
            // throws IllegalStateException.
            if (this.get != null) {
                throw new IllegalStateException();
            }
            
            get = conn.prepareStatement(getSql);
            set = conn.prepareStatement(SQL_setNewColumnValues);
            JdbcUtil.BatchUpdateIteration<PreparedStatement> nextBatch = getNextBatchUpdateIteration();
            // The loop ends only when a selection returns no IDs, which depends on each update
            // moving TYPE away from '-' for the selected IDs. The update matches on DOCUMENTID
            // alone, so rows of every engine that share an ID get the same values.
            while (nextBatch != null) {
                JdbcUtil.getUpdateResultStatusCodes(nextBatch, set, SQL_setNewColumnValues);
                nextBatch = getNextBatchUpdateIteration();
            }
        }
        
        /**
         * Returns null to signal that no unmigrated IDs remain.
         */
        private final JdbcUtil.BatchUpdateIteration<PreparedStatement> getNextBatchUpdateIteration() throws SQLException {
            final Iterator<TrackedDocumentId> nextTrackedDocumentIdBatch = getTrackedDocumentIdBatchForMigration();
            if (!nextTrackedDocumentIdBatch.hasNext()) {
                return null;
            }
            
            return new TrackedId2BatchUpdateIteration(nextTrackedDocumentIdBatch);
        }
        
        private final Iterator<TrackedDocumentId> getTrackedDocumentIdBatchForMigration() throws SQLException {
            final TrackedDocumentIdListCreatorCallback callback = new TrackedDocumentIdListCreatorCallback(true);
            // The selection is timed with the same load timer the read operations use. The
            // callback builds IDs with migrate set to true.
            final Timer timer = Meter.extSearchFeedStatusIndexLoad.getTimer();
            
            timer.start();
            try {
                JdbcUtil.doQuery(get, getSql, getSqlArgs, callback);
            }
            finally {
                timer.stop();
            }
            
            return callback.getDocumentIds().iterator();
        }
        
        @Override
        public final void close() {
            JdbcUtil.closeStatement(get);
            JdbcUtil.closeStatement(set);
        }
        
        /**
         * Adds one for each ID bound for update, and logs progress at 50000, 100000 and so on.
         */
        private final void countModification() {
            totalIdsModified += 1;
            if (totalIdsModified == nextTotalRecordsModifiedCheckpoint) {
                Debug.logImportantInfo(" - updated records for " + totalIdsModified + " IDs so far...");
                nextTotalRecordsModifiedCheckpoint += IMPORT_CHECKPOINT_INCREMENT;
            }
        }
        
        public final long getTotalIdsModified() {
            return totalIdsModified;
        }
    }
    
    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance as the only
     * way to obtain an instance.
     */
    private static final SqlDbDocumentTrackerRecordManager instance = new SqlDbDocumentTrackerRecordManager();
    
    public static final SqlDbDocumentTrackerRecordManager getInstance() {
        return instance;
    }
    
    // Version 3 added the PROJID and TYPE columns; tables of versions 1 and 2 are upgraded in place.
    private static final int VERSION = 3;
    private static final String MAIN_TABLE_NAME = "TSI_DOC_STATUS";
    
    // Column names
    private static final String COLUMN_NAME_ENGINE = "ENGINE";
    private static final String COLUMN_NAME_DOCUMENTID = "DOCUMENTID";
    private static final String COLUMN_NAME_PROJID = "PROJID";
    private static final String COLUMN_NAME_TYPE = "TYPE";
    private static final String COLUMN_NAME_STATUS = "STATUS";
    
    /**
     * The column order here is the order that SQL_add's six unnamed placeholders and
     * getAddArguments rely on: ENGINE, DOCUMENTID, STATUS, MESSAGE, TYPE, PROJID. The primary key
     * on (ENGINE, DOCUMENTID) allows one row per document per engine.
     */
    private static final String SQL_createMainTable = "create table "
            + MAIN_TABLE_NAME
            + " ( " + COLUMN_NAME_ENGINE +     "          varchar(20)   not null, "
            +         COLUMN_NAME_DOCUMENTID + "      varchar(1024) not null, "
            +         COLUMN_NAME_STATUS +     "          int           not null, "
            +         "MESSAGE" +              "         clob, "
            +         COLUMN_NAME_TYPE +       "            char(1)       not null, "
            +         COLUMN_NAME_PROJID +     "          int           not null, "
            + "primary key (" + COLUMN_NAME_ENGINE + ", " + COLUMN_NAME_DOCUMENTID + ") )";
    
    /**
     * Adding TYPE as not null needs a default for existing rows. '-' is also the marker the
     * migration query searches for.
     */
    private static final String SQL_alterMainTableAddColumnDocumentType =
            "alter table " + MAIN_TABLE_NAME
            + " add column " + COLUMN_NAME_TYPE + " char(1) NOT NULL default '-'"
    ;
    /**
     * Existing rows get project ID -1 until the migration writes the real value.
     */
    private static final String SQL_alterMainTableAddColumnProject =
            "alter table " + MAIN_TABLE_NAME
            + " add column " + COLUMN_NAME_PROJID + " INT not null default -1"
    ;
    
    /**
     * Every index starts with ENGINE, because each query built here filters on it. The list holds
     * fourteen statements; the last uses the three-argument form with an explicit name and covers
     * all five key columns.
     */
    private static final List<String> getSqlCreateIndices() {
        final ImmutableList.Builder<String> ret = ImmutableList.builder();
        
        ret.add(getSqlCreateIndex(COLUMN_NAME_ENGINE));
        ret.add(getSqlCreateIndex(COLUMN_NAME_ENGINE, COLUMN_NAME_STATUS));
        
        ret.add(getSqlCreateIndex(COLUMN_NAME_ENGINE, COLUMN_NAME_TYPE));
        ret.add(getSqlCreateIndex(COLUMN_NAME_ENGINE, COLUMN_NAME_PROJID));

        ret.add(getSqlCreateIndex(COLUMN_NAME_ENGINE, COLUMN_NAME_DOCUMENTID, COLUMN_NAME_STATUS));
        ret.add(getSqlCreateIndex(COLUMN_NAME_ENGINE, COLUMN_NAME_DOCUMENTID, COLUMN_NAME_TYPE));
        ret.add(getSqlCreateIndex(COLUMN_NAME_ENGINE, COLUMN_NAME_DOCUMENTID, COLUMN_NAME_PROJID));
        
        ret.add(getSqlCreateIndex(COLUMN_NAME_ENGINE, COLUMN_NAME_STATUS, COLUMN_NAME_TYPE));
        ret.add(getSqlCreateIndex(COLUMN_NAME_ENGINE, COLUMN_NAME_STATUS, COLUMN_NAME_PROJID));
        ret.add(getSqlCreateIndex(COLUMN_NAME_ENGINE, COLUMN_NAME_TYPE, COLUMN_NAME_PROJID));
        
        ret.add(getSqlCreateIndex(COLUMN_NAME_ENGINE, COLUMN_NAME_DOCUMENTID, COLUMN_NAME_STATUS, COLUMN_NAME_TYPE));
        ret.add(getSqlCreateIndex(COLUMN_NAME_ENGINE, COLUMN_NAME_DOCUMENTID, COLUMN_NAME_STATUS, COLUMN_NAME_PROJID));
        ret.add(getSqlCreateIndex(COLUMN_NAME_ENGINE, COLUMN_NAME_STATUS, COLUMN_NAME_TYPE, COLUMN_NAME_PROJID));
        
        ret.add(getSqlCreateIndex("IDX_TSI_DOC_STATUS_ALL", MAIN_TABLE_NAME, ImmutableList.of(COLUMN_NAME_ENGINE, COLUMN_NAME_DOCUMENTID, COLUMN_NAME_STATUS, COLUMN_NAME_TYPE, COLUMN_NAME_PROJID)));
        
        return ret.build();
    }
    
    /**
     * Collects the columns in the given order and uses the base class's default index naming for
     * the main table.
     */
    private static final String getSqlCreateIndex(final String firstColumnName, final String... otherColumnNames) {
        final ImmutableList.Builder<String> columnNames = ImmutableList.builder();
        columnNames.add(firstColumnName);
        for (final String otherColumnName : otherColumnNames) {
            columnNames.add(otherColumnName);
        }
        
        return getSqlCreateDefaultIndex(MAIN_TABLE_NAME, columnNames.build());
    }
    
    /**
     * Drops the two indices of versions 1 and 2 before the new set is created during an upgrade.
     */
    private static final List<String> getSqlDropOldIndices() {
        return ImmutableList.of(getSqlDropIndex("IDX_TSI_DOC_ENGINE"), getSqlDropIndex("IDX_TSI_DOC_STATUS"));
    }

    private static final MessageFormat SQL_select = new MessageFormat("select {0} from " + MAIN_TABLE_NAME);
    /**
     * The count is aliased COUNT, which is the column name read by getCount's collector and by
     * DocumentStatusCountCallback.
     */
    private static final String SQL_selectCount = "select count(*) COUNT from " + MAIN_TABLE_NAME;
    private static final String SQL_add =    "insert into "
            + MAIN_TABLE_NAME + " values (?, ?, ?, ?, ?, ?)";
    private static final String SQL_update = "update "
            + MAIN_TABLE_NAME + " set " + COLUMN_NAME_STATUS + " = ?, " + "MESSAGE" + " = ? ";
    private static final String SQL_delete = "delete from " + MAIN_TABLE_NAME;
    private static final String SQL_whereEngine = "where " + COLUMN_NAME_ENGINE + " = ?";
    private static final String SQL_whereEngineAndDocumentId = SQL_whereEngine + " and " + COLUMN_NAME_DOCUMENTID + " = ?";
    private static final String SQL_whereEngineAndStatus = SQL_whereEngine + " and " + COLUMN_NAME_STATUS + " = ?";

    private static final String SQL_whereEngineAndId = "where " + COLUMN_NAME_ENGINE + " = ?"
            + " and " + COLUMN_NAME_DOCUMENTID + " = ?";
    /**
     * Placeholders in order: STATUS, MESSAGE, ENGINE, DOCUMENTID.
     */
    private static final String SQL_updateSpecific = SQL_update + " " + SQL_whereEngineAndId;
    private static final String SQL_clearAll = SQL_delete + " " + SQL_whereEngine;
    private static final String SQL_getCount = SQL_selectCount + " where " + COLUMN_NAME_ENGINE + " = ?";
    /**
     * Yields one STATUS, COUNT row for each status present for the engine.
     */
    private static final String SQL_getCounts = "select " + COLUMN_NAME_STATUS + ", count(*) COUNT from "
            + MAIN_TABLE_NAME + " " + SQL_whereEngine
            + "group by " + COLUMN_NAME_STATUS
    ;
    private static final String SQL_getCountMatchingStatus = SQL_selectCount + " " + SQL_whereEngineAndStatus;
    private static final String SQL_removeMatchingId = SQL_delete + " " + SQL_whereEngineAndId;
    private static final String SQL_whereType = "where " + COLUMN_NAME_TYPE + " = ?";
    
    /**
     * Matches on DOCUMENTID only, without ENGINE, and binds TYPE, PROJID and DOCUMENTID in that
     * order.
     */
    private static final String SQL_setNewColumnValues =
        "update " + MAIN_TABLE_NAME + " "
        + "set " + COLUMN_NAME_TYPE + " = ?, " + COLUMN_NAME_PROJID + " = ? "
        + "where " + COLUMN_NAME_DOCUMENTID + " = ?"
    ;
    /**
     * Spacing between progress log lines for the import and migration counts.
     */
    private static final long IMPORT_CHECKPOINT_INCREMENT = 50000;
    private static final long SET_NEW_COLUMN_VALUES_INCREMENT = 50000;
    
    /**
     * Convenience form that takes the ID, status and message from an existing record.
     */
    @VisibleForTesting public static final Iterable<? extends JdbcUtil.PreparedStatementArgument> getAddArguments(final String engineName, final DocumentStatusTrackerRecord record) {
        return SqlDbDocumentTrackerRecordManager.getAddArguments(engineName, record.getDocumentId(), record.getStatus(), record.getMessage());
    }
    
    /**
     * Types and values are paired by position. For example, engine E, ID d and status code 2 yield
     * VARCHAR E, VARCHAR d, INT 2, CLOB message, CHAR type character and INT project ID.
     */
    @VisibleForTesting public static final Iterable<? extends JdbcUtil.PreparedStatementArgument> getAddArguments(final String engineName, final TrackedDocumentId trackedId, final DocumentStatus status, final String detailMessage) {
        return JdbcUtil.getArgumentsFromTypesAndValues(
                Arrays.asList(new String[]{"VARCHAR", "VARCHAR", "INT", "CLOB", "CHAR", "INT"}),
                Arrays.asList(new Serializable[]{engineName, trackedId.getId(), status.getCode(), detailMessage, trackedId.getType().getChar(), trackedId.getProjectId()}));
    }
    
    @VisibleForTesting public static final Iterable<? extends JdbcUtil.PreparedStatementArgument> getUpdateSpecificArguments(final String engineName, final DocumentStatusTrackerRecord record) {
        return getUpdateSpecificArguments(engineName, record.getDocumentId().getId(), record.getStatus(), record.getMessage());
    }
    
    /**
     * Bound in the order of SQL_updateSpecific: the INT status code and CLOB message for SET, then
     * VARCHAR engine and ID for the where clause.
     */
    public static final Iterable<? extends JdbcUtil.PreparedStatementArgument> getUpdateSpecificArguments(final String engineName, final String documentId, final DocumentStatus status, final String detailMessage) {
        return JdbcUtil.getArgumentsFromTypesAndValues(
                    Arrays.asList(new String[]{"INT", "CLOB", "VARCHAR", "VARCHAR"}),
                    Arrays.asList(new Serializable[]{status.getCode(), detailMessage, engineName, documentId}));
    }
    
    /**
     * Order CHAR type, INT project, VARCHAR ID, matching the placeholders of
     * SQL_setNewColumnValues.
     */
    private static final Iterable<? extends JdbcUtil.PreparedStatementArgument> getSetNewColumnValuesArguments(final TrackedDocumentId trackedId) {
        return JdbcUtil.getArgumentsFromTypesAndValues(
                Arrays.asList(new String[]{"CHAR", "INT", "VARCHAR"}),
                Arrays.asList(new Serializable[]{trackedId.getType().getChar(), trackedId.getProjectId(), trackedId.getId()}));
    }
    
    /**
     * The order INT new status, CLOB message, VARCHAR engine, INT old status lines up with
     * SQL_update followed by SQL_whereEngineAndStatus.
     */
    @VisibleForTesting public static final Iterable<? extends JdbcUtil.PreparedStatementArgument> getArguments(final String engineName, final DocumentStatus fromStatus, final DocumentStatus toStatus, final String detailMessage) {
        return JdbcUtil.getArgumentsFromTypesAndValues(
                Arrays.asList(new String[]{"INT", "CLOB", "VARCHAR", "INT"}),
                Arrays.asList(new Serializable[]{toStatus.getCode(), detailMessage, engineName, fromStatus.getCode()}));
    }
    
    private static final String getSqlQueryPartSelectColumns(final Set<DocumentStatusTrackerRecord.Column> columns) {
        return getSqlQueryPart(MAIN_TABLE_NAME, columns);
    }

    /**
     * Selects distinct DOCUMENTIDs whose TYPE equals the bound value, capped at 5000 rows per call
     * by the first-rows clause, so the migration works in batches of at most 5000 IDs.
     */
    private static final String getSqlForRecordsWithUnsetNewColumns() {
        return "select distinct " + COLUMN_NAME_DOCUMENTID + " from " + MAIN_TABLE_NAME
                + " " + SQL_whereType
                + getSqlFirstRowsClause(5000);
    }

    private static final String getSqlQueryMatchingId() {
        // Select for one row by engine and document ID, shared by getRecord and the upsert lookup;
        // null is passed as the column set.
        return getSqlQueryPartSelectColumns(null) + " "
                + SQL_whereEngineAndId;
    }
    
    /**
     * Null text throws NullPointerException with objName as its message; empty or whitespace-only
     * text throws IllegalArgumentException.
     */
    private static final void checkNonBlankX(final String text, final String objName) {
        Objects.requireNonNull(text, objName);
        if (StringUtils.isBlank(text)) {
            throw new IllegalArgumentException(objName + " must not be blank");
        }
    }
    
    private static final void checkNonBlankEngineNameX(final String engineName) {
        checkNonBlankX(engineName, "search engine name");
    }
    
    private static final void checkNonBlankDocumentIdX(final String documentId) {
        checkNonBlankX(documentId, "document ID");
    }
    
    /**
     * Query-based reads, updates and deletes call this first. A null query throws
     * NullPointerException, and a query that reports no filters throws IllegalArgumentException.
     */
    private static final void checkHasQueryWithFiltersX(final DocumentTrackerQuery query) {
        Objects.requireNonNull(query);
        if (!query.hasAnyFilters()) {
            throw new IllegalArgumentException("This operation requires a query that has at least one filter.");
        }
    }
    
    /**
     * Builds the select columns, then the where clause, then a row limit from the query's maximum
     * results. The visit must finish before apply, because apply adds the ENGINE condition after
     * the query's own parts.
     */
    @VisibleForTesting public static final SelectQueryOperation getSelectQueryOperation(final String engineName, final DocumentTrackerQuery query, final Set<DocumentStatusTrackerRecord.Column> columns) {
        final QueryOperationBuilder queryOpBuilder = new QueryOperationBuilder();
        
        // build the select statement
        queryOpBuilder.append(getSqlQueryPartSelectColumns(columns));

        // do where clauses
        final WhereClauseBuilder whereBuilder = new WhereClauseBuilder(engineName);
        query.visitPostOrder(whereBuilder);
        whereBuilder.apply(queryOpBuilder);

        // do row limit
        queryOpBuilder.append(getSqlFirstRowsClause(query.getMaximumResults()));
        
        return queryOpBuilder.toSelectQueryOperation();
    }
    
    @VisibleForTesting public static final UpdateQueryOperation getUpdateQueryOperation(final String engineName, final DocumentTrackerQuery query, final DocumentStatus status, final String detailMessage, final Runnable onCommit) {
        final QueryOperationBuilder queryOpBuilder = new QueryOperationBuilder();

        // build the update statement
        final List<JdbcUtil.PreparedStatementArgument> updateArgs = JdbcUtil.getArgumentsFromTypesAndValues(
                Arrays.asList(new String[]{"INT", "CLOB"}),
                Arrays.asList(new Serializable[]{status.getCode(), detailMessage}));
        // The SET arguments are appended first, so they bind before the where clause's arguments
        // and match the placeholder order of the final SQL.
        queryOpBuilder.append(SQL_update, updateArgs);

        // do where clauses
        final WhereClauseBuilder whereBuilder = new WhereClauseBuilder(engineName);
        query.visitPostOrder(whereBuilder);
        whereBuilder.apply(queryOpBuilder);
        
        return queryOpBuilder.toUpdateQueryOperation(onCommit);
    }

    /**
     * Uses the same where clause as the select and update builders, on a delete that has no
     * arguments of its own.
     */
    @VisibleForTesting public static final UpdateQueryOperation getDeleteQueryOperation(final String engineName, final DocumentTrackerQuery query, final Runnable onCommit) {
        final QueryOperationBuilder queryOpBuilder = new QueryOperationBuilder();

        // build the delete statement
        queryOpBuilder.append(SQL_delete);

        // do where clauses
        final WhereClauseBuilder whereBuilder = new WhereClauseBuilder(engineName);
        query.visitPostOrder(whereBuilder);
        whereBuilder.apply(queryOpBuilder);

        return queryOpBuilder.toUpdateQueryOperation(onCommit);
    }

    private SqlDbDocumentTrackerRecordManager() {
        // nothing to do
    }
    
    @Override
    protected final InstallAction getInstallAction(final int installedVersion) {
        // Version 0 means no table exists yet and gets a fresh install, while 1 and 2 are
        // upgraded; 3 or any other value needs nothing.
        switch (installedVersion) {
            case 0:
                return InstallAction.FRESH;
            case 1:
            case 2:
                return InstallAction.UPGRADE;
            default:
                return InstallAction.NONE;
        }
    }
    
    @Override
    protected final boolean mustDropMainTable(final int installedVersion) {
        // The table is never dropped, so an upgrade keeps existing rows, and onMainTableCreated
        // alters them in place.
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
    protected final int getCurrentVersion() {
        return VERSION;
    }

    @Override
    public final void init() throws CannotInitializeException {
        // Any failure during the install check is passed to throwExceptionFromInit.
        try {
            checkAndInstallIfNecessary();
        }
        catch (final Exception exception) {
            throwExceptionFromInit(exception);
        }
    }
    
    @Override
    public final long getCount(final String engineName, final DocumentStatus status) throws IOException {
        checkNonBlankEngineNameX(engineName);
        
        final JdbcUtil.SingleValueCollectorConsumer<Long> callback = new JdbcUtil.SingleValueCollectorConsumer<>("COUNT", NativeTypeConversion.STRING2LONG, 0L);
        
        try {
            // A null status counts every row of the engine; otherwise only rows in that status are
            // counted, using the engine and status index. The collector reads the COUNT column,
            // with 0L as its default.
            if (status == null) {
                doQuery(SQL_getCount, Collections.singletonList(JdbcUtil.getArgumentFromTypeAndValue("VARCHAR", engineName)), callback, Meter.extSearchFeedStatusIndexLoad.getTimer());
            }
            else {
                // Use the engine + status index and only get the count for the engine and status.
                doQuery(SQL_getCountMatchingStatus, JdbcUtil.getArguments(Arrays.asList(new Serializable[]{engineName, status.getCode()})), callback, Meter.extSearchFeedStatusIndexLoad.getTimer());
            }
        }
        catch (final TractionRuntimeException exception) {
            throwExceptionForQuery(exception);
        }
        
        return callback.getValue();
    }

    @Override
    public final Map<DocumentStatus, Long> getCounts(final String engineName) throws IOException {
        checkNonBlankEngineNameX(engineName);
        
        final DocumentStatusCountCallback callback = new DocumentStatusCountCallback();
        
        try {
            doQuery(SQL_getCounts, JdbcUtil.getArguments(Collections.singletonList(engineName)), callback, Meter.extSearchFeedStatusIndexLoad.getTimer());
        }
        catch (final TractionRuntimeException exception) {
            throwExceptionForQuery(exception);
        }
        
        return callback.getCounts();
    }

    @Override
    public final DocumentStatusTrackerRecord getRecord(final String engineName, final String documentId) throws IOException {
        checkNonBlankEngineNameX(engineName);
        checkNonBlankDocumentIdX(documentId);
        
        final DocumentStatusTrackerRecordCreatorCallback callback = new DocumentStatusTrackerRecordCreatorCallback(false);
        
        try {
            doQuery(getSqlQueryMatchingId(), JdbcUtil.getArguments(Arrays.asList(new String[]{engineName, documentId})), callback,
                    Meter.extSearchFeedStatusIndexLoad.getTimer());
        }
        catch (final TractionRuntimeException exception) {
            throwExceptionForQuery(exception);
        }
        
        return callback.getRecord();
    }
    
    @Override
    public final Iterable<DocumentStatusTrackerRecord> getRecords(final Set<DocumentStatusTrackerRecord.Column> columns, final String engineName, final DocumentTrackerQuery query) throws IOException {
        checkNonBlankEngineNameX(engineName);
        checkHasQueryWithFiltersX(query);
        
        final SelectQueryOperation op = getSelectQueryOperation(engineName, query, columns);
        final DocumentStatusTrackerRecordListCreatorCallback callback = new DocumentStatusTrackerRecordListCreatorCallback(false);
        try {
            op.run(callback, Meter.extSearchFeedStatusIndexLoad.getTimer());
        }
        catch (final TractionRuntimeException exception) {
            throwExceptionForQuery(exception);
        }
        
        return callback.getRecords();
    }
    
    @Override
    public final Iterable<TrackedDocumentId> getTrackedIds(final String engineName, final DocumentTrackerQuery query) throws IOException {
        checkNonBlankEngineNameX(engineName);
        checkHasQueryWithFiltersX(query);
        
        final SelectQueryOperation op = getSelectQueryOperation(engineName, query, DocumentStatusTrackerRecord.Column.getColumnsForDocumentIds(true));
        final TrackedDocumentIdListCreatorCallback callback = new TrackedDocumentIdListCreatorCallback(false);
        try {
            op.run(callback, Meter.extSearchFeedStatusIndexLoad.getTimer());
        }
        catch (final TractionRuntimeException exception) {
            throwExceptionForQuery(exception);
        }
        
        return callback.getDocumentIds();
    }
    
    @Override
    public final long importRecords(final String engineName, final Iterable<DocumentStatusTrackerRecord> records) throws IOException {
        checkNonBlankEngineNameX(engineName);
        Objects.requireNonNull(records, "records");
        
        final Iterator<DocumentStatusTrackerRecord> recordsIter = records.iterator();
        // An empty iterable returns 0 without touching the database.
        if (!recordsIter.hasNext()) {
            Debug.extsearch.println("No tracker records to import for ", engineName);
            return 0;
        }
        
        Debug.extsearch.println("Importing tracker records for ", engineName);
        final BatchDocumentStatusTrackerRecordAdder batchAdder = new BatchDocumentStatusTrackerRecordAdder(engineName, recordsIter);

        try {
            // Any runtime failure of the batch, not only TractionRuntimeException, is passed to
            // throwExceptionForUpdate. The total returned is the number of records taken from the
            // iterator.
            doBatchUpdate(SQL_add, batchAdder);
        }
        catch (final RuntimeException exception) {
            throwExceptionForUpdate(exception);
        }
        
        return batchAdder.getTotalAdded();
    }
    
    @Override
    public final void setStatus(final String engineName, final TrackedDocumentId trackedId, final DocumentStatus status, final String detailMessage, final Runnable onCommit) throws IOException {
        checkNonBlankEngineNameX(engineName);
        Objects.requireNonNull(trackedId, "document ID");
        // A null status deletes the tracking row instead. Otherwise the ID is inserted or updated
        // in its own transaction, and onCommit runs after the transaction call returns.
        if (status == null) {
            remove(engineName, trackedId.getId(), onCommit);
            return;
        }
        
        final CommonUpdateOrAddData commonData = new CommonUpdateOrAddData(engineName, status, detailMessage);
        
        try {
            singleTransaction(new SingleUpdateOrAddCallback(commonData, trackedId), Meter.extSearchFeedStatusIndexStore.getTimer());
        }
        catch (final TractionRuntimeException exception) {
            throwExceptionForUpdate(exception);
        }
        
        runOnCommit(onCommit);
    }
    
    @Override
    public final void setStatuses(final String engineName, final Iterable<TrackedDocumentId> trackedIds, final DocumentStatus status, final String detailMessage, final Runnable onCommit) throws IOException {
        Objects.requireNonNull(trackedIds, "document IDs");
        // A null status removes the IDs, and remove checks the engine name itself. An empty
        // iterable returns without running onCommit.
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
        
        try {
            // All IDs are upserted in one transaction, with onCommit handed to the batch committer
            // rather than run here.
            singleTransaction(new BatchUpdateOrAddByIdCallback(commonData, trackedIdsIter, onCommit, false), Meter.extSearchFeedStatusIndexStore.getTimer());
        }
        catch (final TractionRuntimeException exception) {
            throwExceptionForUpdate(exception);
        }
    }
    
    @Override
    public final void setStatus(final String engineName, final DocumentTrackerQuery query, final DocumentStatus status, final String detailMessage, final Runnable onCommit) throws IOException {
        // A null status deletes the matching rows. Otherwise one UPDATE sets the status and
        // message on every row matching the query and engine, and exceptions from op.run propagate
        // unchanged.
        if (status == null) {
            remove(engineName, query, onCommit);
            return;
        }
        
        checkNonBlankEngineNameX(engineName);
        checkHasQueryWithFiltersX(query);
        
        final UpdateQueryOperation op = getUpdateQueryOperation(engineName, query, status, detailMessage, onCommit);
        op.run(Meter.extSearchFeedStatusIndexStore.getTimer());
    }
    
    @Override
    public final void retry(final String engineName, final Iterable<TrackedDocumentId> trackedIds, final Runnable onCommit) throws IOException {
        checkNonBlankEngineNameX(engineName);
        Objects.requireNonNull(trackedIds, "document IDs");
        
        final Iterator<TrackedDocumentId> trackedIdsIter = trackedIds.iterator();
        if (!trackedIdsIter.hasNext()) {
            return;
        }
        
        // Retry adds new IDs as NEEDS_INDEX with no message; the retry subclass derives the status
        // of an existing row from its old status.
        final CommonUpdateOrAddData commonData = new CommonUpdateOrAddData(engineName, DocumentStatus.NEEDS_INDEX, null);
        
        try {
            singleTransaction(new BatchUpdateOrAddByIdCallback(commonData, trackedIdsIter, onCommit, true), Meter.extSearchFeedStatusIndexStore.getTimer());
        }
        catch (final TractionRuntimeException exception) {
            throwExceptionForUpdate(exception);
        }
    }
    
    @Override
    public final void remove(final String engineName, final Iterable<String> documentIds, final Runnable onCommit) throws IOException {
        checkNonBlankEngineNameX(engineName);
        Objects.requireNonNull(documentIds, "document IDs");
        
        final Iterator<String> documentIdsIter = documentIds.iterator();
        // Deletes by (engine, ID) in one batch. An empty iterable returns early without running
        // onCommit.
        if (!documentIdsIter.hasNext()) {
            return;
        }
        
        try {
            doBatchUpdate(SQL_removeMatchingId, new RemoveRowsBatchIteration(engineName, documentIdsIter), Meter.extSearchFeedStatusIndexStore.getTimer());
        }
        catch (final RuntimeException exception) {
            throwExceptionForUpdate(exception);
        }
        
        runOnCommit(onCommit);
    }
    
    @Override
    public final void remove(final String engineName, final DocumentTrackerQuery query, final Runnable onCommit) throws IOException {
        checkNonBlankEngineNameX(engineName);
        checkHasQueryWithFiltersX(query);
        
        final UpdateQueryOperation op = getDeleteQueryOperation(engineName, query, onCommit);
        op.run(Meter.extSearchFeedStatusIndexStore.getTimer());
    }
    
    @Override
    public final void clearAll(final String engineName, final Runnable onCommit) throws IOException {
        // Deletes every row of the engine, then runs onCommit.
        checkNonBlankEngineNameX(engineName);
        
        try {
            doUpdate(SQL_clearAll, JdbcUtil.getArguments(Collections.singletonList(engineName)),
                    Meter.extSearchFeedStatusIndexStore.getTimer());
        }
        catch (final TractionRuntimeException exception) {
            throwExceptionForUpdate(exception);
        }
        
        runOnCommit(onCommit);
    }

    @Override
    protected final void onMainTableCreated(final Connection conn, final int installedVersion) throws SQLException {
        // Runs once the table exists. For installed version 1 or 2 it drops the old indices, adds
        // TYPE and PROJID, creates the fourteen indices, commits and back-fills the new columns.
        // For version 0 it only creates the indices, because a freshly created table already has
        // every column; for 3 or more it does nothing.
        boolean addedColumns = false;
        
        if (installedVersion > 0 && installedVersion < 3) {
            // Upgrading the table and indices from version 1 or 2 to version 3.
            for (final String sqlDropIndex : getSqlDropOldIndices()) {
                JdbcUtil.doUpdate(conn, sqlDropIndex);
            }
            
            // Add new columns.
            JdbcUtil.doUpdate(conn, SQL_alterMainTableAddColumnDocumentType);
            JdbcUtil.doUpdate(conn, SQL_alterMainTableAddColumnProject);
            addedColumns = true;
        }
        
        if (installedVersion < 3) {
            // Create new indices. For version 0, this means indices on the new columns as well.
            for (final String sqlCreateIndex : getSqlCreateIndices()) {
                JdbcUtil.doUpdate(conn, sqlCreateIndex);
            }
        }
        
        if (addedColumns && installedVersion != 0) {
            // The commit makes the schema changes durable before the back-fill, whose failures
            // roll back only the back-fill's own work.
            conn.commit();
            setNewColumnValues(conn);
        }
    }
    
    private final void setNewColumnValues(final Connection conn) {
        // Fills in TYPE and PROJID for existing rows; failures are logged and not rethrown.
        Debug.logImportantInfo("Setting values for newly added columns...");
        
        final long totalIdsModified;
        // On failure the open work is rolled back and the error is logged with advice to run
        // Verify for each engine; the method then returns normally instead of rethrowing.
        try {
            totalIdsModified = setNewColumnValuesImpl(conn);
        }
        catch (final Exception exception) {
            JdbcUtil.rollbackConnection(conn);
            final String errorMessage = "There was an unexpected error attempting to make some required modifications"
                    + " to the search engine document indexing status tracker database";
            Debug.logError(exception, errorMessage);
            Debug.logImportantInfo(errorMessage + ". This issue should be solved by performing a"
                    + " Verify operation for each configured external search engine.");
            return;
        }
        
        Debug.logImportantInfo("Finished setting values for newly added columns. Modified records for " + totalIdsModified + " IDs.");
    }
    
    private final long setNewColumnValuesImpl(final Connection conn) throws SQLException {
        // A temporary index on DOCUMENTID is created for the update and dropped afterwards.
        final List<String> docIdColumnList = ImmutableList.of(COLUMN_NAME_DOCUMENTID);
        // The name is computed once, so the drop below targets the same index that was created.
        final String docIdIndexName = getDefaultIndexName(MAIN_TABLE_NAME, docIdColumnList);
        
        // Create index. Commit immediately so the index creation is not rolled back later.
        JdbcUtil.doUpdate(conn, getSqlCreateIndex(docIdIndexName, MAIN_TABLE_NAME, docIdColumnList));
        conn.commit();
        
        // Set values for new columns.
        final long totalIdsModified;
        // try-with-resources closes both statements before the catch runs. A RuntimeException
        // rolls back the uncommitted updates and is rethrown, while an SQLException propagates to
        // setNewColumnValues, which rolls back there.
        try (final SetNewColumnValuesCallback setNewColumnValues = new SetNewColumnValuesCallback()) {
            setNewColumnValues.accept(conn);
            conn.commit();
            totalIdsModified = setNewColumnValues.getTotalIdsModified();
        }
        catch (final RuntimeException exception) {
            JdbcUtil.rollbackConnection(conn);
            throw exception;
        }
        
        // Drop index. A failure here does not fail the upgrade; the index on DOCUMENTID is optional.
        try {
            JdbcUtil.doUpdate(conn, getSqlDropIndex(docIdIndexName));
            conn.commit();
        }
        catch (final Exception exception) {
            JdbcUtil.rollbackConnection(conn);
            // The failure is ignored; see above.
        }
        
        // The number of IDs bound for update, counted per ID rather than per row changed.
        return totalIdsModified;
    }
}
