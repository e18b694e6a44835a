/*
 * Stores notifications in one SQL table, with one row per recipient for each new notification and
 * read and flag status kept as 0 or 1 integers. Writes go through nested batch callbacks. These
 * walk either a set of user ids or a map from user id to a set of guids or document ids, and bind
 * one prepared-statement row per user or per user/value pair. JdbcUtil.singleTransaction or
 * doBatchUpdate then runs them. Queries turn each result row into a NotificationRecord through a
 * row consumer. init creates or upgrades the table according to the installed schema version,
 * compared with VERSION.
 */
package core.traction.sdk.live;

import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.db.AbstractSqlDbRecordManager;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.props.NativeTypeConversion;

import java.io.Serializable;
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

public final class SqlDbNotificationRecordManager extends AbstractSqlDbRecordManager implements NotificationRecordManager
{
	/**
	 * Schema version compared against the installed one in getInstallAction and
	 * mustDropExistingMainTable; raising it means updating both switch ranges.
	 */
	private static final int VERSION = 5;
	
	private static final String MAIN_TABLE_NAME = "TSI_NOTIFICATIONS";
	
	/**
	 * The eight placeholders follow the column order of SQL_createMainTable (GUID, RECIPIENTID,
	 * DOCUMENTID, DATE, AUTHORID, EVENTTYPE, READSTATUS, FLAGSTATUS), and insertRow binds them in
	 * that order, so the two must change together.
	 */
	private static final String SQL_addNotifications = "insert into " + MAIN_TABLE_NAME + " values (?, ?, ?, ?, ?, ?, ?, ?)";
	private static final String SQL_getNotificationsByUser = "select * from " + MAIN_TABLE_NAME + " where RECIPIENTID = ? order by DATE desc";
	private static final String SQL_getNotificationsByUserAndReadStatus = "select * from " + MAIN_TABLE_NAME + " where RECIPIENTID = ? and READSTATUS = ? order by DATE desc";
	/**
	 * The count is aliased UNREADCOUNT because getUnreadCount's collector reads the value by that
	 * column name.
	 */
	private static final String SQL_getCount = "select count(*) UNREADCOUNT from " + MAIN_TABLE_NAME + " where RECIPIENTID = ? and READSTATUS = ?";
	/**
	 * Only rows whose FLAGSTATUS equals the bound value are deleted; deleteOlderThan binds 0, so
	 * flagged notifications survive age-based cleanup.
	 */
	private static final String SQL_deleteOlderThan = "delete from " + MAIN_TABLE_NAME + " where DATE < ? and FLAGSTATUS = ?";

	private static final String SQL_setReadStatusByGuid = "update " + MAIN_TABLE_NAME + " set READSTATUS = ? where RECIPIENTID = ? and GUID = ?";
	private static final String SQL_setFlagStatusByGuid = "update " + MAIN_TABLE_NAME + " set FLAGSTATUS = ? where RECIPIENTID = ? and GUID = ?";

	private static final String SQL_markReadByDocId = "update " + MAIN_TABLE_NAME + " set READSTATUS = ? where RECIPIENTID = ? and DOCUMENTID = ?";
	private static final String SQL_markAllReadByUser = "update " + MAIN_TABLE_NAME + " set READSTATUS = ? where RECIPIENTID = ?";

	private static final String SQL_deleteByGuid = "delete from " + MAIN_TABLE_NAME + " where RECIPIENTID = ? and GUID = ?";
	/**
	 * Parameter order here is read status, recipient, flag status, unlike the other statements,
	 * which start with recipient or the new status value.
	 */
	private static final String SQL_deleteReadByUser = "delete from " + MAIN_TABLE_NAME + " where READSTATUS = ? and RECIPIENTID = ? and FLAGSTATUS = ?";

	/**
	 * READSTATUS and FLAGSTATUS hold 0 or 1; getNotificationRecord treats only 1 as true.
	 */
	private static final String SQL_createMainTable = "create table " + MAIN_TABLE_NAME + " ( "
		+ "GUID            char(36)      primary key, "
		+ "RECIPIENTID     int           not null, "
		+ "DOCUMENTID      varchar(500)  not null, "
		+ "DATE            timestamp     not null, "
		+ "AUTHORID        int           not null, "
		+ "EVENTTYPE       varchar(25)   not null, "
		+ "READSTATUS      int           not null, "
		+ "FLAGSTATUS      int           not null "
		+ ")";
	
	/**
	 * Supplies one insert per recipient id of a new notification, with all rows sharing document,
	 * date, author and event type, and records what it bound so add can return it.
	 */
	private static final class InsertUserRowsBatchIteration implements JdbcUtil.BatchUpdateIteration<PreparedStatement>
	{
		private final Iterator<Integer> recipientIds;
		private final String documentId;
		private final Date date;
		private final int authorId;
		/**
		 * Converted once in the constructor and reused for every recipient row.
		 */
		private final Timestamp sqlDate;
		private final String eventType;
		
		/**
		 * Keyed by recipient id, so if the iterator yields the same id twice, two rows are bound
		 * but the map keeps only the later record.
		 */
		private final Map<Integer,NotificationRecord> records = new HashMap<Integer,NotificationRecord>();
		
		private InsertUserRowsBatchIteration(NewNotificationRecord record)
		{
			// insertRow advances this iterator, so hasNext reflects how many recipients are still
			// to be bound.
			this.recipientIds = record.getRecipientIds();
			this.documentId = record.getDocumentId();
			this.date = record.getDate();
			this.sqlDate = JdbcUtil.date2timeStamp(record.getDate());
			this.authorId = record.getAuthorId();
			this.eventType = record.getEventType();
		}
		
		@Override
		public final boolean hasNext()
		{
			return this.recipientIds.hasNext();
		}
		
		@Override
		public final boolean handleNext(PreparedStatement stmt) throws SQLException, NoSuchElementException
		{
			this.insertRow(stmt);
			return true;
		}
		
		private final void insertRow(PreparedStatement stmt) throws SQLException
		{
			// A fresh guid per row becomes the primary key and is the value callers later pass to
			// the guid-based update and delete methods.
			String guid = JdbcUtil.newIdString();
			int recipientId = this.recipientIds.next();
			
			stmt.setString(1, guid);
			stmt.setInt(2, recipientId);
			stmt.setString(3, this.documentId);
			stmt.setTimestamp(4, this.sqlDate);
			stmt.setInt(5, this.authorId);
			stmt.setString(6, this.eventType);
			// New rows start unread (0) and unflagged (0), matching the false, false given to the
			// returned record.
			stmt.setInt(7, 0);
			stmt.setInt(8, 0);
			
			// The map is filled as statements are bound, before the batch runs; add returns it
			// after doBatchUpdate finishes.
			records.put(recipientId, NotificationRecord.createInstance(guid, recipientId, this.documentId, this.authorId, this.eventType, this.date, false, false));
		}
		
		public final Map<Integer,NotificationRecord> getRecordsCreated()
		{
			return this.records;
		}
	}
	
	/**
	 * Collects each result row, in the query's order (newest DATE first), as a NotificationRecord.
	 */
	private static final class NotificationsListCallback implements Consumer<Map<String,String>>
	{
		private final List<NotificationRecord> list = new ArrayList<NotificationRecord>();
		
		public List<NotificationRecord> getNotifications()
		{
			return this.list;
		}
		
		public final void accept(Map<String,String> rowData)
		{
			this.list.add(getNotificationRecord(rowData));
		}
	}
	
	/**
	 * Base for batches with one statement per user id: the subclass gives the SQL through getSql
	 * and binds parameters in handleUserId.
	 */
	private static abstract class ForEachUserIdBatchUpdateTransactionCallback extends JdbcUtil.CommonBatchUpdateTransactionCallback<PreparedStatement>
	{
		private final Iterator<Integer> userIds;

		protected ForEachUserIdBatchUpdateTransactionCallback(Set<Integer> userIds)
		{
			// The iterator is created once here, so the ids are walked only once per callback
			// instance.
			this.userIds = userIds.iterator();
		}
		@Override
		protected final JdbcUtil.BatchUpdateIteration<PreparedStatement> getBatchUpdateInput()
		{
			return new JdbcUtil.BatchUpdateIteration<PreparedStatement>()
			{
				@Override
				public final boolean hasNext()
				{
					return ForEachUserIdBatchUpdateTransactionCallback.this.userIds.hasNext();
				}
				@Override
				public final boolean handleNext(PreparedStatement stmt) throws SQLException, NoSuchElementException
				{
					handleUserId(stmt, ForEachUserIdBatchUpdateTransactionCallback.this.userIds.next());
					return true;
				}
			};
		}
		
		protected abstract void handleUserId(PreparedStatement stmt, Integer userId) throws SQLException;
	}
	
	/**
	 * Pairs one user id with an iterator over that user's values; remove is not supported.
	 */
	private static final class UserIdData<T> implements Iterator<T>
	{
		public final Integer userId;
		public final Iterator<T> objects;
		
		private UserIdData(Integer userId, Iterator<T> objects)
		{
			this.userId = userId;
			this.objects = objects;
		}
		
		public final Integer userId()
		{
			return this.userId;
		}
		
		@Override
		public final boolean hasNext()
		{
			return this.objects.hasNext();
		}
		
		@Override
		public final T next()
		{
			return this.objects.next();
		}
		
		@Override
		public final void remove()
		{
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Flattens a map of user id to value set into (user, value) pairs, one batch statement each,
	 * skipping users with empty sets; for example {7:{a,b}, 9:{}, 12:{c}} yields (7,a), (7,b),
	 * (12,c).
	 */
	private static abstract class ForEachUserIdSetBatchUpdateTransactionCallback<T> extends JdbcUtil.CommonBatchUpdateTransactionCallback<PreparedStatement>
	{
		private final Map<Integer,Set<T>> idsByUser;
		private final Iterator<Integer> userIds;
		/**
		 * Null means every pair has been consumed; otherwise this is the current user, whose
		 * iterator may be exhausted until loadNextData moves on.
		 */
		private UserIdData<T> nextData;

		private ForEachUserIdSetBatchUpdateTransactionCallback(Map<Integer,Set<T>> idsByUser)
		{
			this.idsByUser = idsByUser;
			this.userIds = idsByUser.keySet().iterator();
			// Preloading lets hasNextUserAndObject answer at once; with an empty map nextData
			// stays null and the batch has no rows.
			this.loadNextData();
		}
		
		/**
		 * When the current user's values run out, this loads the next user and checks again.
		 * loadNextData only stores a user with values, or null, so the recursive call returns at
		 * its first or second test.
		 */
		private final boolean hasNextUserAndObject()
		{
			if (this.nextData == null)
				return false;
			if (this.nextData.hasNext())
				return true;
			this.loadNextData();
			return this.hasNextUserAndObject();
		}
		
		private final void loadNextData()
		{
			while (userIds.hasNext()) {
				Integer userId = userIds.next();
				// Each key comes from the map itself, so get finds an entry; a null set stored as
				// a value would throw NullPointerException on iterator().
				UserIdData<T> data = new UserIdData<T>(userId, this.idsByUser.get(userId).iterator());
				if (data.hasNext()) {
					this.nextData = data;
					return;
				} // else - userId has no ids: empty set
			}
			this.nextData = null;
		}
		
		/**
		 * Advances to a user with a remaining value if the current one is exhausted, and throws
		 * NoSuchElementException when no pairs remain.
		 */
		private final void ensureNextData()
		{
			if (this.nextData == null) throw new NoSuchElementException();
			if (this.nextData.hasNext()) return;
			this.loadNextData();
			if (this.nextData == null) throw new NoSuchElementException();
		}
		
		private final Integer nextUserId()
		{
			this.ensureNextData();
			return this.nextData.userId();
		}
		
		private final T nextObject()
		{
			this.ensureNextData();
			return this.nextData.next();
		}
		
		@Override
		protected final JdbcUtil.BatchUpdateIteration<PreparedStatement> getBatchUpdateInput()
		{
			return new JdbcUtil.BatchUpdateIteration<PreparedStatement>()
			{
				@Override
				public final boolean hasNext()
				{
					return hasNextUserAndObject();
				}
				@Override
				public final boolean handleNext(PreparedStatement stmt) throws SQLException, NoSuchElementException
				{
					// Java evaluates arguments left to right, so nextUserId advances to the right
					// user first and nextObject then takes a value from that same user, keeping
					// the pair matched.
					handleUserIdAndObject(stmt, nextUserId(), nextObject());
					return true;
				}
			};
		}
		
		protected abstract void handleUserIdAndObject(PreparedStatement stmt, Integer userId, T obj) throws SQLException;
	}

	/**
	 * Sets a status column to 1 or 0 for each recipient and guid pair; the parameter order fits
	 * both the read and flag update statements, and subclasses choose which one through getSql.
	 */
	private static abstract class ForEachUserIdSetCommonStatusByGuids extends ForEachUserIdSetBatchUpdateTransactionCallback<String>
	{
		private final boolean statusOn;

		private ForEachUserIdSetCommonStatusByGuids(Map<Integer,Set<String>> guidsByUser, boolean statusOn)
		{
			super(guidsByUser);
			this.statusOn = statusOn;
		}
		@Override
		protected final void handleUserIdAndObject(PreparedStatement stmt, Integer userId, String guid) throws SQLException
		{
			stmt.setInt(1, this.statusOn ? 1 : 0);
			stmt.setInt(2, userId);
			stmt.setString(3, guid);
		}
	}

	private static final class SetReadStatusByGuids extends ForEachUserIdSetCommonStatusByGuids
	{
		private SetReadStatusByGuids(Map<Integer,Set<String>> guidsByUser, boolean statusOn) { super(guidsByUser, statusOn); }
		@Override
		protected final String getSql() { return SQL_setReadStatusByGuid; }
	}
	
	private static final class SetFlagStatusByGuids extends ForEachUserIdSetCommonStatusByGuids
	{
		private SetFlagStatusByGuids(Map<Integer,Set<String>> guidsByUser, boolean statusOn) { super(guidsByUser, statusOn); }
		@Override
		protected final String getSql() { return SQL_setFlagStatusByGuid; }
	}
	
	/**
	 * Marks every notification of a user for each given document as read, one statement per (user,
	 * document) pair.
	 */
	private static final class MarkReadByDocumentIds extends ForEachUserIdSetBatchUpdateTransactionCallback<String>
	{
		private MarkReadByDocumentIds(Map<Integer,Set<String>> docIdsByUser) { super(docIdsByUser); }
		@Override
		protected final String getSql() { return SQL_markReadByDocId; }
		@Override
		protected final void handleUserIdAndObject(PreparedStatement stmt, Integer userId, String docId) throws SQLException
		{
			stmt.setInt(1, 1);
			stmt.setInt(2, userId);
			stmt.setString(3, docId);
		}
	}

	/**
	 * Marks all of each user's notifications read, one statement per user id.
	 */
	private static final class MarkAllRead extends ForEachUserIdBatchUpdateTransactionCallback
	{
		private MarkAllRead(Set<Integer> userIds)
		{
			super(userIds);
		}
		
		@Override
		protected final String getSql()
		{
			return SQL_markAllReadByUser;
		}
		
		@Override
		protected final void handleUserId(PreparedStatement stmt, Integer userId) throws SQLException
		{
			stmt.setInt(1, 1);
			stmt.setInt(2, userId.intValue());
		}
	}

	/**
	 * Binding the recipient id with the guid means a guid only deletes a row that belongs to that
	 * user.
	 */
	private static final class DeleteByGuids extends ForEachUserIdSetBatchUpdateTransactionCallback<String>
	{
		private DeleteByGuids(Map<Integer,Set<String>> guidsByUser) { super(guidsByUser); }
		@Override
		public final String getSql() { return SQL_deleteByGuid; }
		@Override
		protected final void handleUserIdAndObject(PreparedStatement stmt, Integer userId, String guid) throws SQLException
		{
			stmt.setInt(1, userId.intValue());
			stmt.setString(2, guid);
		}
	}
	
	/**
	 * Deletes each user's rows that are read (1) and unflagged (0); flagged notifications are kept
	 * even when read.
	 */
	private static final class DeleteReadAndUnflagged extends ForEachUserIdBatchUpdateTransactionCallback
	{
		private DeleteReadAndUnflagged(Set<Integer> userIds)
		{
			super(userIds);
		}
		
		@Override
		protected final String getSql()
		{
			return SQL_deleteReadByUser;
		}
		
		@Override
		protected final void handleUserId(PreparedStatement stmt, Integer userId) throws SQLException
		{
			stmt.setInt(1, 1);
			stmt.setInt(2, userId.intValue());
			stmt.setInt(3, 0);
		}
	}
	
	/**
	 * Created eagerly; the private constructor makes this the only instance.
	 */
	private static final SqlDbNotificationRecordManager instance = new SqlDbNotificationRecordManager();
	
	public static final SqlDbNotificationRecordManager getInstance()
	{
		return SqlDbNotificationRecordManager.instance;
	}
	
	/**
	 * RECIPIENTID is converted with Integer.MIN_VALUE and AUTHORID with 0 as the default argument.
	 * A status counts as true only when it equals 1. DATE goes through Timestamp.valueOf, which
	 * needs the yyyy-mm-dd hh:mm:ss[.f] form and throws IllegalArgumentException on null or other
	 * text.
	 */
	private static final NotificationRecord getNotificationRecord(Map<String,String> rowData)
	{
		return NotificationRecord.createInstance(
			rowData.get("GUID"),
			NativeTypeConversion.stringToInt(rowData.get("RECIPIENTID"), Integer.MIN_VALUE), 
			rowData.get("DOCUMENTID"), 
			NativeTypeConversion.stringToInt(rowData.get("AUTHORID"), 0), 
			rowData.get("EVENTTYPE"), 
			new Date(Timestamp.valueOf(rowData.get("DATE")).getTime()),
			NativeTypeConversion.stringToInt(rowData.get("READSTATUS"), 0) == 1,
			NativeTypeConversion.stringToInt(rowData.get("FLAGSTATUS"), 0) == 1);
	}

	private SqlDbNotificationRecordManager()
	{
	}
		
	@Override
	public final void init() throws CannotInitializeException
	{
		// Any exception from checking or installing the table is passed to throwExceptionFromInit
		// instead of propagating directly.
		try {
			this.checkAndInstallIfNecessary();
		} catch (Exception e) {
			this.throwExceptionFromInit(e);
		}
	}
	
	@Override
	public final Map<Integer,NotificationRecord> add(NewNotificationRecord record)
	{
		// All recipient rows go into one batch; the created records are gathered while the rows
		// are bound.
		InsertUserRowsBatchIteration iteration = new InsertUserRowsBatchIteration(record);
		this.doBatchUpdate(SQL_addNotifications, iteration);
		return iteration.getRecordsCreated();
	}
	
	@Override
	public final void markReadByNotificationGuids(Map<Integer,Set<String>> guidsByUser)
	{
		this.setReadStatusByNotificationGuids(guidsByUser, true);
	}
	
	@Override
	public final void markUnreadByNotificationGuids(Map<Integer,Set<String>> guidsByUser)
	{
		this.setReadStatusByNotificationGuids(guidsByUser, false);
	}
	
	@Override
	public final void flagByNotificationGuids(Map<Integer,Set<String>> guidsByUser)
	{
		this.setFlagStatusByNotificationGuids(guidsByUser, true);
	}
	
	@Override
	public final void unflagByNotificationGuids(Map<Integer,Set<String>> guidsByUser)
	{
		this.setFlagStatusByNotificationGuids(guidsByUser, false);
	}
	
	@Override
	public final void markReadByDocumentIds(Map<Integer,Set<String>> docIdsByUser)
	{
		// All (user, document) pairs run inside a single transaction.
		JdbcUtil.singleTransaction(getConnectionProvider(), new MarkReadByDocumentIds(docIdsByUser));
	}
	
	@Override
	public final void markAllRead(Set<Integer> userIds)
	{
		JdbcUtil.singleTransaction(getConnectionProvider(), new MarkAllRead(userIds));
	}
	
	@Override
	public final void deleteByNotificationGuids(Map<Integer,Set<String>> guidsByUser)
	{
		JdbcUtil.singleTransaction(getConnectionProvider(), new DeleteByGuids(guidsByUser));
	}
	
	@Override
	public final void deleteRead(Set<Integer> userIds)
	{
		JdbcUtil.singleTransaction(getConnectionProvider(), new DeleteReadAndUnflagged(userIds));
	}

	@Override
	public final void deleteOlderThan(Date date)
	{
		// The type names pair with the values by position: date as TIMESTAMP and 0 as INT for
		// FLAGSTATUS, so only older unflagged rows are removed.
		List<JdbcUtil.PreparedStatementArgument> arguments = JdbcUtil.getArgumentsFromTypesAndValues(
			Arrays.<String>asList("TIMESTAMP", "INT"), Arrays.<Serializable>asList(date, 0));
		this.doUpdate(SQL_deleteOlderThan, arguments);
	}
	
	@Override
	public final Iterator<NotificationRecord> getUnreadNotifications(int userId)
	{
		NotificationsListCallback callback = new NotificationsListCallback();
		// Binds the recipient id and 0 for READSTATUS, so only unread rows come back, newest
		// first.
		List<JdbcUtil.PreparedStatementArgument> arguments = JdbcUtil.getArguments(Arrays.<Integer>asList(userId, 0));
		this.doQuery(SQL_getNotificationsByUserAndReadStatus, arguments, callback);
		return callback.getNotifications().iterator();
	}
	
	@Override
	public final Iterator<NotificationRecord> getAllNotifications(int userId)
	{
		NotificationsListCallback callback = new NotificationsListCallback();
		List<JdbcUtil.PreparedStatementArgument> arguments = Collections.singletonList(JdbcUtil.getArgument(userId));
		this.doQuery(SQL_getNotificationsByUser, arguments, callback);
		return callback.getNotifications().iterator();
	}
	
	@Override
	public final int getUnreadCount(int userId)
	{
		// The collector is given 0 as its default value.
		JdbcUtil.SingleValueCollectorConsumer<Integer> callback = new JdbcUtil.SingleValueCollectorConsumer<Integer>("UNREADCOUNT", NativeTypeConversion.STRING2INTEGER, 0);
		List<JdbcUtil.PreparedStatementArgument> arguments = JdbcUtil.getArguments(Arrays.<Integer>asList(userId, 0));
		this.doQuery(SQL_getCount, arguments, callback);
		return callback.getValue().intValue();
	}
	
	@Override
	protected final InstallAction getInstallAction(int currentlyInstalledVersion)
	{
		final InstallAction action;
		// Examples: installed version 3 gives UPGRADE, 5 gives NONE, and any value outside 1 to 5,
		// such as 0 or 6, gives FRESH.
		switch (currentlyInstalledVersion)
		{
		case 1:
		case 2:
		case 3:
		case 4:
			action = InstallAction.UPGRADE;
			break;
		case VERSION:
			action = InstallAction.NONE;
			break;
		default:
			action = InstallAction.FRESH;
			break;
		}
		return action;
	}
	
	@Override
	protected final boolean mustDropExistingMainTable(int currentlyInstalledVersion)
	{
		// Returns true for the same 1 to 4 range that getInstallAction treats as UPGRADE.
		if (currentlyInstalledVersion >= 1 && currentlyInstalledVersion <= 4)
			return true;
		return false;
	}
	
	@Override
	protected final String getCreateMainTableSql()
	{
		return SQL_createMainTable;
	}
	
	@Override
	protected final String getMainTableName()
	{
		return MAIN_TABLE_NAME;
	}

	@Override
	protected final int getLatestVersion()
	{
		return VERSION;
	}
	
	/**
	 * Shared by markRead and markUnread, and runs every guid update in one transaction.
	 */
	private final void setReadStatusByNotificationGuids(Map<Integer,Set<String>> guidsByUser, boolean readStatus)
	{
		JdbcUtil.singleTransaction(getConnectionProvider(), new SetReadStatusByGuids(guidsByUser, readStatus));
	}
	
	private final void setFlagStatusByNotificationGuids(Map<Integer,Set<String>> guidsByUser, boolean flagStatus)
	{
		JdbcUtil.singleTransaction(getConnectionProvider(), new SetFlagStatusByGuids(guidsByUser, flagStatus));
	}
}
