/*
 * Stores one notification row per recipient in a single SQL table and serves them through the
 * NotificationRecordManager operations. Adding a notification expands one new record into one
 * inserted row per recipient in a batch, returning the created records keyed by recipient id.
 * Status changes and deletions take a set of user ids or a map from user id to GUIDs or document
 * ids; inner callback classes walk that input and bind one batched statement per user or per
 * (user, value) pair inside one JdbcUtil.singleTransaction call. Queries collect rows as string
 * maps and convert each into a NotificationRecord. A version switch tells the inherited install
 * logic whether to create, upgrade or drop and recreate the table, after which indices are added.
 */
package core.traction.sdk.live;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.props.NativeTypeConversion;

import core.traction.sdk.db.AbstractSqlDbRecordManager;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Consumer;

public final class SqlDbNotificationRecordManager extends AbstractSqlDbRecordManager implements NotificationRecordManager {
    /**
     * Schema version reported by getLatestVersion; getInstallAction treats an installed version
     * equal to this as needing no action, so raising it needs a matching upgrade case below.
     */
    private static final int VERSION = 6;
    private static final String MAIN_TABLE_NAME = "TSI_NOTIFICATIONS";
    private static final String COLUMN_NAME_RECIPIENTID = "RECIPIENTID";
    private static final String COLUMN_NAME_DATE = "DATE";
    private static final String COLUMN_NAME_READSTATUS = "READSTATUS";
    private static final String COLUMN_NAME_FLAGSTATUS = "FLAGSTATUS";
    /**
     * The insert names no columns, so the eight placeholders follow the column order of
     * SQL_createMainTable; insertRow binds them in that same order, and adding a column means
     * changing both.
     */
    private static final String SQL_addNotifications = "insert into " + MAIN_TABLE_NAME + " values (?, ?, ?, ?, ?, ?, ?, ?)";
    private static final String SQL_getNotificationsByUser = "select * from " + MAIN_TABLE_NAME + " where " + COLUMN_NAME_RECIPIENTID + " = ? order by " + COLUMN_NAME_DATE + " desc";
    private static final String SQL_getNotificationsByUserAndReadStatus = "select * from " + MAIN_TABLE_NAME + " where " + COLUMN_NAME_RECIPIENTID +
            " = ? and " + COLUMN_NAME_READSTATUS + " = ? order by " + COLUMN_NAME_DATE + " desc";
    /**
     * The count is aliased UNREADCOUNT because getUnreadCount reads the result by that column
     * name.
     */
    private static final String SQL_getCount = "select count(*) UNREADCOUNT from " + MAIN_TABLE_NAME +
            " where " + COLUMN_NAME_RECIPIENTID + " = ? and " + COLUMN_NAME_READSTATUS + " = ?";
    /**
     * Only rows whose flag status equals the bound value are removed; deleteOlderThan binds 0, so
     * flagged notifications are kept however old they are.
     */
    private static final String SQL_deleteOlderThan = "delete from " + MAIN_TABLE_NAME + " where " + COLUMN_NAME_DATE + " < ? and " + COLUMN_NAME_FLAGSTATUS + " = ?";
    /**
     * Keyed on both recipient and GUID, so a GUID listed under a user who does not own it matches
     * no row and changes nothing.
     */
    private static final String SQL_setReadStatusByGuid = "update " + MAIN_TABLE_NAME + " set " + COLUMN_NAME_READSTATUS + " = ? where " + COLUMN_NAME_RECIPIENTID +
            " = ? and GUID = ?";
    private static final String SQL_setFlagStatusByGuid = "update " + MAIN_TABLE_NAME + " set " + COLUMN_NAME_FLAGSTATUS + " = ? where " + COLUMN_NAME_RECIPIENTID +
            " = ? and GUID = ?";
    private static final String SQL_markReadByDocId = "update " + MAIN_TABLE_NAME + " set " + COLUMN_NAME_READSTATUS + " = ? where " + COLUMN_NAME_RECIPIENTID +
            " = ? and DOCUMENTID = ?";
    private static final String SQL_markAllReadByUser = "update " + MAIN_TABLE_NAME + " set " + COLUMN_NAME_READSTATUS + " = ? where " + COLUMN_NAME_RECIPIENTID +
            " = ?";
    private static final String SQL_deleteByGuid = "delete from " + MAIN_TABLE_NAME + " where " + COLUMN_NAME_RECIPIENTID + " = ? and GUID = ?";
    /**
     * Parameters are read status, recipient and flag status in that order; DeleteReadAndUnflagged
     * binds 1, the user id and 0.
     */
    private static final String SQL_deleteReadByUser = "delete from " + MAIN_TABLE_NAME + " where " + COLUMN_NAME_READSTATUS + " = ? and " + COLUMN_NAME_RECIPIENTID +
            " = ? and " + COLUMN_NAME_FLAGSTATUS + " = ?";
    /**
     * READSTATUS and FLAGSTATUS hold 1 for on and 0 for off; getNotificationRecord treats only the
     * exact value 1 as true.
     */
    private static final String SQL_createMainTable =
            "create table " + MAIN_TABLE_NAME + " ( " +
            "GUID            char(36)      primary key, " +
            "RECIPIENTID     int           not null, " +
            "DOCUMENTID      varchar(500)  not null, " +
            "DATE            timestamp     not null, " +
            "AUTHORID        int           not null, " +
            "EVENTTYPE       varchar(25)   not null, " +
            "READSTATUS      int           not null, " +
            "FLAGSTATUS      int           not null " +
            ")";
    /**
     * One index per query pattern: recipient, read status and date serve the unread listing and
     * count, recipient and date serve the full listing, and flag status and date serve
     * deleteOlderThan. onMainTableCreated runs these statements after the table is created.
     */
    private static final List<String> getSqlCreateIndices() {
        final ImmutableList.Builder<String> ret = ImmutableList.builder();
        ret.add(getSqlCreateIndex(COLUMN_NAME_RECIPIENTID, COLUMN_NAME_READSTATUS, COLUMN_NAME_DATE));
        ret.add(getSqlCreateIndex(COLUMN_NAME_RECIPIENTID, COLUMN_NAME_DATE));
        ret.add(getSqlCreateIndex(COLUMN_NAME_FLAGSTATUS, COLUMN_NAME_DATE));
        return ret.build();
    }
    /**
     * The table name is fixed here, so callers pass only column names to the inherited index
     * builder.
     */
    private static final String getSqlCreateIndex(final String firstColumnName, final String...otherColumnNames) {
        return getSqlCreateDefaultIndex(MAIN_TABLE_NAME, firstColumnName, otherColumnNames);
    }

    /**
     * Batch input for add: each handleNext call consumes one recipient id from the record's
     * iterator and binds one insert. Because the iterator is consumed, an instance serves one
     * batch only. The Timestamp is derived once in the constructor and shared by every row, so all
     * recipients get the same date.
     */
    private static final class InsertUserRowsBatchIteration implements JdbcUtil.BatchUpdateIteration<PreparedStatement> {
        private final Iterator<Integer> recipientIds;
        private final String documentId;
        private final Date date;
        private final int authorId;
        private final Timestamp sqlDate;
        private final String eventType;
        /**
         * Keyed by recipient id; if the iterator yields the same id twice, two rows with distinct
         * GUIDs are inserted but the map keeps only the record for the later one.
         */
        private final Map<Integer, NotificationRecord> records = new HashMap<>();
        private InsertUserRowsBatchIteration(final NewNotificationRecord record) {
            this.recipientIds = record.getRecipientIds();
            this.documentId = record.getDocumentId();
            this.date = record.getDate();
            this.sqlDate = JdbcUtil.date2timeStamp(record.getDate());
            this.authorId = record.getAuthorId();
            this.eventType = record.getEventType();
        }

        @Override
        public final boolean hasNext() {
            return this.recipientIds.hasNext();
        }

        /**
         * Returning true after every row tells the batch loop each call produced a statement to
         * add; the loop stops when hasNext reports the recipients are exhausted.
         */
        @Override
        public final boolean handleNext(final PreparedStatement statement) throws SQLException,
                NoSuchElementException {
            insertRow(statement);
            return true;
        }
        private final void insertRow(final PreparedStatement statement) throws SQLException {
            // A fresh GUID per row gives each recipient its own primary key even though document,
            // author, date and event type are shared.
            final String guid = JdbcUtil.newIdString();
            final int recipientId = this.recipientIds.next().intValue();
            statement.setString(1, guid);
            statement.setInt(2, recipientId);
            statement.setString(3, this.documentId);
            statement.setTimestamp(4, this.sqlDate);
            statement.setInt(5, this.authorId);
            statement.setString(6, this.eventType);
            // Read and flag status both start at 0, which matches the false, false passed to the
            // in-memory record below.
            statement.setInt(7, 0);
            statement.setInt(8, 0);
            // The returned record carries the original Date rather than the Timestamp, so the
            // caller sees the date exactly as it was passed in.
            this.records.put(Integer.valueOf(recipientId), NotificationRecord.createInstance(
                    guid,
                    recipientId,
                    this.documentId,
                    this.authorId,
                    this.eventType,
                    this.date,
                    false,
                    false));
        }
        public final Map<Integer, NotificationRecord> getRecordsCreated() {
            return this.records;
        }
    }
    /**
     * Collects records in the order the query returns them, which for both listing queries is
     * newest date first.
     */
    private static final class NotificationsListCallback implements Consumer<Map<String, String>> {
        private final List<NotificationRecord> list = new ArrayList<NotificationRecord>();
        public List<NotificationRecord> getNotifications() {
            return this.list;
        }
        @Override
        public final void accept(Map<String, String> rowData) {
            list.add(getNotificationRecord(rowData));
        }
    }
    /**
     * Base for operations that bind one statement per user id. The iterator is taken in the
     * constructor, so one instance drives one batch; subclasses supply the SQL and bind parameters
     * in handleUserId.
     */
    private static abstract class ForEachUserIdBatchUpdateTransactionCallback extends JdbcUtil.CommonBatchUpdateTransactionCallback<PreparedStatement> {
        private final Iterator<Integer> userIds;
        protected ForEachUserIdBatchUpdateTransactionCallback(final Set<Integer> userIds) {
            this.userIds = userIds.iterator();
        }
        protected abstract void handleUserId(final PreparedStatement statement, final Integer userId) throws SQLException;
        @Override
        protected final JdbcUtil.BatchUpdateIteration<PreparedStatement> getBatchUpdateInput() {
            return new JdbcUtil.BatchUpdateIteration<PreparedStatement>() {
                @Override public final boolean hasNext() {
                    return userIds.hasNext();
                }
                @Override public final boolean handleNext(final PreparedStatement statement) throws SQLException, NoSuchElementException {
                    handleUserId(statement, userIds.next());
                    return true;
                }
            };
        }
    }

    /**
     * Pairs one user id with an iterator over that user's values so the flattening callback below
     * can tell which user the next value belongs to; removal is not supported.
     */
    private static final class UserIdData<T> implements Iterator<T> {
        public final Integer userId() {
            return this.userId;
        }
        @Override
        public final boolean hasNext() {
            return this.objects.hasNext();
        }
        @Override
        public final T next() {
            return this.objects.next();
        }
        @Override
        public final void remove() {
            throw new UnsupportedOperationException();
        }

        public final Integer userId;
        public final Iterator<T> objects;
        private UserIdData(final Integer userId, final Iterator<T> objects) {
            this.userId = userId;
            this.objects = objects;
        }
    }

    /**
     * Flattens a map from user id to value set into a sequence of (user id, value) pairs, binding
     * one batched statement per pair. Users whose set is empty are skipped by loadNextData.
     * Example: {7:{a,b}, 9:{}, 12:{c}} yields (7,a), (7,b), (12,c) and three statements. Every map
     * value must be a non-null set, since loadNextData calls iterator() on it.
     */
    private static abstract class ForEachUserIdSetBatchUpdateTransactionCallback<T> extends JdbcUtil.CommonBatchUpdateTransactionCallback<PreparedStatement> {
        private final Map<Integer, Set<T>> idsByUser;
        private final Iterator<Integer> userIds;
        private UserIdData<T> nextData;
        private ForEachUserIdSetBatchUpdateTransactionCallback(Map<Integer, Set<T>> idsByUser) {
            this.idsByUser = idsByUser;
            this.userIds = idsByUser.keySet().iterator();
            // Positioning on the first non-empty user at construction lets hasNextUserAndObject
            // answer correctly before any element has been taken.
            loadNextData();
        }
        /**
         * When the current user is exhausted, this advances and asks again; loadNextData leaves
         * either null or a user with a remaining value, so the recursion ends after one extra
         * level.
         */
        private final boolean hasNextUserAndObject() {
            if (this.nextData == null) {
                return false;
            }
            else if (this.nextData.hasNext()) {
                return true;
            }
            else {
                loadNextData();
                return hasNextUserAndObject();
            }
        }
        private final void loadNextData() {
            while (userIds.hasNext()) {
                final Integer userId = userIds.next();
                final UserIdData<T> candidate = new UserIdData<T>(userId, this.idsByUser.get(userId).iterator());
                if (candidate.hasNext()) {
                    this.nextData = candidate;
                    return;
                }
            }
            this.nextData = null;
        }
        /**
         * Leaves nextData on a user that still has a value, advancing past an exhausted user if
         * needed, and throws NoSuchElementException when no user remains.
         */
        private final void ensureNextData() {
            if (this.nextData == null) {
                throw new NoSuchElementException();
            }
            else if (this.nextData.hasNext()) {
                // don't need to go to the next user; the next element is here
                return;
            }
            loadNextData();
            if (this.nextData == null) {
                throw new NoSuchElementException();
            }
        }
        private final Integer nextUserId() {
            ensureNextData();
            return this.nextData.userId();
        }
        private final T nextObject() {
            ensureNextData();
            return this.nextData.next();
        }
        @Override
        protected final JdbcUtil.BatchUpdateIteration<PreparedStatement> getBatchUpdateInput() {
            return new JdbcUtil.BatchUpdateIteration<PreparedStatement>() {
                @Override public final boolean hasNext() {
                    return hasNextUserAndObject();
                }
                @Override public final boolean handleNext(final PreparedStatement statement) throws SQLException, NoSuchElementException {
                    // Java evaluates these arguments left to right, so nextUserId reads the
                    // current user before nextObject takes its value; both run ensureNextData,
                    // which does not move while that user still has a value. Reversed, taking a
                    // user's last value first would let nextUserId advance and pair the value with
                    // the next user's id.
                    handleUserIdAndObject(statement, nextUserId(), nextObject());
                    return true;
                }
            };
        }
        protected abstract void handleUserIdAndObject(final PreparedStatement statement, final Integer userId, final T object) throws SQLException;
    }

    /**
     * Binds status as 1 or 0, then user id, then GUID; the read and flag subclasses share this
     * binding and differ only in the SQL they return.
     */
    private static abstract class ForEachUserIdSetCommonStatusByGuids extends ForEachUserIdSetBatchUpdateTransactionCallback<String> {
        private final boolean statusOn;
        private ForEachUserIdSetCommonStatusByGuids(final Map<Integer, Set<String>> guidsByUser, final boolean statusOn) {
            super(guidsByUser);
            this.statusOn = statusOn;
        }
        @Override
        protected final void handleUserIdAndObject(final PreparedStatement statement, final Integer userId, final String guid) throws SQLException {
            statement.setInt(1, this.statusOn ? 1 : 0);
            statement.setInt(2, userId.intValue());
            statement.setString(3, guid);
        }
    }
    private static final class SetReadStatusByGuids extends ForEachUserIdSetCommonStatusByGuids {
        private SetReadStatusByGuids(final Map<Integer, Set<String>> guidsByUser, final boolean statusOn) {
            super(guidsByUser, statusOn);
        }
        @Override protected final String getSql() {
            return SQL_setReadStatusByGuid;
        }
    }
    private static final class SetFlagStatusByGuids extends ForEachUserIdSetCommonStatusByGuids {
        private SetFlagStatusByGuids(final Map<Integer, Set<String>> guidsByUser, final boolean statusOn) {
            super(guidsByUser, statusOn);
        }
        @Override protected final String getSql() {
            return SQL_setFlagStatusByGuid;
        }
    }
    /**
     * Always binds read status 1, so every notification of that user for the given document id
     * becomes read; there is no unread counterpart by document.
     */
    private static final class MarkReadByDocumentIds extends ForEachUserIdSetBatchUpdateTransactionCallback<String> {
        private MarkReadByDocumentIds(final Map<Integer, Set<String>> docIdsByUser) {
            super(docIdsByUser);
        }
        @Override protected final String getSql() {
            return SQL_markReadByDocId;
        }
        @Override protected final void handleUserIdAndObject(final PreparedStatement statement, final Integer userId, final String docId) throws SQLException {
            statement.setInt(1, 1);
            statement.setInt(2, userId.intValue());
            statement.setString(3, docId);
        }
    }
    /**
     * One statement per user marks every row of that user read regardless of document or flag.
     */
    private static final class MarkAllRead extends ForEachUserIdBatchUpdateTransactionCallback {
        private MarkAllRead(final Set<Integer> userIds) {
            super(userIds);
        }
        @Override protected final String getSql() {
            return SQL_markAllReadByUser;
        }
        @Override protected final void handleUserId(final PreparedStatement statement, final Integer userId) throws SQLException {
            statement.setInt(1, 1);
            statement.setInt(2, userId.intValue());
        }
    }
    private static final class DeleteByGuids extends ForEachUserIdSetBatchUpdateTransactionCallback<String> {
        private DeleteByGuids(final Map<Integer, Set<String>> guidsByUser) {
            super(guidsByUser);
        }
        @Override public final String getSql() {
            return SQL_deleteByGuid;
        }
        @Override protected final void handleUserIdAndObject(final PreparedStatement statement, final Integer userId, final String guid) throws SQLException {
            statement.setInt(1, userId.intValue());
            statement.setString(2, guid);
        }
    }
    /**
     * For each user, deletes only rows that are read and unflagged, so flagged notifications
     * survive this cleanup.
     */
    private static final class DeleteReadAndUnflagged extends ForEachUserIdBatchUpdateTransactionCallback {
        private DeleteReadAndUnflagged(final Set<Integer> userIds) {
            super(userIds);
        }
        @Override protected final String getSql() {
            return SQL_deleteReadByUser;
        }
        @Override protected final void handleUserId(final PreparedStatement statement, final Integer userId) throws SQLException {
            statement.setInt(1, 1);
            statement.setInt(2, userId.intValue());
            statement.setInt(3, 0);
        }
    }

    /**
     * Created eagerly and reachable only through getInstance, since the constructor is private.
     */
    private static final SqlDbNotificationRecordManager instance = new SqlDbNotificationRecordManager();
    public static final SqlDbNotificationRecordManager getInstance() {
        return instance;
    }

    /**
     * Builds a record from one row of string values keyed by column name. The second argument to
     * each stringToInt call is the fallback value: Integer.MIN_VALUE for the recipient and 0 for
     * author and statuses. The date string is parsed with Timestamp.valueOf, which expects the
     * JDBC escape format and throws IllegalArgumentException otherwise. A status counts as true
     * only when it converts to exactly 1.
     */
    private static final NotificationRecord getNotificationRecord(final Map<String, String> rowData) {
        return NotificationRecord.createInstance(
                rowData.get("GUID"),
                NativeTypeConversion.stringToInt(rowData.get(COLUMN_NAME_RECIPIENTID), Integer.MIN_VALUE),
                rowData.get("DOCUMENTID"),
                NativeTypeConversion.stringToInt(rowData.get("AUTHORID"), 0),
                rowData.get("EVENTTYPE"),
                new Date(Timestamp.valueOf(rowData.get(COLUMN_NAME_DATE)).getTime()),
                NativeTypeConversion.stringToInt(rowData.get(COLUMN_NAME_READSTATUS), 0) == 1,
                NativeTypeConversion.stringToInt(rowData.get(COLUMN_NAME_FLAGSTATUS), 0) == 1);
    }

    private SqlDbNotificationRecordManager() {
    }
    @Override
    public final void init() throws CannotInitializeException {
        // Installs or upgrades the table according to getInstallAction; any exception raised is
        // handed to throwExceptionFromInit.
        try {
            checkAndInstallIfNecessary();
        }
        catch (final Exception e) {
            throwExceptionFromInit(e);
        }
    }
    @Override
    public final Map<Integer, NotificationRecord> add(final NewNotificationRecord record) {
        // The returned map is filled as a side effect while doBatchUpdate drives the iteration, so
        // it is read only after the batch has run.
        final InsertUserRowsBatchIteration callback = new InsertUserRowsBatchIteration(record);
        doBatchUpdate(SQL_addNotifications, callback);
        return callback.getRecordsCreated();
    }
    @Override
    public final void markReadByNotificationGuids(final Map<Integer, Set<String>> guidsByUser) {
        setReadStatusByNotificationGuids(guidsByUser, true);
    }
    @Override
    public final void markUnreadByNotificationGuids(final Map<Integer, Set<String>> guidsByUser) {
        setReadStatusByNotificationGuids(guidsByUser, false);
    }
    @Override
    public final void flagByNotificationGuids(final Map<Integer, Set<String>> guidsByUser) {
        setFlagStatusByNotificationGuids(guidsByUser, true);
    }
    @Override
    public final void unflagByNotificationGuids(final Map<Integer, Set<String>> guidsByUser) {
        setFlagStatusByNotificationGuids(guidsByUser, false);
    }
    @Override
    public final void markReadByDocumentIds(final Map<Integer, Set<String>> docIdsByUser) {
        JdbcUtil.singleTransaction(getConnectionProvider(), new MarkReadByDocumentIds(docIdsByUser));
    }
    @Override
    public final void markAllRead(final Set<Integer> userIds) {
        JdbcUtil.singleTransaction(getConnectionProvider(), new MarkAllRead(userIds));
    }
    @Override
    public final void deleteByNotificationGuids(final Map<Integer, Set<String>> guidsByUser) {
        JdbcUtil.singleTransaction(getConnectionProvider(), new DeleteByGuids(guidsByUser));
    }
    @Override
    public final void deleteRead(final Set<Integer> userIds) {
        JdbcUtil.singleTransaction(getConnectionProvider(), new DeleteReadAndUnflagged(userIds));
    }

    /**
     * The type names line up with the values: the date fills the cutoff and 0 fills the flag
     * status, so only unflagged rows dated strictly before the cutoff are deleted.
     */
    @Override
    public final void deleteOlderThan(final Date date) {
        final List<JdbcUtil.PreparedStatementArgument> arguments = JdbcUtil.getArgumentsFromTypesAndValues(
                Arrays.asList("TIMESTAMP", "INT"),
                Arrays.<Serializable>asList(date, 0));
        doUpdate(SQL_deleteOlderThan, arguments);
    }
    @Override
    public final Iterator<NotificationRecord> getUnreadNotifications(int userId) {
        final NotificationsListCallback callback = new NotificationsListCallback();
        // Binds the user id and read status 0, so only unread rows are returned, newest first.
        final List<JdbcUtil.PreparedStatementArgument> arguments = JdbcUtil.getArguments(
                Arrays.<Integer>asList(userId, Integer.valueOf(0)));
        doQuery(SQL_getNotificationsByUserAndReadStatus, arguments, callback);
        return callback.getNotifications().iterator();
    }
    @Override
    public final Iterator<NotificationRecord> getAllNotifications(int userId) {
        final NotificationsListCallback callback = new NotificationsListCallback();
        // Filters by recipient only, so read and unread rows are both returned, newest first.
        final List<JdbcUtil.PreparedStatementArgument> arguments = Collections.singletonList(JdbcUtil.getArgument(userId));
        doQuery(SQL_getNotificationsByUser, arguments, callback);
        return callback.getNotifications().iterator();
    }
    @Override
    public final int getUnreadCount(int userId) {
        // Reads the UNREADCOUNT column, converting its string value to Integer with 0 as the
        // fallback.
        final JdbcUtil.SingleValueCollectorConsumer<Integer> callback = new JdbcUtil.SingleValueCollectorConsumer<Integer>(
                "UNREADCOUNT", NativeTypeConversion.STRING2INTEGER, 0);
        final List<JdbcUtil.PreparedStatementArgument> arguments = JdbcUtil.getArguments(
                Arrays.<Integer>asList(userId, Integer.valueOf(0)));
        doQuery(SQL_getCount, arguments, callback);
        return callback.getValue().intValue();
    }
    /**
     * Installed versions 1 to 5 upgrade, 6 needs nothing, and any other value, such as 0 for no
     * table or an unknown higher number, gets a fresh install. Example: version 3 gives UPGRADE
     * and mustDropExistingMainTable(3) is true, so the table is recreated; version 5 gives UPGRADE
     * without a drop.
     */
    @Override
    protected final InstallAction getInstallAction(final int currentlyInstalledVersion) {
        final InstallAction action;
        switch (currentlyInstalledVersion) {
            case 1:
            case 2:
            case 3:
            case 4:
                action = InstallAction.UPGRADE;
                break;
            case 5:
                action = InstallAction.UPGRADE; // 5 -> 6
                break;
            case VERSION:
                action = InstallAction.NONE;
                break;
            default:
                action = InstallAction.FRESH;
        }
        return action;
    }

    /**
     * Only versions 1 through 4 lose their existing table during upgrade; a version 5 table is
     * kept.
     */
    @Override
    protected final boolean mustDropExistingMainTable(final int currentlyInstalledVersion) {
        if (currentlyInstalledVersion >= 1 && currentlyInstalledVersion <= 4) {
            return true;
        }
        else {
            return false;
        }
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

    /**
     * Adds the three indices on the same connection right after the table is created, for any
     * previous version.
     */
    @Override
    protected final void onMainTableCreated(Connection conn,
            int previouslyInstalledVersion) throws SQLException {
        for (final String sqlCreateIndex : getSqlCreateIndices()) {
            JdbcUtil.doUpdate(conn, sqlCreateIndex);
        }
    }

    /**
     * Shared by the mark read and mark unread operations, which differ only in the status passed.
     */
    private final void setReadStatusByNotificationGuids(final Map<Integer, Set<String>> guidsByUser, final boolean readStatus) {
        JdbcUtil.singleTransaction(getConnectionProvider(), new SetReadStatusByGuids(guidsByUser, readStatus));
    }
    /**
     * Shared by flag and unflag, which pass true or false as the status to bind.
     */
    private final void setFlagStatusByNotificationGuids(final Map<Integer, Set<String>> guidsByUser, final boolean flagStatus) {
        JdbcUtil.singleTransaction(getConnectionProvider(), new SetFlagStatusByGuids(guidsByUser, flagStatus));
    }
}
