/*
 * Stores each user's private drafts in one SQL table, and in a second table links temporary-file
 * names to draft IDs. Reads build SQL from MessageFormat patterns plus WHERE clauses whose
 * placeholders must match, in count and order, the argument lists built beside them. Row callbacks
 * turn each row map into a PrivateDraftRecord, and reads with content then attach the draft's
 * temporary-file names. Saves delete and re-insert each draft and its file rows on one connection;
 * deletes run in a single transaction and add the removed drafts and file sizes to a stats
 * builder. Overridden install hooks supply the table, its DDL, the latest version (5) and the
 * upgrade steps for older versions.
 */
package core.traction.journal.draft;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.db.JdbcUtil.PreparedStatementArgument;
import com.bralatix.sdk.edit.PersonalDraftType;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.atom.User_;
import core.traction.journal.record.PrivateDraftRecord;
import core.traction.journal.record.UserField;
import core.traction.sdk.db.AbstractSqlDbRecordManager;
import core.traction.sdk.file.AbstractTempFile;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

public final class SqlDbPrivateDraftManager extends AbstractSqlDbRecordManager
  implements PrivateDraftManager {

  // Singleton

  private static final SqlDbPrivateDraftManager instance = new SqlDbPrivateDraftManager();

  /**
   * Returns the one instance created when the class loads; the private constructor keeps any other
   * from being made.
   */
  public static final SqlDbPrivateDraftManager getInstance() {
    return instance;
  }

  // Migration info

  private static final int VERSION = 5;

  // Draft table

  private static final String DRAFT_TABLE_NAME = "TSI_PRIVATE_DRAFT";

  /**
   * These names are shared by the DDL, the SQL fragments and the keys the row callbacks read from
   * each row map, so renaming one here changes all three uses together.
   */
  private static final String COLUMN_NAME_DRAFTID = "DRAFTID";
  private static final String COLUMN_NAME_USERID = "USERID";
  private static final String COLUMN_NAME_DATE = "DATE";
  private static final String COLUMN_NAME_TITLE = "TITLE";
  private static final String COLUMN_NAME_TYPE = "TYPE";
  private static final String COLUMN_NAME_SUBTYPE = "SUBTYPE";
  private static final String COLUMN_NAME_AUTOSAVED = "AUTOSAVED";
  private static final String COLUMN_NAME_FORMSTATE = "FORMSTATE";
  private static final String COLUMN_NAME_FILENAME = "FILENAME";
  private static final String COLUMN_NAME_CONTENT = "CONTENT";
  private static final String COLUMN_NAME_CONTENT_SNIPPET = "CONTENT_SNIPPET";

  /**
   * Matches the VARCHAR(250) width that both the main-table DDL and the upgrade's added column
   * give to CONTENT_SNIPPET.
   */
  private static final int CONTENT_SNIPPET_MAX_SIZE = 250;

  /**
   * Columns for reads without content: every column except the CONTENT CLOB. FORMSTATE is still
   * fetched, because createPrivateDraftRecordFromRow parses a record's properties and saved values
   * from it. A record read this way has a null content, since its row map holds no CONTENT key.
   */
  private static final List<String> selectedColumns() {
    return ImmutableList.of(
        COLUMN_NAME_DRAFTID,
        COLUMN_NAME_USERID,
        COLUMN_NAME_DATE,
        COLUMN_NAME_TITLE,
        COLUMN_NAME_TYPE,
        COLUMN_NAME_SUBTYPE,
        COLUMN_NAME_AUTOSAVED,
        COLUMN_NAME_FORMSTATE,
        COLUMN_NAME_CONTENT_SNIPPET /* not
                                     * COLUMN_NAME_CONTENT */
    );
  }

  /**
   * Produces "DRAFTID, USERID, ..., CONTENT_SNIPPET", which is substituted for {0} in the select
   * patterns below.
   */
  private static final String selectedColumnsComponent() {
    return StringUtil.join(selectedColumns(), ", ");
  }

  /**
   * The column order here is the positional order that SQL_saveDraft's ten unnamed placeholders
   * and getSaveDraftArguments rely on, because that insert lists no column names. FILENAME does
   * not belong here; it lives only in the temporary-file table.
   */
  private static final String SQL_createMainTable =
          // Create the main table
          "create table " + DRAFT_TABLE_NAME + " ( "
          + COLUMN_NAME_DRAFTID + "       CHAR(36)      PRIMARY KEY,"
          + COLUMN_NAME_USERID + "           INT           NOT NULL,"
          + COLUMN_NAME_DATE + "             TIMESTAMP     NOT NULL,"
          + COLUMN_NAME_TITLE + "            VARCHAR(400)  NOT NULL,"
          + COLUMN_NAME_TYPE + "             VARCHAR(100)  NOT NULL,"
          + COLUMN_NAME_SUBTYPE + "          VARCHAR(100)  NOT NULL,"
          + COLUMN_NAME_AUTOSAVED + "        INT           NOT NULL,"
          + COLUMN_NAME_FORMSTATE + "        CLOB          NOT NULL,"
          + COLUMN_NAME_CONTENT + "          CLOB          NOT NULL,"
          + COLUMN_NAME_CONTENT_SNIPPET + "  VARCHAR(250) NOT NULL" + ")";

  // Temporary-file table

  private static final String SQL_createPrivateDraftTempFileTable =
          "create table " + DRAFT_TABLE_NAME + "_TEMP_FILE "
          + "(FILEID    char(36)   PRIMARY KEY,"
          + COLUMN_NAME_FILENAME + "  VARCHAR(500)  NOT NULL,"
          + COLUMN_NAME_DRAFTID + "   char(36)      NOT NULL)";

  // Expression components

  private static final String SQL_draftIdFilterExpression = COLUMN_NAME_DRAFTID + " = ?";
  private static final String SQL_userIdFilterExpression = COLUMN_NAME_USERID + " = ?";
  /**
   * Carries two placeholders, so every use needs two VARCHAR arguments in this order: the type,
   * then the subtype.
   */
  private static final String SQL_typeFilterExpression =
      COLUMN_NAME_TYPE + " = ? and " + COLUMN_NAME_SUBTYPE + " = ?";

  // Data retrieval

  private static final String SQL_getAllDraftsForStats =
      "select " + COLUMN_NAME_DRAFTID + ", " + COLUMN_NAME_USERID + " from " + DRAFT_TABLE_NAME;

  /**
   * Reads across all drafts, so the same file name can come back more than once; the callbacks
   * that consume it keep only one copy of each name.
   */
  private static final String SQL_getTempFileNames =
      "select " + COLUMN_NAME_FILENAME + " from " + DRAFT_TABLE_NAME + "_TEMP_FILE";

  /**
   * Has a single placeholder, so it must be given the one-argument list that getDraftIdArguments
   * builds for a null user.
   */
  private static final String SQL_getTempFileNamesForDraft =
      SQL_getTempFileNames + " where " + SQL_draftIdFilterExpression;

  // Indexes

  private static final String SQL_createDraftUsersTypesIndex =
      "create index IDX_DRAFT_USERS_TYPES on " + DRAFT_TABLE_NAME + " ("
          + COLUMN_NAME_USERID + ", " + COLUMN_NAME_TYPE + ", " + COLUMN_NAME_SUBTYPE + ")";

  /**
   * Index names from earlier schema versions; onMainTableCreated drops them according to the
   * version being upgraded from.
   */
  private static final String SQL_dropDraftUsersIndex =
      getSqlDropIndexWithName("IDX_DRAFT_USERS");

  private static final String SQL_dropDraftIdUsersIndex =
      getSqlDropIndexWithName("IDX_DRAFT_ID_USERS");

  private static final String SQL_dropDraftIdTypesIndex =
      getSqlDropIndexWithName("IDX_DRAFT_ID_TYPES");

  private static final String SQL_dropDraftIdUsersTypesIndex =
      getSqlDropIndexWithName("IDX_DRAFT_ID_USERS_TYPES");

  // Temporary-file index
  private static final String SQL_createTempFileNamesIndex =
      "create index IDX_FILE_NAMES on " + DRAFT_TABLE_NAME + "_TEMP_FILE (" + COLUMN_NAME_FILENAME
          + ")";

  private static final String SQL_createTempFileDraftIdsIndex =
      "create index IDX_FILE_DRAFTID on " + DRAFT_TABLE_NAME + "_TEMP_FILE (" + COLUMN_NAME_DRAFTID
          + ")";

  // Update content and snippet

  private static final String SQL_addDraftContentColumn =
      "alter table " + DRAFT_TABLE_NAME + " add column " + COLUMN_NAME_CONTENT
          + " CLOB NOT NULL default ''";

  /**
   * Both added columns default to '' so existing rows satisfy NOT NULL; the migration then fills
   * in real values and treats a blank CONTENT as not yet migrated.
   */
  private static final String SQL_addDraftContentSnippetColumn =
      "alter table " + DRAFT_TABLE_NAME + " add column " + COLUMN_NAME_CONTENT_SNIPPET
          + " VARCHAR(250) NOT NULL default ''";

  /**
   * Placeholder order is FORMSTATE, CONTENT, CONTENT_SNIPPET, DRAFTID, and
   * getUpdatedDraftForContentAndSnippetArgs supplies its values in exactly that order.
   */
  private static final String SQL_updateDraftForContentAndSnippet =
      "update " + DRAFT_TABLE_NAME + " set " + COLUMN_NAME_FORMSTATE + " = ?, "
          + COLUMN_NAME_CONTENT + " = ?, " + COLUMN_NAME_CONTENT_SNIPPET + " = ? where "
          + SQL_draftIdFilterExpression;

  // Main retrieval

  private static final String SQL_FORMAT_getDrafts =
      "select {0} from " + DRAFT_TABLE_NAME;

  /**
   * Yields "select DRAFTID from TSI_PRIVATE_DRAFT"; getDraftIdsSql appends an optional WHERE
   * clause to it. None of these patterns contain single quotes, which MessageFormat would treat as
   * escapes.
   */
  private static final String SQL_getDraftIds =
      MessageFormat.format(SQL_FORMAT_getDrafts, COLUMN_NAME_DRAFTID);

  /**
   * Keeps {0} for the column list. Its placeholder is the draft ID; the version below adds the
   * user ID second, matching getDraftIdArguments, which adds the CHAR ID first and the INT user ID
   * only when a user is given.
   */
  private static final String SQL_FORMAT_getDraftById =
      SQL_FORMAT_getDrafts + " where " + SQL_draftIdFilterExpression;

  private static final String SQL_FORMAT_getDraftByIdAndUserId =
      SQL_FORMAT_getDraftById + " and " + SQL_userIdFilterExpression;

  /**
   * Reads only the owner's USERID for a draft ID; getOwner uses it when no user scopes a deletion.
   */
  private static final String SQL_getDraftUserIdSql =
      MessageFormat.format(SQL_FORMAT_getDraftById, COLUMN_NAME_USERID);

  private static final String SQL_deleteDraftById =
      "delete from " + DRAFT_TABLE_NAME + " where " + SQL_draftIdFilterExpression;

  /**
   * The user-scoped delete removes nothing when the ID belongs to another user.
   */
  private static final String SQL_deleteDraftByIdAndUserId =
      SQL_deleteDraftById + " and " + SQL_userIdFilterExpression;

  // Temporary-file delete statement
  private static final String SQL_deleteTempFilesById =
      "delete from " + DRAFT_TABLE_NAME + "_TEMP_FILE where " + SQL_draftIdFilterExpression;

  // Retrieval of all drafts older than a certain date

  private static final String SQL_cutOffDateFilterExpression = COLUMN_NAME_DATE + " < ?";

  // Insert statement

  private static final String SQL_saveDraft =
      "insert into " + DRAFT_TABLE_NAME + " values ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";

  // Temporary-file insert statement
  private static final String SQL_saveTempFile =
      "insert into " + DRAFT_TABLE_NAME + "_TEMP_FILE values ( ?, ?, ? )";

  // Install

  private SqlDbPrivateDraftManager() {}

  /**
   * Any exception from the install check is passed to throwExceptionFromInit rather than
   * propagating as is.
   */
  public void init() throws CannotInitializeException {
    try {
      checkAndInstallIfNecessary();
    } catch (Exception e) {
      throwExceptionFromInit(e);
    }
  }

  /**
   * Trace by installed version. From 0, the first branch creates the temporary-file table and its
   * indexes, and the fill-if-missing pass runs. From 1, the content columns are added, every draft
   * is migrated, then the fill-if-missing pass runs too; it only rewrites rows still blank. From
   * 3, only the fill-if-missing pass runs. Each version then drops the old indexes it had and
   * creates IDX_DRAFT_USERS_TYPES. Because of the else-if, version 0 never adds the content
   * columns; the main-table DDL already contains them.
   */
  @Override
  protected void onMainTableCreated(Connection conn, int installedVersion)
      throws SQLException {

    // If upgrading, do this...

    if (installedVersion < 1) {
      // Add the temporary-file table
      JdbcUtil.doUpdate(
          conn,
          SQL_createPrivateDraftTempFileTable);

      // Add its indices
      JdbcUtil.doUpdate(conn, SQL_createTempFileNamesIndex);
      JdbcUtil.doUpdate(conn, SQL_createTempFileDraftIdsIndex);
    } else if (installedVersion < 2) {

      // Add columns

      JdbcUtil.doUpdate(conn, SQL_addDraftContentColumn);
      JdbcUtil.doUpdate(conn, SQL_addDraftContentSnippetColumn);

      // Migrate

      setDraftContentAndSnippets(conn);
    }

    // Migrate content and snippets
    if (installedVersion < 4) {
      setDraftContentAndSnippetsIfMissing(conn);
    }

    // In case we upgraded, make sure to drop the old indices

    if (installedVersion >= 1) {
      JdbcUtil.doUpdate(conn, SQL_dropDraftUsersIndex);
    }
    if (installedVersion >= 3) {
      JdbcUtil.doUpdate(conn, SQL_dropDraftIdUsersIndex);
      JdbcUtil.doUpdate(conn, SQL_dropDraftIdTypesIndex);
      JdbcUtil.doUpdate(conn, SQL_dropDraftIdUsersTypesIndex);
    }

    // Add the new indices

    JdbcUtil.doUpdate(conn, SQL_createDraftUsersTypesIndex);
  }

  // Reads

  public PrivateDraftCollectionStats getStats(boolean includeTemporaryAttachmentStats) {
    // A single builder collects both counts. The draft query selects only DRAFTID and USERID,
    // which is all the draft-count callback reads.
    ComputedPrivateDraftCollectionStats.Builder statsBuilder =
        ComputedPrivateDraftCollectionStats.builder();

    doQuery(
        SQL_getAllDraftsForStats,
        ImmutableList.<PreparedStatementArgument> of(),
        new StatsBuilderDraftCountCallback(statsBuilder));

    // Temporary files are counted once per distinct name, and only when the file still exists,
    // using its byte size.
    if (includeTemporaryAttachmentStats) {
      doQuery(
          SQL_getTempFileNames,
          ImmutableList.<PreparedStatementArgument> of(),
          new StatsBuilderTempFileCountRowCallback(statsBuilder));
    }

    return statsBuilder.build();
  }

  /**
   * Filtering by both draft ID and user ID means another user's draft, or an unknown ID, yields
   * null rather than a record. DRAFTID is the primary key, so at most one row reaches the
   * callback.
   */
  public PrivateDraftRecord getDraft(User_ user, String draftId, boolean includeContent)
      throws IOException {
    Objects.requireNonNull(user, "user");
    StringUtil.checkNotBlankX(draftId, "draft ID");

    // Create the callback

    GetSingleDraftRowCallback callback = new GetSingleDraftRowCallback(false);

    // Fetch

    try {
      doQuery(
          getDraftSql(user, includeContent),
          getDraftIdArguments(user, draftId),
          callback,
          Meter.privateDraftLoad.getTimer());

      // When no draft matched, callback.record is null, and populateTempFilePathsForDraft does
      // nothing.
      if (includeContent) {
        // Load files
        populateTempFilePathsForDraft(callback.record);
      }
    } catch (TractionRuntimeException trex) {
      // Only a TractionRuntimeException is routed here; if this returns normally, the possibly
      // null callback.record is returned.
      throwExceptionForQuery(trex);
    }

    // Return value

    return callback.record;
  }

  /**
   * A null user or a null type each drops that filter, so with both null this reads every draft in
   * the table.
   */
  public Iterable<PrivateDraftRecord> getDrafts(
    User_ user,
    PersonalDraftType type,
    boolean includeContent) throws IOException {

    // Create the callback
    GetDraftsRowCallback callback = new GetDraftsRowCallback(false);

    // Fetch

    try {
      doQuery(
          getDraftsSql(user, type, includeContent),
          getDraftsArgs(user, type),
          callback,
          Meter.privateDraftLoad.getTimer());

      // Costs one additional temporary-file query per returned draft.
      if (includeContent) {
        // Load files
        populateTempFilePathsForDrafts(callback.records);
      }
    } catch (TractionRuntimeException trex) {
      throwExceptionForQuery(trex);
    }

    // Return value

    return callback.records;
  }

  /**
   * A null type set adds no type filter, so every type owned by the user comes back.
   */
  public Map<PersonalDraftType, List<PrivateDraftRecord>> getDraftsByType(
      User_ user,
      boolean includeContent) {
    return getDraftsByType(user, includeContent, null);
  }

  /**
   * Unlike getDrafts, a TractionRuntimeException from the query is not caught here. The map holds
   * a key only for types that have at least one matching draft, and an empty or null types set
   * returns all types.
   */
  public Map<PersonalDraftType, List<PrivateDraftRecord>> getDraftsByType(
      User_ user,
      boolean includeContent,
      Set<PersonalDraftType> types) {
    GetDraftsByTypeRowCallback callback = new GetDraftsByTypeRowCallback();

    // Fetch
    doQuery(
        getDraftsByTypeSql(user, types, includeContent),
        getDraftsByTypeArgs(user, types),
        callback,
        Meter.privateDraftLoad.getTimer());

    if (includeContent) {
      // Load files
      for (List<PrivateDraftRecord> records : callback.type2records.values()) {
        populateTempFilePathsForDrafts(records);
      }
    }

    // Return value
    return callback.type2records;
  }

  /**
   * Passes a null type, so only the user filter applies; with a null user this reads every draft.
   */
  public List<PrivateDraftRecord> getAllDrafts(User_ user, boolean includeContent) {
    // Create the callback
    GetDraftsRowCallback callback = new GetDraftsRowCallback(false);

    // Fetch

    doQuery(
        getDraftsSql(user, null, includeContent),
        getDraftsArgs(user, null),
        callback,
        Meter.privateDraftLoad.getTimer());

    if (includeContent) {
      // Load files
      populateTempFilePathsForDrafts(callback.records);
    }

    // Return value

    return callback.records;
  }

  // Delete

  public PrivateDraftCollectionStats deleteDraft(User_ user, String draftId) {
    // Shares the multi-delete path but records under the single-delete meter.
    return deleteDrafts(user, ImmutableSet.of(draftId), Meter.privateDraftDelete);
  }

  public PrivateDraftCollectionStats deleteDrafts(User_ user, Iterable<String> draftIds) {
    return deleteDrafts(user, draftIds, Meter.privateDraftMultiDelete);
  }

  /**
   * Requiring a user keeps this from reaching deleteMatchingDrafts with both filters null.
   */
  @Override
  public PrivateDraftCollectionStats deleteAllDrafts(User_ user) {
    Objects.requireNonNull(user, "user");
    return deleteMatchingDrafts(user, null);
  }

  @Override
  public PrivateDraftCollectionStats deleteDraftsOlderThan(User_ user, Date cutOffDate) {
    Objects.requireNonNull(cutOffDate, "cut-off date");
    return deleteMatchingDrafts(user, cutOffDate);
  }

  // Import

  public PrivateDraftCollectionStats importDraft(PrivateDraftRecord record) {
    // Goes through the same save path as saveDrafts; importing and saving differ only in the meter
    // that times them.
    return importDrafts(ImmutableList.of(record));
  }

  public PrivateDraftCollectionStats importDrafts(Iterable<PrivateDraftRecord> records) {
    return saveDrafts(records, Meter.privateDraftMultiSave);
  }

  // Save

  public PrivateDraftCollectionStats saveDraft(PrivateDraftRecord record) {
    return saveDrafts(ImmutableList.of(record), Meter.privateDraftSave);
  }

  public PrivateDraftCollectionStats saveDrafts(Iterable<PrivateDraftRecord> records) {
    return saveDrafts(records, Meter.privateDraftMultiSave);
  }

  // Temporary-file housekeeping
  public Set<String> getAllReferencedTempFileNames() {
    // Returns each distinct file name referenced by any draft, in the order the query returned
    // them.
    GetTempFileNamesRowCallback callback = new GetTempFileNamesRowCallback();

    doQuery(
        SQL_getTempFileNames,
        ImmutableList.<PreparedStatementArgument> of(),
        callback);

    return callback.tempFileNames;
  }

  // Utility functions

  private final void setDraftContentAndSnippets(Connection conn) throws SQLException {
    // Start by grabbing all draft IDs
    Set<String> allDraftIds = getAllDraftIdsForMigration(conn);

    // All draft IDs are collected before this loop starts, and each update below runs as its own
    // statement on the install connection.
    Debug.logImportantInfo("Migrating the content of private drafts...");
    int migrationCount = 0;

    // Each draft is reloaded with forMigration true, so its content and snippet are derived from
    // the form-state values, and the result is then written back.
    for (String draftId : allDraftIds) {
      // Grab the draft and store its content and snippet
      setDraftContentAndSnippets(conn, getDraftForMigration(conn, draftId));

      // Count it
      migrationCount++;
    }

    if (migrationCount == 0) {
      Debug.logImportantInfo("No private drafts found to migrate.");
    } else {
      Debug.logImportantInfo("Successfully migrated the content of " + migrationCount
          + " private drafts.");
    }
  }

  /**
   * Rewrites FORMSTATE as well, re-serialized from the record, along with the content and snippet.
   * The Debug check keeps the message from being built when draft logging is off.
   */
  private final void setDraftContentAndSnippets(Connection conn, PrivateDraftRecord record)
      throws SQLException {
    if (Debug.drafts.enabled()) {
      Debug.logInfo(
          Debug.drafts,
          "Migrating draft ID " + record.uuid + " (" + record.user.getUser() + ")");
    }

    JdbcUtil.doUpdate(
        conn,
        SQL_updateDraftForContentAndSnippet,
        getUpdatedDraftForContentAndSnippetArgs(record));
  }

  /**
   * Rows whose CONTENT is null, empty or whitespace, such as the '' default left by the version 2
   * column addition, are rebuilt with forMigration true and rewritten. Other rows are left as they
   * are and not counted.
   */
  private final void setDraftContentAndSnippetsIfMissing(Connection conn) throws SQLException {
    // Start by grabbing all draft IDs
    Set<String> allDraftIds = getAllDraftIdsForMigration(conn);

    Debug.logImportantInfo("Ensuring content and snippets have been set for private drafts...");
    int migrationCount = 0;

    for (String draftId : allDraftIds) {
      // Pull the raw data.
      Map<String, String> rawRowData = getDraftRaw(conn, draftId);

      // First, check if the content is missing - if so, pull it now.
      String content = rawRowData.get(COLUMN_NAME_CONTENT);
      if (StringUtils.isBlank(content)) {

        // Save
        setDraftContentAndSnippets(conn,
            createPrivateDraftRecordFromRow(rawRowData, true));

        // Count it
        migrationCount++;
      }
    }

    if (migrationCount == 0) {
      Debug.logImportantInfo("No private drafts found to migrate.");
    } else {
      Debug.logImportantInfo("Successfully migrated the content of " + migrationCount
          + " private drafts.");
    }
  }

  /**
   * Issues one temporary-file query per record.
   */
  private final void populateTempFilePathsForDrafts(Iterable<PrivateDraftRecord> records) {
    // Read each draft in turn and load temporary-file information
    for (PrivateDraftRecord record : records) {
      populateTempFilePathsForDraft(record);
    }
  }

  /**
   * A null record, as getDraft leaves when nothing matched, is skipped.
   */
  private final void populateTempFilePathsForDraft(PrivateDraftRecord record) {
    // Load temporary-file information, if the draft isn't null
    if (record != null) {
      record.associatedTempFileNames = new ArrayList<String>(getTempFileNamesForDraft(record));
    }
  }

  /**
   * Queries by draft ID alone, with a null user, so the argument list matches the single
   * placeholder. The names come back in query order with repeats removed.
   */
  private final List<String> getTempFileNamesForDraft(PrivateDraftRecord record) {
    // Create the callback

    GetTempFileNamesRowCallback callback = new GetTempFileNamesRowCallback();

    // Fetch

    doQuery(
        SQL_getTempFileNamesForDraft,
        getDraftIdArguments(null, record.getId()),
        callback);

    // Return value

    return new ArrayList<String>(callback.tempFileNames);
  }

  /**
   * Runs on the supplied connection instead of doQuery, so that during install it reads through
   * the same connection that is migrating. With a null user the select filters by ID only and
   * fetches every column.
   */
  private final PrivateDraftRecord getDraftForMigration(Connection conn, String draftId)
      throws SQLException {
    // Create the callback.

    GetSingleDraftRowCallback singleDraftCollector = new GetSingleDraftRowCallback(true);

    // Fetch
    JdbcUtil.doQuery(
        JdbcUtil.createLocalPreparedStatementFactory(
            conn,
            getDraftSql(null, true),
            getDraftIdArguments(null, draftId)),
        singleDraftCollector);

    // Return value
    return singleDraftCollector.record;
  }

  /**
   * Returns the unparsed row map, or null when no row matched, so that the caller can inspect
   * CONTENT before any record is built.
   */
  private final Map<String, String> getDraftRaw(Connection conn, String draftId)
      throws SQLException {
    // Create the callback.

    GetSingleDraftRowRawDataCallback singleDraftCollector = new GetSingleDraftRowRawDataCallback();

    // Fetch
    JdbcUtil.doQuery(
        JdbcUtil.createLocalPreparedStatementFactory(
            conn,
            getDraftSql(null, true),
            getDraftIdArguments(null, draftId)),
        singleDraftCollector);

    // Return value
    return singleDraftCollector.rowData;
  }

  /**
   * The LinkedHashSet keeps the IDs in query order.
   */
  private final Set<String> getAllDraftIdsForMigration(Connection conn) throws SQLException {
    // Collect all drafts
    GetDraftIdsRowCallback draftIdCollector = new GetDraftIdsRowCallback();
    JdbcUtil.doQuery(
        JdbcUtil.createLocalPreparedStatementFactory(conn, SQL_getDraftIds,
            ImmutableList.<PreparedStatementArgument> of()),
        draftIdCollector);

    // Return value
    return draftIdCollector.ids;
  }
  
  /**
   * All records share one connection, and the stats are read only after doWithConnection has
   * finished filling them.
   */
  private final PrivateDraftCollectionStats saveDrafts(Iterable<PrivateDraftRecord> records,
    Meter meter) {
    SaveDraftsConnectionCallback callback = new SaveDraftsConnectionCallback(records);

    doWithConnection(callback, meter.getTimer());

    return callback.statsBuilder.build();
  }

  private final PrivateDraftCollectionStats deleteDrafts(User_ user, Iterable<String> draftIds,
    Meter meter) {

    return deleteDrafts(new DeleteSpecificDraftsConnectionCallback(user, draftIds), meter);
  }

  /**
   * Neither public caller can pass both as null, since deleteAllDrafts requires a user and
   * deleteDraftsOlderThan requires a date.
   */
  private final PrivateDraftCollectionStats deleteMatchingDrafts(User_ user, Date cutOffDate) {
    // Verify that we do have something to compare against
    if (user == null && cutOffDate == null) {
      throw new IllegalArgumentException("A user and/or a cut-off date is required: deleting "
          + "with neither would match every draft.");
    }

    return deleteDrafts(
        new DeleteMatchingDraftsConnectionCallback(user, cutOffDate),
        Meter.privateDraftMultiDelete);
  }

  /**
   * The callback fills its stats during notify, so they are read only after singleTransaction
   * returns.
   */
  private final PrivateDraftCollectionStats deleteDrafts(DeleteDraftsConnectionCallback callback,
    Meter meter) {
    singleTransaction(callback, meter.getTimer());

    return callback.getStats();
  }

  // Install customization

  @Override
  protected InstallAction getInstallAction(int currentlyInstalledVersion) {
    // When upgrading from version 0, install as if a fresh
    // install, so the main table gets created.
    switch (currentlyInstalledVersion) {
      // Versions 1 to 4 are upgraded in place through onMainTableCreated and version 5 needs
      // nothing; any other value, including 0 and numbers above 5, is treated as a fresh install.
      case 1:
      case 2:
      case 3:
      case 4:
        return InstallAction.UPGRADE;

      case VERSION:
        return InstallAction.NONE;

      default:
        return InstallAction.FRESH;
    }
  }

  @Override
  protected boolean mustDropExistingMainTable(int currentlyInstalledVersion) {
    // Returns false for every version.
    return false;
  }

  @Override
  protected String getCreateMainTableSql() {
    return SQL_createMainTable;
  }

  @Override
  protected String getMainTableName() {
    return DRAFT_TABLE_NAME;
  }

  @Override
  protected int getLatestVersion() {
    return VERSION;
  }

  // Static utility methods

  // IO

  public static final PrivateDraftRecord createPrivateDraftRecordFromRow(
    Map<String, String> rowData,
      boolean forMigration) {
    // The row map is keyed by column name with string values. A missing USERID throws, and an
    // unparsable FORMSTATE leaves empty maps with no content or snippet set. forMigration chooses
    // between deriving content from the form values and taking the stored CONTENT and
    // CONTENT_SNIPPET columns.
    SerializableFormState formState =
        SerializableFormState.XML.load(rowData.get(COLUMN_NAME_FORMSTATE));

    PrivateDraftRecord ret = new PrivateDraftRecord();

    // Fill in properties

    ret.user = UserField.fromUser(getUserFromRowData(rowData));
    // The owner is always the same user the draft row names.
    ret.owner = ret.user;

    ret.uuid = rowData.get(COLUMN_NAME_DRAFTID);
    // The stored timestamp string is parsed, with Date::new creating the resulting value.
    ret.date = JdbcUtil.getParsedDate(rowData.get(COLUMN_NAME_DATE), Date::new);

    ret.displayTitle = rowData.get(COLUMN_NAME_TITLE);
    ret.mainType = rowData.get(COLUMN_NAME_TYPE);
    ret.subType = rowData.get(COLUMN_NAME_SUBTYPE);

    // True only when the column parses to exactly 1.
    ret.autoSave = getAutoSavedFromRowData(rowData);

    // Fill in the form state
    if (formState != null) {
      ret.formProperties = CollectionsUtil.hashMap(formState.properties);

      if (forMigration) {
        // During migration, set the saved values along with their content
        ret.setSavedValuesWithContent(formState.values);
      } else {
        // Otherwise take the saved values, content and snippet as stored

        ret.savedValues = CollectionsUtil.hashMap(formState.values);
        ret.content = rowData.get(COLUMN_NAME_CONTENT);

        ret.contentSnippet = rowData.get(COLUMN_NAME_CONTENT_SNIPPET);
      }
    } else {
      // This will happen with corrupted drafts
      ret.formProperties = new HashMap<String, String>();
      ret.savedValues = new HashMap<String, String>();
    }

    // Done

    return ret;
  }

  // Draft retrieval

  private final static String getDraftSql(User_ user, boolean includeContent) {
    // A null user gives the ID-only select used during migration; otherwise the select is also
    // scoped to the user, and getDraftIdArguments must be given the same user so the argument
    // count matches.
    if (user == null) {
      return MessageFormat.format(SQL_FORMAT_getDraftById,
          getDraftSqlColumnsComponent(includeContent));
    }

    return MessageFormat.format(SQL_FORMAT_getDraftByIdAndUserId,
        getDraftSqlColumnsComponent(includeContent));
  }

  private final static String getDraftsSql(
    User user,
    PersonalDraftType type,
    boolean includeContent) {
    return getDraftsSql(includeContent) + getDraftsSqlWhere(user, type);
  }

  /**
   * "*" adds the CONTENT column to every row map; otherwise the fixed column list without CONTENT
   * is used.
   */
  private final static String getDraftSqlColumnsComponent(boolean includeContent) {
    if (includeContent) {
      return "*";
    }

    return selectedColumnsComponent();
  }

  private final static String getDraftsSql(boolean includeContent) {
    return MessageFormat.format(SQL_FORMAT_getDrafts,
        getDraftSqlColumnsComponent(includeContent));
  }

  /**
   * Expressions are added as user, then type, and getDraftsArgs adds arguments in the same order.
   * Example: user 7 with type (A, B) gives " where USERID = ? and TYPE = ? and SUBTYPE = ?" with
   * arguments INT 7, VARCHAR A, VARCHAR B.
   */
  private final static String getDraftsSqlWhere(User user, PersonalDraftType type) {
    List<String> expressions = new ArrayList<String>();

    if (user != null) {
      expressions.add(SQL_userIdFilterExpression);
    }

    if (type != null) {
      expressions.add(SQL_typeFilterExpression);
    }

    if (expressions.isEmpty()) {
      return "";
    }

    return " where " + StringUtil.join(expressions, " and ");
  }

  /**
   * Must test the same nulls, in the same order, as getDraftsSqlWhere, or the placeholders and
   * arguments fall out of step.
   */
  private final static List<PreparedStatementArgument> getDraftsArgs(
    User user,
    PersonalDraftType type) {
    List<PreparedStatementArgument> args = new ArrayList<PreparedStatementArgument>();

    if (user != null) {
      args.add(
          JdbcUtil.getArgumentFromTypeAndValue(
              "INT",
              user.getId()));
    }

    if (type != null) {
      args.add(
          JdbcUtil.getArgumentFromTypeAndValue(
              "VARCHAR",
              type.getType()));
      args.add(
          JdbcUtil.getArgumentFromTypeAndValue(
              "VARCHAR",
              type.getSubType()));
    }

    return args;
  }

  // Draft retrieval by type

  private final static String getDraftsByTypeSql(
    User_ user,
    Set<PersonalDraftType> types,
    boolean includeContent) {
    return getDraftsByTypeSql(includeContent) + getDraftsByTypeSqlWhere(user, types);
  }

  /**
   * Picks the same columns as getDraftSqlColumnsComponent does for the other reads.
   */
  private final static String getDraftsByTypeSql(boolean includeContent) {
    if (includeContent) {
      return MessageFormat.format(SQL_FORMAT_getDrafts, "*");
    }

    return MessageFormat.format(SQL_FORMAT_getDrafts, selectedColumnsComponent());
  }

  // Draft deletion
  private final static String getDeleteDraftSql(User_ user) {
    // Without a user the draft row is deleted by ID alone, whoever owns it.
    if (user == null) {
      return SQL_deleteDraftById;
    }

    return SQL_deleteDraftByIdAndUserId;
  }

  // Draft retrieval by type: WHERE clause generation

  private final static String getDraftsByTypeSqlWhere(
    User_ user,
    Set<PersonalDraftType> types) {
    // The user clause comes first, then the types, the same order in which getDraftsByTypeArgs
    // adds values. typesSize is 0 for an empty set, which adds no type filter.
    List<String> expressions = new ArrayList<String>();

    // User clause
    if (user != null) {
      expressions.add(SQL_userIdFilterExpression);
    }

    // Types clause
    int typesSize = CollectionsUtil.size(types);
    switch (typesSize) {
      case 0:
        // No specific types are needed: we'll get all of them
        break;
      case 1:
        // Just one type is wanted
        expressions.add(SQL_typeFilterExpression);
        break;

      // For three types this gives "(TYPE = ? and SUBTYPE = ? or TYPE = ? and SUBTYPE = ? or TYPE
      // = ? and SUBTYPE = ?)". SQL's "and" binds tighter than "or", so each pair groups correctly,
      // and the outer parentheses keep the "or" group apart from the user filter.
      default:
        // Multiple types are wanted: we need to join with "or"

        expressions.add(
            "("
                + StringUtil.join(
                    Iterables.limit(
                        CollectionsUtil.infiniteSingleValueIterable(SQL_typeFilterExpression),
                        typesSize),
                    " or ") + ")");
        break;
    }

    // Return value

    if (expressions.isEmpty()) {
      return "";
    }

    return " where " + StringUtil.join(expressions, " and ");
  }

  // Draft retrieval by type: argument generation

  private final static List<PreparedStatementArgument> getDraftsByTypeArgs(
    User user,
    Set<PersonalDraftType> types) {
    // Create the return value

    List<PreparedStatementArgument> args = new ArrayList<PreparedStatementArgument>();

    // Add the user, if any

    if (user != null) {
      args.add(JdbcUtil.getArgumentFromTypeAndValue("INT", user.getId()));
    }

    // Add the type, if any

    if (!CollectionsUtil.isNullOrEmpty(types)) {
      // All type placeholders are identical, so the set's iteration order does not matter; what
      // matters is that each type adds exactly two values, type then subtype.
      for (PersonalDraftType type : types) {
        args.add(
            JdbcUtil.getArgumentFromTypeAndValue("VARCHAR", type.getType()));
        args.add(
            JdbcUtil.getArgumentFromTypeAndValue("VARCHAR", type.getSubType()));
      }
    }

    // Return value

    return args;
  }

  // Draft deletion: IO

  private final static List<PreparedStatementArgument> getDraftIdArguments(
    PrivateDraftRecord record) {
    // Uses the record's own user, which is also what saveRecord passes to getDeleteDraftSql, so
    // the user-scoped delete and this argument list agree on two placeholders.
    return getDraftIdArguments(record.user.getUser(), record.getId());
  }

  /**
   * The order is the CHAR draft ID first, then the INT user ID only when a user is given, matching
   * the patterns that put the ID filter before the user filter.
   */
  private final static List<PreparedStatementArgument> getDraftIdArguments(User_ user,
      String draftId) {
    List<PreparedStatementArgument> args = new ArrayList<PreparedStatementArgument>();

    args.add(JdbcUtil.getArgumentFromTypeAndValue("CHAR", draftId));

    if (user != null) {
      args.add(JdbcUtil.getArgumentFromTypeAndValue("INT", user.getId()));
    }

    return args;
  }

  // Update content and snippet: IO

  private final static List<PreparedStatementArgument> getUpdatedDraftForContentAndSnippetArgs(
    PrivateDraftRecord record) {
    // The types and values line up one to one with the placeholders of
    // SQL_updateDraftForContentAndSnippet.
    return JdbcUtil.getArgumentsFromTypesAndValues(
        ImmutableList.of(
            "CLOB",
            "CLOB",
            "VARCHAR",
            "CHAR"),

        ImmutableList.<Object> of(
            SerializableFormState.newInstance(record).getSerialization(), // FORMSTATE
            record.content, // CONTENT
            record.contentSnippet,
            record.uuid));
  }

  // Draft saving: IO

  private final static List<PreparedStatementArgument> getSaveDraftArguments(
    PrivateDraftRecord record) {
    // Verify the title's size
    String displayTitle = record.getDisplayTitle();

    // A null title is stored as "" because the column is NOT NULL, and a longer one is cut to fit
    // VARCHAR(400); a 450-character title keeps its first 400 characters.
    if (displayTitle == null) {
      displayTitle = "";
    } else if (displayTitle.length() > 400) {
      displayTitle = displayTitle.substring(0, 400);
    }

    // Return value

    return JdbcUtil.getArgumentsFromTypesAndValues(
        ImmutableList.of(
            "CHAR",
            "INT",
            "TIMESTAMP",
            "VARCHAR",
            "VARCHAR",
            "VARCHAR",
            "INT",
            "CLOB",
            "CLOB",
            "VARCHAR"),

        ImmutableList.<Object> of(
            record.getId(), // DRAFTID
            record.user.id, // USERID
            JdbcUtil.getTimeStampDateFormat().format(record.getLastModified()), // DATE
            displayTitle, // TITLE
            record.getMainType(), // TYPE
            record.getSubType(), // SUBTYPE
            getAutoSavedColumnValue(record.autoSave), // AUTOSAVED
            SerializableFormState.newInstance(record).getSerialization(), // FORMSTATE
            record.content, // CONTENT
            record.contentSnippet));
  }

  /**
   * AUTOSAVED is an INT column, so the flag is stored as 1 or 0.
   */
  private final static int getAutoSavedColumnValue(boolean autoSave) {
    if (autoSave) {
      return 1;
    }

    return 0;
  }

  private final static boolean getAutoSavedFromRowData(Map<String, String> rowData) {
    return getAutoSavedFromAutoSavedColumn(rowData.get(COLUMN_NAME_AUTOSAVED));
  }

  /**
   * A missing or unparsable value falls back to -1, so anything other than 1 reads as false.
   */
  private final static boolean getAutoSavedFromAutoSavedColumn(String autoSavedVal) {
    if (NativeTypeConversion.stringToInt(autoSavedVal, -1) == 1) {
      return true;
    }

    return false;
  }

  // Conversion

  private final static User_ getUserFromRowData(Map<String, String> rowData) {
    return getUserFromUserIdColumn(rowData.get(COLUMN_NAME_USERID));
  }

  /**
   * Used both when a record is built from a row and as the value mapper for single-column USERID
   * queries. An unparsable ID falls back to -102 before the lookup. Unknown and built-in users are
   * logged as warnings but still returned, so the draft still loads.
   */
  private final static User_ getUserFromUserIdColumn(String userIdSpec) {
    if (userIdSpec == null) {
      // The column isn't selected: this should never happen!

      throw new IllegalArgumentException("No " + COLUMN_NAME_USERID + " column value?");
    }

    User_ user = Engine.atoms.getUser(NativeTypeConversion.stringToInt(userIdSpec,
        -102));

    if (!user.isValid()) {
      Debug.logWarning(
          "Unknown user ID in draft table (" + userIdSpec + ").");
    } else if (user.isBuiltInAccount()) {
      Debug.logWarning(
          "Built-in user ID in draft table (" + userIdSpec + ").");
    }

    return user;
  }

  /**
   * Builds one three-value argument list per associated file name; a null name list yields no
   * rows.
   */
  private final static Iterable<List<PreparedStatementArgument>> getSaveTempFileArguments(
    PrivateDraftRecord record) {
    List<List<PreparedStatementArgument>> tempFiles =
        new ArrayList<List<PreparedStatementArgument>>();

    String draftId = record.getId();

    if (record.associatedTempFileNames != null) {
      for (String tempName : record.associatedTempFileNames) {
        tempFiles.add(getSaveTempFileArguments(tempName, draftId));
      }
    }

    return tempFiles;
  }

  /**
   * Each row gets a newly generated FILEID, so saving the same name again creates a separate row
   * instead of a key clash.
   */
  private final static List<PreparedStatementArgument> getSaveTempFileArguments(
    String tempName,
      String draftId) {
    return JdbcUtil.getArgumentsFromTypesAndValues(
        ImmutableList.of(
            "CHAR",
            "VARCHAR",
            "CHAR"),

        ImmutableList.<Object> of(
            JdbcUtil.newIdString(), // FILEID
            tempName, // FILENAME
            draftId)); // DRAFTID
  }

  // Draft fetching by date: SQL generation

  private final static String getDraftIdsSql(User_ user, Date cutOffDate) {
    // With a user and a cut-off date this becomes "select DRAFTID from TSI_PRIVATE_DRAFT where
    // USERID = ? and DATE < ?".
    return SQL_getDraftIds + getDraftIdsSqlWhere(user, cutOffDate);
  }

  private final static String getDraftIdsSqlWhere(User_ user, Date cutOffDate) {
    List<String> expressions = new ArrayList<String>();

    if (user != null) {
      expressions.add(SQL_userIdFilterExpression);
    }

    if (cutOffDate != null) {
      expressions.add(SQL_cutOffDateFilterExpression);
    }

    if (expressions.isEmpty()) {
      return "";
    }

    return " where " + StringUtil.join(expressions, " and ");
  }

  /**
   * The arguments follow the same user-then-date order as getDraftIdsSqlWhere.
   */
  private final static List<PreparedStatementArgument> getDraftIdsArgs(
    User_ user,
    Date cutOffDate) {
    List<PreparedStatementArgument> args = new ArrayList<PreparedStatementArgument>();

    if (user != null) {
      args.add(JdbcUtil.getArgumentFromTypeAndValue("INT", user.getId()));
    }

    if (cutOffDate != null) {
      args.add(JdbcUtil.getArgumentFromTypeAndValue("TIMESTAMP", cutOffDate));
    }

    return args;
  }

  // Auxiliary functions

  private static final void countTempFile(ComputedPrivateDraftCollectionStats.Builder statsBuilder,
      String tempFileName) {
    // Grab the temporary file
    AbstractTempFile tempFile = Engine.files.getExistingTempFileByName(tempFileName);
    // A name with no existing file on disk adds nothing to the stats.
    if (tempFile == null || !tempFile.exists()) {
      return;
    }

    // Count it up!
    statsBuilder.countTemporaryAttachment(tempFile.getByteSize());
  }

  // Callbacks

  private static abstract class DeleteDraftsConnectionCallback
      implements JdbcUtil.TransactionCallback {
    /**
     * Lets deleteDrafts read the stats from either deletion callback once its transaction has run.
     */
    public abstract PrivateDraftCollectionStats getStats();
  }

  /**
   * statsBuilder is public so that saveDrafts can build the result after the connection work is
   * over.
   */
  private static final class SaveDraftsConnectionCallback extends JdbcUtil.ConnectionCallback {
    private final Iterable<PrivateDraftRecord> records;
    public final ComputedPrivateDraftCollectionStats.Builder statsBuilder;

    private SaveDraftsConnectionCallback(Iterable<PrivateDraftRecord> records) {
      this.records = records;

      statsBuilder = ComputedPrivateDraftCollectionStats.builder();
    }

    @Override
    protected final void doWithConnection(Connection conn) throws SQLException {
      // The committer is closed by try-with-resources and is told once per record, although each
      // record takes several statements, with 50 given as its batch size.
      try (
          JdbcUtil.BatchCommitter committer = new JdbcUtil.BatchCommitter(
              conn,
              50)) {
        // For each record

        for (PrivateDraftRecord record : records) {
          saveRecord(conn, record);

          // Notify our committer

          committer.onOperation();
        }
      }
    }

    /**
     * Saving replaces the draft: the existing draft row is removed, using the user-scoped delete
     * when the record has a user, then all of its temporary-file rows by ID alone, and then the
     * row is inserted fresh. For a new ID both deletes affect no rows.
     */
    private final void saveRecord(Connection conn, PrivateDraftRecord record)
        throws SQLException {
      // Make sure to delete the record

      User_ user = record.user.getUser();

      JdbcUtil.doUpdate(
          conn,
          getDeleteDraftSql(user),
          getDraftIdArguments(record));

      // Delete any temporary files

      JdbcUtil.doUpdate(
          conn,
          SQL_deleteTempFilesById,
          getDraftIdArguments(null, record.getId()));

      // Insert the record

      JdbcUtil.doUpdate(
          conn,
          SQL_saveDraft,
          getSaveDraftArguments(record));

      // Count up the stats

      statsBuilder.countDraft(user);

      // Only files still present on disk are counted, but every associated name is saved, whether
      // or not its file exists.
      if (!CollectionsUtil.isNullOrEmpty(record.associatedTempFileNames)) {
        // Store temporary-file data

        // Count first...
        for (String tempFileName : record.associatedTempFileNames) {
          countTempFile(statsBuilder, tempFileName);
        }

        // Then save

        for (List<PreparedStatementArgument> tempFileArgs : getSaveTempFileArguments(record)) {
          JdbcUtil.doUpdate(
              conn,
              SQL_saveTempFile,
              tempFileArgs);
        }
      }
    }
  }

  private static final class DeleteSpecificDraftsConnectionCallback
    extends DeleteDraftsConnectionCallback {
    private final User_ singleUser;
    private final Iterable<String> draftIds;
    /**
     * Filled during notify; getStats builds from it.
     */
    public final ComputedPrivateDraftCollectionStats.Builder statsBuilder;

    private DeleteSpecificDraftsConnectionCallback(User_ singleUser, Iterable<String> draftIds) {
      this.singleUser = singleUser;
      this.draftIds = draftIds;

      statsBuilder = ComputedPrivateDraftCollectionStats.builder();
    }

    @Override
    public final PrivateDraftCollectionStats getStats() {
      return statsBuilder.build();
    }

    @Override
    public final boolean notify(Connection conn) throws SQLException {
      try (
          JdbcUtil.BatchCommitter committer = new JdbcUtil.BatchCommitter(
              conn,
              50)) {

        // run wraps any SQLException in a runtime exception, so the failure leaves this call
        // instead of being swallowed, as the comment in run notes.
        committer.run(this::run);
      }

      return true;
    }

    private final void run(Connection conn, JdbcUtil.BatchCommitter committer) {
      try {
        runImpl(conn, committer);
      } catch (SQLException sex) {
        // Force a rollback
        throw JdbcUtil.getRuntimeExceptionFromQuery(sex);
      }
    }

    private final void runImpl(Connection conn, JdbcUtil.BatchCommitter committer)
        throws SQLException {
      // With a user, each ID is first checked for a draft owned by that user, so unknown IDs and
      // other users' drafts are neither deleted nor counted. Without a user there is no such
      // check, and an unknown ID is counted against the invalid user that getOwner returns.
      for (String draftId : draftIds) {
        // Build the arguments identifying this draft
        List<PreparedStatementArgument> draftIdArgs =
            getDraftIdArguments(singleUser, draftId);

        // Skip a draft that this user does not own

        if (singleUser != null && JdbcUtil.getSingleQueryResult(
            conn,
            MessageFormat.format(SQL_FORMAT_getDraftByIdAndUserId, COLUMN_NAME_USERID),
            draftIdArgs,
            COLUMN_NAME_USERID,
            SqlDbPrivateDraftManager::getUserFromUserIdColumn) == null) {
          continue;
        }

        // Grab the owner before we delete

        statsBuilder.countDraft(getOwner(conn, draftIdArgs));

        // Delete

        JdbcUtil.doUpdate(
            conn,
            getDeleteDraftSql(singleUser),
            draftIdArgs);

        // Grab the temporary file names for the draft

        GetTempFileNamesRowCallback tempFileNamesCallback = new GetTempFileNamesRowCallback();

        // The temporary-file statements have only the draft-ID placeholder, so the user-scoped
        // argument list is rebuilt without the user.
        draftIdArgs = getDraftIdArguments(null, draftId);

        JdbcUtil.doQuery(
            conn,
            SQL_getTempFileNamesForDraft,
            draftIdArgs,
            tempFileNamesCallback);

        // Delete the attached temporary-file records

        JdbcUtil.doUpdate(conn, SQL_deleteTempFilesById, draftIdArgs);

        // Delete the actual temporary files

        deleteTempFiles(tempFileNamesCallback.tempFileNames);

        // Notify our committer

        committer.onOperation();
      }
    }

    /**
     * Names with no existing file are skipped. The size is captured first so it can be counted
     * after the delete, and a failed delete adds nothing.
     */
    private final void deleteTempFiles(Set<String> tempFileNames) {
      for (String tempFileName : tempFileNames) {
        // Grab the temporary file itself
        AbstractTempFile tempFile = Engine.files.getExistingTempFileByName(tempFileName);

        if (tempFile == null) {
          continue;
        }

        // Grab the file size for later

        long tempFileSize = tempFile.getByteSize();

        // Delete

        if (tempFile.delete()) {
          // Only record this if we actually deleted it
          statsBuilder.countTemporaryAttachment(tempFileSize);
        }
      }
    }

    /**
     * When the deletion is scoped to a user, that user is the owner without any query; otherwise
     * the USERID is read before the row is deleted, since it cannot be read afterwards.
     */
    private final User_ getOwner(Connection conn,
        List<PreparedStatementArgument> draftIdArgs)
        throws SQLException {
      if (singleUser != null) {
        // If we were given a user, it is the owner
        return singleUser;
      }

      // Query!

      User_ user = JdbcUtil.getSingleQueryResult(
          conn,
          SQL_getDraftUserIdSql,
          draftIdArgs,
          COLUMN_NAME_USERID,
          SqlDbPrivateDraftManager::getUserFromUserIdColumn);

      if (user == null) {
        // Uh-oh, we didn't get a result. Let downstream listeners know by
        // using the invalid user.

        return Engine.atoms.getInvalidUser();
      }

      // Found one!

      return user;
    }
  }

  private static final class DeleteMatchingDraftsConnectionCallback
    extends DeleteDraftsConnectionCallback {
    private final User_ singleUser;
    private final Date cutOffDate;
    /**
     * Stays null until notify runs, so getStats can only be called after the transaction has
     * executed.
     */
    public ComputedPrivateDraftCollectionStats.Builder statsBuilder;

    private DeleteMatchingDraftsConnectionCallback(User_ singleUser, Date cutOffDate) {
      this.singleUser = singleUser;
      this.cutOffDate = cutOffDate;
    }

    @Override
    public final PrivateDraftCollectionStats getStats() {
      return statsBuilder.build();
    }

    /**
     * Picks the matching IDs on the same connection, then hands them to the specific-ID deletion
     * with the same user, which repeats the ownership check and uses its own batch committer.
     */
    @Override
    public final boolean notify(Connection conn) throws SQLException {
      // Grab the targeted draft IDs
      DeleteSpecificDraftsConnectionCallback realDelete =
          new DeleteSpecificDraftsConnectionCallback(singleUser, getTargetDraftIds(conn));

      // Call through to our delegate
      realDelete.notify(conn);

      // Grab the stats
      statsBuilder = realDelete.statsBuilder;

      return true;
    }

    /**
     * The query filters by the optional user and by DATE strictly before the cut-off date.
     */
    private final Set<String> getTargetDraftIds(Connection conn) throws SQLException {
      GetDraftIdsRowCallback draftIdsCallback = new GetDraftIdsRowCallback();

      JdbcUtil.doQuery(
          conn,
          getDraftIdsSql(singleUser, cutOffDate),
          getDraftIdsArgs(singleUser, cutOffDate),
          draftIdsCallback);

      return draftIdsCallback.ids;
    }
  }

  // Callback utilities

  private static abstract class StatsBuilderRowCallback implements Consumer<Map<String, String>> {
    /**
     * Each subclass adds to the builder passed in, so several callbacks can contribute to one
     * stats result.
     */
    protected final ComputedPrivateDraftCollectionStats.Builder statsBuilder;

    protected StatsBuilderRowCallback(ComputedPrivateDraftCollectionStats.Builder statsBuilder) {
      this.statsBuilder = statsBuilder;
    }
  }

  /**
   * Returns null when the row has no FILENAME column.
   */
  private static final String getTempFileNameFromRow(Map<String, String> rowData) {
    return rowData.get(COLUMN_NAME_FILENAME);
  }

  // Callbacks

  private static final class StatsBuilderDraftCountCallback extends StatsBuilderRowCallback {
    private StatsBuilderDraftCountCallback(
      ComputedPrivateDraftCollectionStats.Builder statsBuilder) {
      super(statsBuilder);
    }

    @Override
    public final void accept(Map<String, String> rowData) {
      // Calls countDraft once per row, with the user parsed from the row's USERID.
      statsBuilder.countDraft(getUserFromRowData(rowData));
    }
  }

  private static final class StatsBuilderTempFileCountRowCallback
      extends StatsBuilderRowCallback {
    /**
     * FILENAME is not unique in the temporary-file table, so a name linked to several drafts is
     * counted only the first time it is seen.
     */
    private final Set<String> seenFileNames = new HashSet<String>();

    private StatsBuilderTempFileCountRowCallback(
      ComputedPrivateDraftCollectionStats.Builder statsBuilder) {
      super(statsBuilder);
    }

    @Override
    public final void accept(Map<String, String> rowData) {
      String tempFileName = getTempFileNameFromRow(rowData);

      if (seenFileNames.add(tempFileName)) {
        countTempFile(statsBuilder, tempFileName);
      }
    }
  }

  private static final class GetTempFileNamesRowCallback
      implements Consumer<Map<String, String>> {
    /**
     * The LinkedHashSet keeps names in query order and drops repeats.
     */
    public Set<String> tempFileNames = new LinkedHashSet<String>();

    @Override
    public final void accept(Map<String, String> rowData) {
      tempFileNames.add(getTempFileNameFromRow(rowData));
    }
  }

  private static final class GetDraftIdsRowCallback implements Consumer<Map<String, String>> {
    /**
     * Kept in query order without repeats.
     */
    public final Set<String> ids = new LinkedHashSet<String>();

    @Override
    public final void accept(Map<String, String> rowData) {
      ids.add(rowData.get(COLUMN_NAME_DRAFTID));
    }
  }

  private static final class GetDraftsByTypeRowCallback implements Consumer<Map<String, String>> {
    public Map<PersonalDraftType, List<PrivateDraftRecord>> type2records =
        new HashMap<PersonalDraftType, List<PrivateDraftRecord>>();

    @Override
    public final void accept(Map<String, String> rowData) {
      // Build the draft

      PrivateDraftRecord record = createPrivateDraftRecordFromRow(rowData, false);

      // Find its type

      PersonalDraftType type = PrivateDraftUtil.getDraftType(
          record.getMainType(),
          record.getSubType());

      // Keys are created only for types that actually occur, so types with no drafts are absent
      // from the map rather than mapped to empty lists.
      List<PrivateDraftRecord> list = type2records.computeIfAbsent(
          type,
          k -> new ArrayList<>());

      list.add(record);
    }
  }

  private static final class GetDraftsRowCallback implements Consumer<Map<String, String>> {
    private final boolean forMigration;
    /**
     * Rows are parsed with the forMigration flag given at construction.
     */
    public List<PrivateDraftRecord> records = new ArrayList<PrivateDraftRecord>();

    private GetDraftsRowCallback(boolean forMigration) {
      this.forMigration = forMigration;
    }

    @Override
    public final void accept(Map<String, String> rowData) {
      records.add(createPrivateDraftRecordFromRow(rowData, forMigration));
    }
  }

  private static final class GetSingleDraftRowCallback implements Consumer<Map<String, String>> {
    private final boolean forMigration;
    /**
     * Keeps the last row accepted and stays null when none arrived; since DRAFTID is the primary
     * key, at most one row can match.
     */
    public PrivateDraftRecord record;

    private GetSingleDraftRowCallback(boolean forMigration) {
      this.forMigration = forMigration;
    }

    @Override
    public final void accept(Map<String, String> rowData) {
      record = createPrivateDraftRecordFromRow(rowData, forMigration);
    }
  }

  private static final class GetSingleDraftRowRawDataCallback
    implements Consumer<Map<String, String>> {
    public Map<String, String> rowData;

    @Override
    public final void accept(Map<String, String> rowData) {
      // The map is stored as it arrives, without building a record.
      this.rowData = rowData;
    }
  }
}
