/*
 * Replays journal records stored in a source database's tsi_record_log table through the
 * RecordLogProcessor base, then copies rows that the records do not carry. The nested record log
 * streams rows ordered by record_date, keeping one decoded record of lookahead and holding its
 * connection, statement and result set open until close or a failure. Its per-type counts come
 * from a second query on that same connection, run once at construction. Before replay the
 * target's ACL and group listeners are registered and a commit interval of 100 is set. After
 * replay, file data, collections and profile pictures are copied from the source, each step on its
 * own connection, and a final commit follows.
 */
package core.traction.db.admin;

import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.edit.PersonalDraftType;
import com.bralatix.sdk.util.JAXBCodec;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ProfilePicture;

import core.traction.Engine;
import core.traction.db.DbEngine;
import core.traction.db.jpa.JpaEntry;
import core.traction.db.jpa.JpaFileData;
import core.traction.db.jpa.JpaImageFileData;
import core.traction.db.jpa.JpaObjectCollection;
import core.traction.db.jpa.JpaObjectCollectionMember;
import core.traction.db.jpa.JpaPrivateDraft;
import core.traction.db.jpa.JpaUser;
import core.traction.db.jpa.JpaUserProfilePicture;
import core.traction.db.manager.RepositoryManager;
import core.traction.journal.record.JournalRecord;
import core.traction.journal.record.log.RecordLog;
import core.traction.journal.record.log.RecordLogProcessor;
import core.traction.journal.record.log.RecordLogStats;
import core.traction.sdk.db.SimpleJdbcParameters;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Rebuilds a database journal by replaying the records stored in the
 * record table of a source database (configured in the "jdbc_rebuild"
 * namespace), then copying file data, collections and user profile
 * pictures from that source database.
 */
public class DbJournalRebuilder extends RecordLogProcessor {
	
	/**
	 * Shared by every record log instance; findNext unmarshals each record_content string with it.
	 * It is built for the record and content token packages, with null passed as the schema.
	 */
	private static final JAXBCodec<JournalRecord> REBUILD_RECORDS =
		JAXBCodec.forPackagesAndSchema(
			"core.traction.journal.record:"
			+ "core.traction.journal.content.token",
		null);
	
	/**
	 * Forward-only iterator over the record table. The result set stays open across calls, so this
	 * log must be closed (or hit a failure) to release the source connection.
	 */
	private static class RecordLogFromDbRecordTable extends RecordLog {
		
		private Connection conn;
		private Statement stmt;
		private ResultSet rs;
		/**
		 * One-record lookahead: findNext fills it before next() hands out the previous value, so
		 * hasNext() is just a null check. It stays null if opening the query fails, so such a log
		 * reports no records.
		 */
		private JournalRecord next;
		private final RecordLogStats stats;
		
		/**
		 * Generate a record log from the database's record table,
		 * ordered by record date.
		 */
		private RecordLogFromDbRecordTable(
			final SimpleJdbcParameters sourceJdbc)
		{
			final StringBuilder buf = new StringBuilder();
			buf.append("select record_content ");
			buf.append("from tsi_record_log ");
			buf.append("order by record_date asc ");
			
			try {
				// When anything here throws, cleanUpAndRelease nulls conn, so the stats query
				// below then fails on the null connection, is caught there, and yields empty
				// counts rather than an exception from the constructor.
				this.conn = getConnection(sourceJdbc);
				this.stmt = this.conn.createStatement();
				this.rs = stmt.executeQuery(buf.toString());
				this.next = this.findNext();
			} catch (Exception e) {
				Logger.getLogger(DbJournalManager.class.getName()).
				    log(Level.SEVERE, null, e);
				cleanUpAndRelease();
			}
			
			// Now get the counts of records:
			this.stats = this.loadStatsFromDb();
		}
		
		/**
		 * Advances the shared result set by one row and decodes its only column. It returns null
		 * once the rows run out, which is what ends iteration.
		 */
		private final JournalRecord findNext()
			throws SQLException
		{
			if ( this.rs.next() ) {
				final String content = this.rs.getString(1);
				return REBUILD_RECORDS.load(content);
			} else {
				return null;
			}
		}
		
		@Override
		public boolean hasNext() {
			return this.next != null;
		}

		@Override
		public JournalRecord next() {
			// The record returned is the one decoded on the previous call; the row read here is
			// for the following call. A failure while decoding that row releases everything and
			// surfaces as an unchecked exception, even though the returned record was already
			// valid.
			JournalRecord ret = this.next;
			try {
				this.next = this.findNext();
				return ret;
			} catch (Exception e) {
				Logger.getLogger(DbJournalManager.class.getName()).
				    log(Level.SEVERE, null, e);
				cleanUpAndRelease();
				throw new RuntimeException(e);
			}
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		/**
		 * Close this database connection.
		 */
		@Override
		public void close() {
			cleanUpAndRelease();
		}
		
		/**
		 * Releases in reverse order of opening: result set, then statement, then connection. The
		 * fields are cleared afterwards, so getLocation reports a null connection from then on.
		 */
		private final void cleanUpAndRelease() {
			JdbcUtil.closeResultSet(rs);
			JdbcUtil.closeStatement(stmt);
			JdbcUtil.releaseConnection(conn);
			
			this.rs = null;
			this.stmt = null;
			this.conn = null;
		}
		
		/**
		 * Counts rows per record_type with a separate statement while the main result set is still
		 * open on the same connection. Any failure, including one part way through the rows,
		 * returns the counts gathered so far.
		 */
		private final RecordLogStats loadStatsFromDb() {
			final RecordLogStats ret = new RecordLogStats();
			final String sql = 
				"select record_type, count(*) " 
				+ "from tsi_record_log " 
				+ "group by record_type ";
			
			Statement stmt = null;
			ResultSet rs = null;
			
			try {
				stmt = this.conn.createStatement();
				rs = stmt.executeQuery(sql);
				
				while ( rs.next() ) {
	                String type = rs.getString(1);
	                // The last six characters of each record_type are dropped, and the rest must
	                // match a JournalRecord.Type constant name exactly; for example a
	                // ten-character value keeps its first four. A value shorter than six
	                // characters or with no matching constant throws, which ends the loop through
	                // the catch below.
	                type = type.substring(0, type.length() - 6);
	                final int count = rs.getInt(2);
	                
	                final JournalRecord.Type etype = 
	                	Enum.valueOf(JournalRecord.Type.class, type);
	                ret.countType(etype, count);
	                
	                Debug.records.println(
	                	"Identified ", count,
	                	" records of type ", etype,
	                	" for rebuild."
	                );
				}
			} catch (Exception ex) {
				Debug.err.println(
					"getStats() caught: " + ex.getMessage()
				);
				return ret;
			} finally {
				JdbcUtil.closeResultSet(rs);
				JdbcUtil.closeStatement(stmt);
			}
			
			return ret;
		}
		
		/**
		 * @return The record counts per type loaded from the
		 * record table.
		 */
		@Override
		public RecordLogStats getStats() {
			return this.stats;
		}
		
		/**
		 * @return a descriptive location of the source connection.
		 */
		@Override
		public final String getLocation() {
			// Uses the connection's own toString, so the text depends on the driver and reads
			// "null" once the log has been released.
			return "DB connection (" + this.conn + ")";
		}
	}
	
	/**
	 * Every copy step after replay opens fresh connections from these parameters via
	 * getConnection.
	 */
	private final SimpleJdbcParameters sourceJdbc;
	
	/**
	 * Reads the source database parameters from the "jdbc_rebuild" namespace of the engine's
	 * journal configuration, so Engine.journal must already be set up.
	 */
	public DbJournalRebuilder() {
		this(getSourceJdbcVal());
	}
	
	public DbJournalRebuilder(final SimpleJdbcParameters sourceJdbc) {
		// The record log is built before this class's fields are set, so the source connection is
		// opened and the record query runs here, at construction, not when processing starts.
		super(new RecordLogFromDbRecordTable(sourceJdbc));
		this.sourceJdbc = sourceJdbc;
	}
	
	
	/**
	 * Runs before the first record is replayed, so ACL and group changes made by replayed records
	 * reach the registered listeners.
	 */
	@Override
	protected void onBeforeProcess() {
		DbEngine.getCurrentDbJournalInfo().admin().getAclManager().
			addAclAndGroupChangeEventListeners();
		DbEngine.getRepositoryQueryManager().setCommitInterval(100);
	}
	
	@Override
	protected void onProcessComplete() {
		try {
		// Runs only after every record is replayed, because collections, pictures and drafts look
		// up users and entries that the replay creates. The final commit picks up objects stored
		// since the last interval commit; an SQLException is logged and rethrown unchecked, and the
		// rest of the steps and that commit are skipped.
		this.processFileData();
		this.processCollections();
		this.processUserProfiles();
		this.processPrivateDrafts();
		
		DbEngine.getRepositoryQueryManager().commitTransaction();
		} 
		catch (SQLException ex) {
			Logger.getLogger(DbJournalManager.class.getName()).
				log(Level.SEVERE, null, ex);
			throw new RuntimeException(ex);
		}
	}

	private static final SimpleJdbcParameters getSourceJdbcVal() {
		return SimpleJdbcParameters.loadRequiredInstanceForDriver(
			Engine.journal.
				getJournalConfig().getConfiguration().
					getNamespace("jdbc_rebuild"));
	}

	/**
	 * Joins each collection to its owner so the owner's user_id can be looked up in the target
	 * journal. Collections whose owner is not found are reported and skipped, and the others are
	 * stored with their members already attached.
	 */
	private final void processCollections()
		throws SQLException
	{
		final StringBuilder buf = new StringBuilder();
		buf.append("select b.object_id, a.user_id, ");
		buf.append("b.collection_title, b.collection_number, ");
		buf.append("b.current_collection ");
		buf.append("from tsi_collection b, tsi_user a ");
		buf.append("where a.object_id = b.user_id ");
		
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		final RepositoryManager repmgr = 
			DbEngine.getRepositoryTransactionManager();
		
		try {
			conn = this.getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(buf.toString());
			
			while ( rs.next() ) {
				
				final String collId = rs.getString(1);
				final int userid = rs.getInt(2);
				final String title = rs.getString(3);
				final int collNumber = rs.getInt(4);
				final String isCurrent = rs.getString(5);
				// Only the exact string "1" marks the current collection; "0" or any other value
				// gives false.
				final boolean current = isCurrent.equals("1");
				
				final JpaUser user = 
					repmgr.getUserManager().getUserById(userid);
				if ( user == null ) {
					Debug.err.println(
						"No User with id = " + userid 
						+ " found in target journal"
					);
					continue;
				}
				
				final JpaObjectCollection collection = 
					JpaObjectCollection.newObjectCollection(
						user, collNumber, title, current);
				// Member rows are read over a second connection opened inside this loop while this
				// method's own result set is still open.
				this.setCollectionMembers(collId, collection);
				
				// Now store the collection:
				repmgr.storeObject(collection);
			}
		}
		finally {
			JdbcUtil.closeResultSet(rs);
			JdbcUtil.closeStatement(stmt);
			JdbcUtil.releaseConnection(conn);
		}
	}
	
	/**
	 * Resolves each member through tsi_id to a project and entry pair and looks that exact entry
	 * up in the target. Members whose entry is missing are reported and skipped, so a stored
	 * collection can have fewer members than its source. Member numbers and item ids are copied as
	 * they are.
	 */
	private final void setCollectionMembers(
		final String collectionId,
		final JpaObjectCollection collection)
		throws SQLException
	{
		final StringBuilder buf = new StringBuilder();
		buf.append("select a.project_id, a.entry_id, ");
		buf.append("b.member_number, b.member_itemid ");
		buf.append("from tsi_collection_member b, tsi_id a ");
		buf.append("where a.object_id = b.member_id ");
		buf.append("and b.collection_id = ? ");
		
		final RepositoryManager repmgr = 
			DbEngine.getRepositoryTransactionManager();
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			conn = this.getConnection();
			stmt = conn.prepareStatement(buf.toString());
			stmt.setString(1, collectionId);
			rs = stmt.executeQuery();
			
			while ( rs.next() ) {
				final int projId = rs.getInt(1);
				final int entryId = rs.getInt(2);
				final int memNum = rs.getInt(3);
				final int itemId = rs.getInt(4);
				
				final JpaEntry entry = 
					repmgr.getEntryManager().getExactEntry(projId, entryId);
				if ( entry == null ) {
					Debug.err.println(
						"Could not find an entry with project id = "
						+ projId + " and entry = " + entryId
					);
					continue;
				}

				final JpaObjectCollectionMember member
					=
				JpaObjectCollectionMember.newCollectionMember(
					collection, memNum, entry, itemId);
				collection.addMember(member);
			}
		}
		finally {
			JdbcUtil.closeResultSet(rs);
			JdbcUtil.closeStatement(stmt);
			JdbcUtil.releaseConnection(conn);
		}
	}
	
	/**
	 * Creates one profile picture per source row for users found in the target journal, stamped
	 * with the current time rather than a source date. Each of the six image versions is fetched
	 * over this method's connection; a version id with no image row gives null, which is passed to
	 * setVersion as is.
	 */
	private final void processUserProfiles() 
		throws SQLException
	{
		final StringBuilder buf = new StringBuilder();
		buf.append("select a.user_id, b.file_name, ");
		buf.append("b.original_file, b.large_file, ");
		buf.append("b.medium_file, b.small_file, ");
		buf.append("b.tiny_file, b.edit_file ");
		buf.append("from tsi_user_profilepic b, tsi_user a ");
		buf.append("where a.object_id = b.user_id ");
		
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		final RepositoryManager repmgr = 
			DbEngine.getRepositoryTransactionManager();
		
		try {
			conn = this.getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(buf.toString());
			
			while ( rs.next() ) {
				
				final int userid = rs.getInt(1);
				final String filename = rs.getString(2);
				
				final JpaUser user = 
					repmgr.getUserManager().getUserById(userid);
				if ( user == null ) {
					Debug.err.println(
						"No User with id = " + userid 
						+ " found in target journal"
					);
					continue;
				}

				final JpaUserProfilePicture picture =
					new JpaUserProfilePicture(
						new Date(),
						filename,
						user
					);
				
				final String origFileId = rs.getString(3);
				final JpaImageFileData orig = 
					this.getImage(origFileId, conn);
				picture.setVersion(orig, ProfilePicture.DisplayType.ORIGINAL);
				
				final String largeFileId = rs.getString(4);
				final JpaImageFileData large = 
					this.getImage(largeFileId, conn);
				picture.setVersion(large, ProfilePicture.DisplayType.LARGE);
				
				final String mediumFileId = rs.getString(5);
				final JpaImageFileData medium = 
					this.getImage(mediumFileId, conn);
				picture.setVersion(medium, ProfilePicture.DisplayType.MEDIUM);
				
				final String smallFileId = rs.getString(6);
				final JpaImageFileData small = 
					this.getImage(smallFileId, conn);
				picture.setVersion(small, ProfilePicture.DisplayType.SMALL);
				
				final String tinyFileId = rs.getString(7);
				final JpaImageFileData tiny = 
					this.getImage(tinyFileId, conn);
				picture.setVersion(tiny, ProfilePicture.DisplayType.TINY);
				
				final String editFileId = rs.getString(8);
				final JpaImageFileData edit = 
					this.getImage(editFileId, conn);
				picture.setVersion(edit, ProfilePicture.DisplayType.EDIT);
				
				// Now store the profile picture:
				repmgr.storeObject(picture);
			}
		}
		finally {
			JdbcUtil.closeResultSet(rs);
			JdbcUtil.closeStatement(stmt);
			JdbcUtil.releaseConnection(conn);
		}
	}
	
	/**
	 * Looks up one image row by object id and builds image data dated now. byte_size (column 2) is
	 * not read. Returns null when no row matches, and uses only the first row if several do.
	 */
	private final JpaImageFileData getImage(
		final String id, 
		final Connection conn)
		throws SQLException
	{
		final String sql = "select file_name, byte_size, "
			+ "width, height, content_type, content "
			+ "from tsi_image_file_data "
			+ "where object_id = ?";
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, id);
			rs = stmt.executeQuery();
			if ( !rs.next() ) {
				return null;
			} else {
				final String fileName = rs.getString(1);
				final int width = rs.getInt(3);
				final int height = rs.getInt(4);
				final String contentType = rs.getString(5);
				final byte[] content = rs.getBytes(6);
				
				final JpaImageFileData data
					=
				JpaImageFileData.newImage(
					fileName, 
					new Date(), 
					width, 
					height, 
					contentType, 
					content
				);
				return data;
			}
		}
		finally {
			JdbcUtil.closeResultSet(rs);
			JdbcUtil.closeStatement(stmt);
		}
	}
	
	/**
	 * Collects property name and value pairs for one object id. With no ORDER BY, if a name
	 * appears twice the value kept is whichever row comes last, which the database decides.
	 */
	private final Map<String, String> getDraftProperties(
		final String draftId,
		final Connection conn)
		throws SQLException
	{
		final HashMap<String, String> props = new HashMap<String, String>();
		final StringBuilder buf = new StringBuilder();
		
		buf.append("select p.prop_name, pv.propvalue ");
		buf.append("from tsi_object_property p, ");
		buf.append("tsi_property_value pv ");
		buf.append("where p.object_id = ? ");
		buf.append("and p.prop_id = pv.prop_id ");
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			stmt = conn.prepareStatement(buf.toString());
			stmt.setString(1, draftId);
			rs = stmt.executeQuery();
			while ( rs.next() ) {
				final String key = rs.getString(1);
				final String value = rs.getString(2);
				props.put(key, value);
			}
		}
		finally {
			JdbcUtil.closeResultSet(rs);
			JdbcUtil.closeStatement(stmt);
		}
		
		return props;
	}
	
	/**
	 * Copies each pair onto the draft; HashMap iteration order is unspecified, so the order of
	 * setProperty calls is too.
	 */
	private final void setDraftProperties(
		final JpaPrivateDraft draft,
		final Map<String, String> props)
	{
		for ( Map.Entry<String, String> entry : props.entrySet() ) {
			final String key = entry.getKey();
			final String value = entry.getValue();
			draft.setProperty(key, value);
		}
	}
	
	/**
	 * Copies every file row that has a matching tsi_object row; the inner join drops file rows
	 * without one. The temporary name, description and content are carried over unchanged.
	 */
	private final void processFileData()
		throws SQLException
	{
		final StringBuilder buf = new StringBuilder();
		buf.append("select f.temp_name, ");
		buf.append("f.file_name, f.byte_size, ");
		buf.append("f.description, ");
		buf.append("f.content_type, f.content, ");
		buf.append("t.record_time ");
		buf.append("from tsi_file_data f, tsi_object t ");
		buf.append("where f.object_id = t.object_id ");
		
		Statement stmt = null;
		ResultSet rs = null;
		Connection conn = null;
		final RepositoryManager repmgr = 
			DbEngine.getRepositoryTransactionManager();
		
		try {
			conn = this.getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(buf.toString());
			
			while ( rs.next() ) {
				
				final String tempName = rs.getString(1);
				final String fileName = rs.getString(2);
				final String description = rs.getString(4);
				final String contentType = rs.getString(5);
				final byte[] content = rs.getBytes(6);
				// The full record_time, including the time of day, is kept. The byte_size column
				// is not read.
				final Date recordTime = rs.getTimestamp(7);
				
				final JpaFileData file =
					new JpaFileData(
						tempName,
						fileName,
						recordTime,
						description,
						contentType,
						content
					);
				
				repmgr.storeObject(file);
			}
		}
		finally {
			JdbcUtil.closeResultSet(rs);
			JdbcUtil.closeStatement(stmt);
			JdbcUtil.releaseConnection(conn);
		}
	}
	
	private void processPrivateDrafts()
		throws SQLException
	{
		Connection conn = null;
		try {
			conn = this.getConnection();
		} finally {
			JdbcUtil.releaseConnection(conn);
		}
	}
	
	/**
	 * Copies auto-saved drafts: the query keeps only rows with auto_save '1', so autoSave is true
	 * for every row read. Owners missing from the target are reported and skipped, and each stored
	 * draft gets the properties read for its source object id.
	 */
	private void processAutoSaves(final Connection conn)
		throws SQLException
	{
		final StringBuilder buf = new StringBuilder();
		buf.append("select a.user_id, b.object_id, b.draft_id, ");
		buf.append("b.auto_save, b.last_modified, b.content ");
		buf.append("from tsi_private_draft b, tsi_user a ");
		buf.append("where a.object_id = b.user_id ");
		buf.append("and auto_save = '1' ");
		
		Statement stmt = null;
		ResultSet rs = null;
		final RepositoryManager repmgr = 
			DbEngine.getRepositoryTransactionManager();
		
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(buf.toString());
			
			while ( rs.next() ) {
				
				final int userid = rs.getInt(1);
				final String objectId = rs.getString(2);
				final String autoSaveStr = rs.getString(4);
				final boolean autoSave = autoSaveStr.equals("1");
				// getDate yields a java.sql.Date, so under the JDBC convention the time of day of
				// last_modified is not carried over, unlike record_time in processFileData.
				final Date lastModified = rs.getDate(5);
				final String content = rs.getString(6);
				
				final JpaUser user = 
					repmgr.getUserManager().getUserById(userid);
				if ( user == null ) {
					Debug.err.println(
						"No User with id = " + userid 
						+ " found in target journal"
					);
					continue;
				}
				
				// The draft type is left unset:
				final PersonalDraftType type = null;
				final JpaPrivateDraft draft =
				JpaPrivateDraft.newPrivateDraft(
					user, 
					type,
					autoSave, 
					content, 
					lastModified,
					null
				);
				this.setDraftProperties(
					draft, 
					this.getDraftProperties(objectId, conn)
				);
				
				// Now store the private draft:
				repmgr.storeObject(draft);
			}
		}
		finally {
			JdbcUtil.closeResultSet(rs);
			JdbcUtil.closeStatement(stmt);
		}
	}
	
	/**
	 * Copies manually saved drafts whose object_id is not named as the draft_id of any draft row.
	 * nvl turns null draft_id values into 'X' because a single NULL inside a NOT IN list would
	 * make the condition unknown and return no rows at all.
	 */
	private void processManualSaves(final Connection conn)
		throws SQLException
	{
		final StringBuilder buf = new StringBuilder();
		buf.append("select a.user_id, b.object_id, b.draft_id, ");
		buf.append("b.auto_save, b.last_modified, b.content ");
		buf.append("from tsi_private_draft b, tsi_user a ");
		buf.append("where a.object_id = b.user_id ");
		buf.append("and b.auto_save = '0' ");
		buf.append("and b.object_id not in ");
		buf.append("(select nvl(draft_id,'X') ");
		buf.append("from tsi_private_draft) ");
		
		Statement stmt = null;
		ResultSet rs = null;
		final RepositoryManager repmgr = 
			DbEngine.getRepositoryTransactionManager();
		
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(buf.toString());
			
			while ( rs.next() ) {
				final int userid = rs.getInt(1);
				final String objectId = rs.getString(2);
				final String autoSaveStr = rs.getString(4);
				final boolean autoSave = autoSaveStr.equals("1");
				final Date lastModified = rs.getDate(5);
				final String content = rs.getString(6);
				
				final JpaUser user = 
					repmgr.getUserManager().getUserById(userid);
				if ( user == null ) {
					Debug.err.println(
						"No User with id = " + userid 
						+ " found in target journal"
					);
					continue;
				}
				
				// The draft type is left unset:
				final PersonalDraftType type = null;
				final JpaPrivateDraft draft =
				JpaPrivateDraft.newPrivateDraft(
					user, 
					type, 
					autoSave, 
					content, 
					lastModified,
					null
				);
				// Sets the last-modified date again after construction, using the same date-only
				// value passed to newPrivateDraft.
				draft.setLastModified(lastModified);
				final Map<String, String> properties
					=
				this.getDraftProperties(objectId, conn);
				this.setDraftProperties(draft, properties);
				
				// Now store the private draft:
				repmgr.storeObject(draft);
			}
		}
		finally {
			JdbcUtil.closeResultSet(rs);
			JdbcUtil.closeStatement(stmt);
		}
	}
	
	/**
	 * Builds and stores one draft from the row with the given object id, with no draft type, and
	 * returns it. Returns null without storing anything when no row matches.
	 */
	private JpaPrivateDraft makeDraft(
		final String id, 
		final JpaUser user, 
		final Connection conn)
		throws SQLException
	{
		final String sql = 
			"select content, last_modified, auto_save "
			+ "from tsi_private_draft where object_id = ? ";
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		final RepositoryManager repmgr = 
			DbEngine.getRepositoryTransactionManager();
		
		try {
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, id);
			rs = stmt.executeQuery();
			
			if ( !rs.next() ) {
				return null;
			}
			
			final String content = rs.getString(1);
			final Date modDate = rs.getDate(2);
			final String autoSaveStr = rs.getString(3);
			final boolean autoSave = autoSaveStr.equals("1");
			
			final PersonalDraftType type = null;
			final JpaPrivateDraft draft =
			JpaPrivateDraft.newPrivateDraft(
				user, 
				type, 
				autoSave, 
				content, 
				modDate,
				null
			);
			draft.setLastModified(modDate);
			repmgr.storeObject(draft);
			return draft;
		}
		finally {
			JdbcUtil.closeResultSet(rs);
			JdbcUtil.closeStatement(stmt);
		}
	}
	
	/**
	 * Each call opens a new connection; callers release it in their finally blocks.
	 */
	private Connection getConnection()
		throws SQLException
	{
		return getConnection(this.sourceJdbc);
	}
	
	private static Connection getConnection(
		final SimpleJdbcParameters sourceJdbc)
		throws SQLException
	{
		return sourceJdbc.getConnection();
	}
}
