/*
 * Records each user's last-active time as one row per user id in a single SQL table, reached
 * through a process-wide singleton. init installs the table through the inherited
 * check-and-install routine. When that routine reports an action, init seeds a row for every user
 * the engine knows, stamped with the current time. The remaining methods insert, update or read
 * rows through prepared-statement arguments. The inactivity query maps matching rows back to user
 * objects through the engine's user lookup.
 */
package tsi.admin;

import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.props.NativeTypeConversion;

import core.traction.Engine;
import core.traction.journal.atom.User_;
import core.traction.sdk.db.AbstractSqlDbRecordManager;
import core.traction.util.bootstrap.CannotInitializeException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Consumer;

/**
 * 
 * Implementation of AccountActivityTracker which
 * uses a database to store the persistent data.
 *
 */
public final class SqlDbAccountActivityTracker extends AbstractSqlDbRecordManager implements AccountActivityTracker {
	
	private final static SqlDbAccountActivityTracker instance = new SqlDbAccountActivityTracker();

	public static final SqlDbAccountActivityTracker getInstance() { return instance; }
	
	private static final int VERSION = 1;
	
	private static final String MAIN_TABLE_NAME = "TSI_USER_LASTACTIVE";
	private static final String SQL_createMainTable = 
			"create table " + MAIN_TABLE_NAME + " ( " +
			"USERID          int           primary key, " +
			"DATE            timestamp     not null" +
			")";
	
	private static final String SQL_insertLastActive = "insert into " + MAIN_TABLE_NAME + " values (?, ?)";
	
	private static final String SQL_updateLastActive = "update " + MAIN_TABLE_NAME + " set DATE = ? where USERID = ?";
	
	private static final String SQL_getLastActive = "select * from " + MAIN_TABLE_NAME + " where USERID = ?";
	
	private static final String SQL_getUsersInactiveSince = "select * from " + MAIN_TABLE_NAME + " where DATE < ?";
	
	private SqlDbAccountActivityTracker() {}
	
	public final void init() throws CannotInitializeException {
		try {
			final InstallAction action = checkAndInstallIfNecessary();
			// Seeding runs only when the install routine reports an action other than NONE. With
			// getInstallAction below, that happens only for installed version 0.
			if (action != InstallAction.NONE) {
				initForAllUsers();
			}
		} catch (final Exception ex) { throwExceptionFromInit(ex); }
	}
	
	@Override
	protected final InstallAction getInstallAction(final int installedVersion) {
		// Installed version 0 gives FRESH. Every other value, including the current VERSION of 1,
		// gives NONE, so the existing table and rows are left alone.
		switch (installedVersion) {
			case 0:
				return InstallAction.FRESH;
			default:
				return InstallAction.NONE;
		}
	}

	@Override
	protected final boolean mustDropMainTable(final int installedVersion) {
		// Returns false for every installed version, so the main table is kept.
		return false;
	}

	@Override
	protected final String getCreateMainTableSql() { return SQL_createMainTable; }

	@Override
	protected final String getMainTableName() { return MAIN_TABLE_NAME; }

	@Override
	protected final int getCurrentVersion() { return VERSION; }

	/**
	 * Supplies one insert per remaining user to a batch update. Every row gets the same timestamp,
	 * converted once in the constructor.
	 */
	private final static class InsertUserRowsBatchIteration implements JdbcUtil.BatchUpdateIteration {

		/** Remaining users to insert a row for. */
		private final Iterator<? extends User_> users;

		/** Saved conversion of initial date to Sql-proper object. */
		private final Timestamp sqlDate;
		
		private InsertUserRowsBatchIteration(final Iterator<? extends User_> users, final Date initialDate) {
			this.users = users;
			this.sqlDate = JdbcUtil.date2timeStamp(initialDate);
		}
		
		@Override
		public final boolean hasNext() { return users.hasNext();}

		@Override
		public final boolean handleNext(final Statement stmt) throws SQLException, NoSuchElementException {
			// Parameters are bound by index, so only a PreparedStatement works. Any other
			// statement type is rejected with an IllegalArgumentException rather than the declared
			// SQLException.
			if (stmt instanceof PreparedStatement) {
				insertRow((PreparedStatement) stmt);
				return true;
			} else { throw new IllegalArgumentException("This operation requires a PreparedStatement."); }
		}
		
		private final void insertRow(final PreparedStatement stmt) throws SQLException, NoSuchElementException {
			// Each call consumes one user from the iterator, and the batch relies on hasNext to
			// stop in time. Binding USERID then DATE matches the insert's column order.
			final int userId = users.next().getId();
			stmt.setInt(1, userId);
			stmt.setTimestamp(2, sqlDate);
		}
		
	}

	private final void initForAllUsers() {
		// One Date is shared by all users, so a fresh install marks everyone as last active at
		// install time.
		final Date now = new Date();
		final InsertUserRowsBatchIteration iteration = new InsertUserRowsBatchIteration(Engine.atoms.getUsers().iterator(), now);
		doBatchUpdate(SQL_insertLastActive, iteration);
	}

	@Override
	public final void initLastActive(final User_ user, final Date lastActive) {
		// Types and values are paired by position and follow the insert's column order. Inserting
		// for a user who already has a row conflicts with the USERID primary key.
		final List<JdbcUtil.PreparedStatementArgument> args = JdbcUtil.getArgumentsFromTypesAndValues(
				Arrays.asList(new String[]{"INT", "TIMESTAMP"}),
				Arrays.asList(new Object[]{user.getId(), lastActive}));
		doUpdate(SQL_insertLastActive, args);
	}

	@Override
	public final void updateLastActive(final User_ user, final Date lastActive) {
		// The order is reversed from the insert because the update binds DATE first and USERID in
		// the where clause.
		final List<JdbcUtil.PreparedStatementArgument> args = JdbcUtil.getArgumentsFromTypesAndValues(
				Arrays.asList(new String[]{"TIMESTAMP", "INT"}),
				Arrays.asList(new Object[]{lastActive, user.getId()}));
		doUpdate(SQL_updateLastActive, args);
	}

	@Override
	public final Date getLastActive(final User_ user) {
		// Reads the DATE column of the matching row, converted by the collector from a SQL
		// timestamp to a Date.
		final JdbcUtil.SingleValueCollectorConsumer<Date> callback = new JdbcUtil.SingleValueCollectorConsumer<Date>("DATE", NativeTypeConversion.SQLTIMESTAMP2DATE, null);
		final List<JdbcUtil.PreparedStatementArgument> args = JdbcUtil.getArgumentsFromTypesAndValues(
				Arrays.asList(new String[]{"INT"}),
				Arrays.asList(new Integer[]{user.getId()}));
		doQuery(SQL_getLastActive, args, callback);
		return callback.getValue();
	}
	
	/**
	 * Gathers users from query rows one at a time. The list is filled only during doQuery, so it
	 * should be read after the query finishes.
	 */
	private final static class InactiveSinceCallback implements Consumer<Map<String,String>> {

		private final List<User_> list = new ArrayList<User_>();
		
		public List<? extends User_> getInactiveUsers() { return list; }
		
		@Override
		public final void accept(Map<String,String> rowData) {
			// -102 is used as the user id when the row has no parseable USERID
			final User_ user = Engine.atoms.getUser(NativeTypeConversion.string2int(rowData.get("USERID"), -102));
			// Rows whose user is not a named account, or is not active, are dropped from the
			// result.
			if (user.isNamedAccount() && user.isActive()) {
				list.add(user);
			}
		}
		
	}
	
	@Override
	public final Iterator<? extends User_> getUsersNotActiveSince(final Date since) {
		final InactiveSinceCallback callback = new InactiveSinceCallback();
		final List<JdbcUtil.PreparedStatementArgument> args = JdbcUtil.getArgumentsFromTypesAndValues(
				Arrays.asList(new String[]{"TIMESTAMP"}),
				Arrays.asList(new Date[]{since}));
		// The query uses a strict less-than on DATE. For example, a user last active exactly at
		// since is not returned; one active a second earlier is.
		doQuery(SQL_getUsersInactiveSince, args, callback);
		return callback.getInactiveUsers().iterator();
	}

}
