/*
 * Stores one row per external session ID in a single database table, each row pointing to the
 * internal session ID it was mapped to. Callers can add or replace a mapping, expire a chosen set
 * of mappings and get them back, or clear the table. init hands off to the inherited
 * checkAndInstallIfNecessary, and the protected overrides below supply that base class with the
 * table name, create statement, latest version and install action. Each public update builds a
 * private TransactionCallback that holds its inputs and passes it to singleTransaction. For
 * expiry, the callback also carries the rows it read back out after the transaction returns.
 */
package com.bralatix.sdk.admin;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.db.JdbcUtil;

import core.traction.sdk.db.AbstractSqlDbRecordManager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Keeps mappings between external session IDs and Traction session IDs.
 */
public final class ExternalSessionIdManager
extends AbstractSqlDbRecordManager
{
      //
   // constants
   //

      //
      // schema control
      //

   private static final int VERSION = 1;

   private static final String MAIN_TABLE_NAME = "TSI_EXT_SESSIONS";
   /**
    * The external ID column is the primary key, so a stored external ID maps to exactly one
    * internal ID. The internal ID column has no uniqueness rule, so several external IDs may share
    * one internal ID.
    */
   private static final String COLUMN_NAME_EXTERNAL_SESSION_ID = "EXT_SID";
   private static final String COLUMN_NAME_INTERNAL_SESSION_ID = "INT_SID";

      //
      // SQL statements
      //

   private static final String SQL_createMainTable = ("" +
         "create table " + MAIN_TABLE_NAME + " " +
         "( " +
            COLUMN_NAME_EXTERNAL_SESSION_ID + "     varchar(256) not null, " +
            COLUMN_NAME_INTERNAL_SESSION_ID + "     varchar(256) not null, " +
            "primary key (" + COLUMN_NAME_EXTERNAL_SESSION_ID + ")" +
         ")");
   private static final String SQL_select = "select * from " + MAIN_TABLE_NAME;
   private static final String SQL_delete = "delete from " + MAIN_TABLE_NAME;
   /**
    * With no column list, the two placeholders bind in the order the table was created: external
    * ID first, then internal ID. UpdateOrSetInternalSessionId binds its arguments in that order.
    */
   private static final String SQL_insert = "insert into " + MAIN_TABLE_NAME +
                                               " values (?, ?)";

      //
      // public API
      //

         //
         // creation
         //

   public static final ExternalSessionIdManager createInstance ()
   {
      // The constructor is private, so this is the only way to get a manager, and each call builds
      // a separate one.
      return new ExternalSessionIdManager();
   }

         //
         // initialization
         //

   /** Initializes this manager
   **/
   public final void init()
   throws CannotInitializeException
   {
      try
      {
         // Catches every Exception, unchecked ones included, and passes it to the inherited
         // throwExceptionFromInit. init itself declares only CannotInitializeException.
         checkAndInstallIfNecessary();
      }
      catch (Exception e)
      {
         throwExceptionFromInit(e);
      }
   }

      //
      // schema control
      //

   /** Implementation detail: part of
    *  {@link AbstractSqlDbRecordManager} API.
   **/
   @Override
   protected final InstallAction
   getInstallAction (final int currentlyInstalledVersion)
   {
      InstallAction action;
      // Version 0, meaning nothing is installed yet, asks for a fresh install. Version 1 and any
      // other number, including one above VERSION such as 2, ask for nothing. Raising VERSION
      // therefore needs its own case here before existing tables are acted on.
      switch (currentlyInstalledVersion)
      {
         case 0:
            action = InstallAction.FRESH;
            break;
         case 1:
         default:
         {
            action = InstallAction.NONE;
         }
      }
      return action;
   }

   /** Implementation detail: part of
    *  {@link AbstractSqlDbRecordManager} API.
   **/
   @Override
   protected final boolean mustDropExistingMainTable
   (final int currentlyInstalledVersion)
   {
      // Returns false for every installed version, so the base class is never asked to drop the
      // table.
      return false;
   }

   /** Implementation detail: part of
    *  {@link AbstractSqlDbRecordManager} API.
   **/
   @Override
   protected final String getCreateMainTableSql()
   {
      return SQL_createMainTable;
   }

   /** Implementation detail: part of
    *  {@link AbstractSqlDbRecordManager} API.
   **/
   @Override
   protected final String getMainTableName()
   {
      return MAIN_TABLE_NAME;
   }

   /** Implementation detail: part of
    *  {@link AbstractSqlDbRecordManager} API.
   **/
   @Override
   protected final int getLatestVersion()
   {
      return VERSION;
   }

         //
         // record-handling: take out or add
         //

   /**
    * <p>Expires any mapping between any of the provided external session IDs,
    *    returning a mapping of external session IDs to internal session IDs
    *    <strong>only</strong> for the external session IDs found in this
    *    mapping.</p>
   **/
   public final Map<String, String> expireExternalSessionIds
   (final Set<String> externalSessionIds)
   throws IOException
   {
      Objects.requireNonNull(externalSessionIds, "external session IDs");
      // An empty set returns an empty map at once, without a transaction. Without this check,
      // createWhereClausePart would be handed an IN list with no values.
      if (externalSessionIds.isEmpty())
      {
         return ImmutableMap.of();
      }
      // The callback keeps the rows it reads, so it is held in a local to read the result after
      // singleTransaction returns.
      final CollectAndExpireExternalSessionIds collectAndExpire =
            new CollectAndExpireExternalSessionIds
            (externalSessionIds);
      try
      {
         singleTransaction(collectAndExpire);
      }
      catch (TractionRuntimeException e)
      {
         // Only TractionRuntimeException is routed through throwExceptionForUpdate; other runtime
         // exceptions pass through unchanged.
         throwExceptionForUpdate(e);
      }
      // The result is the callback's own LinkedHashMap, in the order the query returned rows, and
      // it holds only IDs that were found. Example: for {a, b, c} where only a→x and c→y are
      // stored, the result is {a=x, c=y}, and b is simply absent.
      return collectAndExpire.getExternalToInternalIdsExpired();
   }

   /** Expires all external session ID mappings.
   **/
   public final void clear ()
   throws IOException
   {
      final ExpireAll expireAll =
            new ExpireAll();
      try
      {
         // If the table is empty, ExpireAll returns false without issuing any delete.
         singleTransaction(expireAll);
      }
      catch (TractionRuntimeException e)
      {
         throwExceptionForUpdate(e);
      }
   }

      //
      // updating
      //

   /**
    * Adds or replaces the mapping from the provided external session ID
    *    to the internal session ID.
   **/
   public final void setSessionIdMapping
   (final String externalSessionId,
    final String internalSessionId)
   throws IOException
   {
      Objects.requireNonNull(externalSessionId, "external session ID");
      Objects.requireNonNull(internalSessionId, "internal session ID");
      // Runs a delete followed by an insert in one transaction, so any earlier mapping for this
      // external ID is replaced. Exceptions here are not passed through throwExceptionForUpdate,
      // so they reach the caller unchanged.
      singleTransaction(new UpdateOrSetInternalSessionId(
            externalSessionId, internalSessionId));
   }

   //
   // internal classes
   //

      //
      // general-purpose
      //

   private static class SetExternalIdBatchUpdateIteration
   implements JdbcUtil.BatchUpdateIteration<PreparedStatement>
   {
      /**
       * Feeds one string per batch step into the prepared statement. Its iterator is consumed as
       * the batch runs, so an instance can serve only one batch.
       */
      private final Iterator<String> iter;

      public SetExternalIdBatchUpdateIteration
      (final Iterator<String> iter)
      {
         this.iter = iter;
      }
      @Override
      public final boolean hasNext ()
      {
         return iter.hasNext();
      }
      @Override
      public final boolean handleNext (final PreparedStatement statement)
      throws SQLException, NoSuchElementException
      {
         // Binds the next ID to the first placeholder and reports true for every element. Calling
         // it after hasNext has returned false lets the iterator's NoSuchElementException out.
         statement.setString(1, iter.next());
         return true;
      }
   }

      //
      // invocation-specific
      //

   // selects the internal session ID for any of the provided
   // external session IDs, then deletes it
   private static final class CollectAndExpireExternalSessionIds
   implements JdbcUtil.TransactionCallback
   {
      /**
       * One ID becomes an equality test, and two or more become an IN list; each value is wrapped
       * as a VARCHAR argument. Example: {a} gives an equals part on EXT_SID with one argument. {a,
       * b, c} gives an IN part with three arguments, in the set's iteration order. An empty set
       * would reach WhereInPart, which the caller's early return prevents.
       */
      private static final WhereLeafPart createWhereClausePart
      (final Set<String> externalSessionIds)
      {
         if (externalSessionIds.size() == 1)
         {
            final String oneExtSid = externalSessionIds.iterator().next();
            return new WhereEqualsPart(
                  COLUMN_NAME_EXTERNAL_SESSION_ID,
                  JdbcUtil.getArgumentFromTypeAndValue("VARCHAR", oneExtSid));
         }
         else
         {
            return new WhereInPart
            (COLUMN_NAME_EXTERNAL_SESSION_ID, externalSessionIds.stream()
                  .map((extId -> JdbcUtil.getArgumentFromTypeAndValue("VARCHAR", extId)))
                  .collect(Collectors.toList()));
         }
      }
      /**
       * Built once in the constructor and reused for both the select and the delete, so both
       * statements match the same rows with the same arguments.
       */
      private final WhereLeafPart whereInExternalSessionIdsPart;
      private CollectAndExpireExternalSessionIds
      (final Set<String> externalSessionIds)
      {
         whereInExternalSessionIdsPart =
               createWhereClausePart(externalSessionIds);
      }

      @Override
      public final boolean notify (final Connection conn)
      throws SQLException
      {
         // Reads the matching rows first so the mapping can be returned, then deletes those rows.
         // Both statements run on the connection given to this callback.
         JdbcUtil.doQuery(conn, getSqlForQuery(),
               whereInExternalSessionIdsPart.getArguments(),
               this::saveExt2Int);
         // No matching rows means there is nothing to delete, so it returns false and skips the
         // delete statement.
         if (externalSessionId2internalSessionId.isEmpty())
         {
            return false;
         }
         JdbcUtil.doUpdate(conn, getSqlForDeletion(),
               whereInExternalSessionIdsPart.getArguments());
         return true;
      }

      /**
       * Filled once per row by saveExt2Int. Since the external ID is the table's primary key, no
       * key is written twice within one query.
       */
      private final Map<String, String> externalSessionId2internalSessionId =
            new LinkedHashMap<>();
      public final Map<String, String> getExternalToInternalIdsExpired ()
      {
         return externalSessionId2internalSessionId;
      }
      private final String getSqlForQuery ()
      {
         return "select * from " +
                  MAIN_TABLE_NAME +
                  " where " +
                  whereInExternalSessionIdsPart.getSql();
      }
      private final String getSqlForDeletion ()
      {
         return "delete from " +
                  MAIN_TABLE_NAME +
                  " where " +
                  whereInExternalSessionIdsPart.getSql();
      }
      /**
       * Looks up both values by column name in each row map from the select-all query.
       */
      private final void saveExt2Int (final Map<String, String> rowColumns)
      {
         externalSessionId2internalSessionId.put
               (rowColumns.get(COLUMN_NAME_EXTERNAL_SESSION_ID),
                rowColumns.get(COLUMN_NAME_INTERNAL_SESSION_ID));
      }
   }

   // deletes all rows in the table
   private static final class ExpireAll
   implements JdbcUtil.TransactionCallback
   {
      @Override
      public final boolean notify (final Connection conn)
      throws SQLException
      {
         // Collects every external ID first, then deletes row by row by primary key through a
         // batch.
         final List<String> externalIds = new ArrayList<>();
         JdbcUtil.doQuery(conn, getSqlForQuery(),
               ImmutableList.of(),
               rowColumns -> externalIds.add(rowColumns.get(
                     COLUMN_NAME_EXTERNAL_SESSION_ID)));
         // An empty table gives an empty list, so it returns false without running the batch.
         if (externalIds.isEmpty())
         {
            return false;
         }
         // The batch runs the keyed delete once per collected ID, taking IDs from the iterator
         // wrapped by getInput.
         JdbcUtil.doBatchUpdate(conn, getSqlForDeletion(),
               getInput(externalIds));
         return true;
      }
      private final String getSqlForQuery ()
      {
         return "select " +
                  COLUMN_NAME_EXTERNAL_SESSION_ID +
                  " from " +
                  MAIN_TABLE_NAME;
      }
      private final String getSqlForDeletion ()
      {
         return "delete from " +
                  MAIN_TABLE_NAME +
                  " where " +
                  COLUMN_NAME_EXTERNAL_SESSION_ID +
                  " = ?";
      }
      private final JdbcUtil.BatchUpdateIteration<PreparedStatement>
      getInput (final List<String> externalIds)
      {
         return new SetExternalIdBatchUpdateIteration
                     (externalIds.iterator());
      }
   }

   // updates internal session ID on a mapping
   private static final class UpdateOrSetInternalSessionId
   implements JdbcUtil.TransactionCallback
   {
      private static final String getDeleteQuerySql ()
      {
         return "delete from " +
               MAIN_TABLE_NAME +
               " where " +
               COLUMN_NAME_EXTERNAL_SESSION_ID +
               " = ?";
      }

      private final String externalSessionId;
      private final String internalSessionId;
      private UpdateOrSetInternalSessionId
      (final String externalSessionId,
       final String internalSessionId)
      {
         this.externalSessionId = externalSessionId;
         this.internalSessionId = internalSessionId;
      }
      @Override
      public final boolean notify (final Connection conn)
      throws SQLException
      {
         // Each argument is built once, and the external one is reused in both the delete and the
         // insert.
         final JdbcUtil.PreparedStatementArgument externalIdArg =
               JdbcUtil.getArgumentFromTypeAndValue
                     ("VARCHAR", externalSessionId);
         final JdbcUtil.PreparedStatementArgument internalIdArg =
               JdbcUtil.getArgumentFromTypeAndValue
                     ("VARCHAR", internalSessionId);
         // Deleting first clears any existing row for this external ID, so the insert cannot
         // collide with the primary key. If no row exists, the delete affects nothing. Example:
         // with a→x stored, setting a→y deletes a→x, then inserts a→y.
         JdbcUtil.doUpdate(
               conn,
               getDeleteQuerySql(),
               ImmutableList.of(
                     externalIdArg));
         JdbcUtil.doUpdate(
               conn,
               SQL_insert,
               ImmutableList.of(
                     externalIdArg,
                     internalIdArg));
         // Returns true on every path that finishes without an exception.
         return true;
      }
   }

   //
   // constructors
   //

   private ExternalSessionIdManager ()
   { /* hide */ }
}
