/*
 * Stores a one-to-one mapping from external session IDs to internal session IDs in a single
 * database table keyed by the external ID, and lets callers set, expire or clear those mappings.
 * Each public operation builds one of the nested JdbcUtil.TransactionCallback classes and hands it
 * to singleTransaction, so the reads and writes it needs run on one connection. init() must run
 * first: it goes through the base class's install check, which these overrides feed with the table
 * name, its create statement and version 1. Expiring returns the rows it removed, so callers learn
 * which internal sessions ended.
 */
package com.bralatix.sdk.admin;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.db.AbstractSqlDbRecordManager;
import com.bralatix.sdk.db.JdbcUtil;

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

/** Maps external session IDs to internal session IDs:<ul>
 * <li>The caller has to coordinate the mapping with the authentication
 * mechanism of its choice</li>
 * <li>Assigning an internal session ID to a new external session ID
 * replaces any prior mapping with an identical external session ID.</li>
 * </ul>
 */
public final class ExternalSessionIdManager extends AbstractSqlDbRecordManager
{
   private static final int VERSION = 1;
   
   private static final String MAIN_TABLE_NAME = "TSI_EXT_SESSIONS";

   /**
    * Both columns are declared varchar(256) in the create statement below, so longer IDs are
    * limited by the database.
    */
   private static final String COLUMN_NAME_EXTERNAL_SESSION_ID = "EXT_SID"; // 256
   private static final String COLUMN_NAME_INTERNAL_SESSION_ID = "INT_SID"; // 256
   
   /**
    * The primary key on the external ID allows at most one row per external session ID, which is
    * why setting a mapping deletes any old row before inserting.
    */
   private static final String SQL_createMainTable =
      "create table " + MAIN_TABLE_NAME + " ( "
         + COLUMN_NAME_EXTERNAL_SESSION_ID + "     varchar(256) not null, "
         + COLUMN_NAME_INTERNAL_SESSION_ID + "     varchar(256) not null, "
         + "primary key (" + COLUMN_NAME_EXTERNAL_SESSION_ID + "))";
   
   /**
    * Selects every column, so the row maps passed to the callbacks carry both IDs under their
    * column names.
    */
   private static final String SQL_select = "select * from " + MAIN_TABLE_NAME;
   private static final String SQL_delete = "delete from " + MAIN_TABLE_NAME;
   /**
    * Positional insert: the first argument fills the external ID column and the second the
    * internal ID, following the column order of the create statement.
    */
   private static final String SQL_insert = "insert into " + MAIN_TABLE_NAME + " values (?, ?)";
   
   public static final ExternalSessionIdManager createInstance()
   {
      return new ExternalSessionIdManager();
   }

   /**
    * Reads the rows for a given set of external IDs and then deletes those same rows in the same
    * transaction, keeping what it read as the result.
    */
   private static final class CollectAndExpireExternalSessionIds
      implements JdbcUtil.TransactionCallback
   {
      
      private final AbstractSqlDbRecordManager.WhereLeafPart whereInExternalSessionIdsPart;
      /**
       * One ID gives an equality test and several give an IN list; for example {"a"} yields a
       * single equals part with one argument, while {"a","b"} yields an IN part with two VARCHAR
       * arguments.
       */
      private static final WhereLeafPart createWhereClausePart( final Set<String> externalSessionIds )
      {
         if( externalSessionIds.size() == 1 )
         {
            final String oneExtSid = externalSessionIds.iterator().next();
            return new WhereEqualsPart(COLUMN_NAME_EXTERNAL_SESSION_ID, JdbcUtil.getArgumentFromTypeAndValue( "VARCHAR", oneExtSid ));
         }
         return new WhereInPart( COLUMN_NAME_EXTERNAL_SESSION_ID,
            externalSessionIds.stream()
               .map( extId -> JdbcUtil.getArgumentFromTypeAndValue( "VARCHAR", extId ) )
               .collect(Collectors.toList())
            );
      }
      
      /**
       * Insertion order follows the order in which the query returns rows; one entry per matched
       * row.
       */
      private final Map<String, String> externalSessionId2internalSessionId = new LinkedHashMap<String, String>();
      
      private CollectAndExpireExternalSessionIds( final Set<String> externalSessionIds )
      {
         // Built once and reused by both the select and the delete, so both statements address the
         // same external IDs with the same arguments.
         whereInExternalSessionIdsPart = createWhereClausePart( externalSessionIds );
      }
      
      @Override
      public final boolean notify( Connection conn )
         throws SQLException
      {
         // Each result row is passed to saveExt2Int, which fills the map before the delete is
         // considered.
         JdbcUtil.doQuery(
            conn,
            getSqlForQuery(),
            whereInExternalSessionIdsPart.getArguments(),
            this::saveExt2Int );
         
         // Nothing matched, so the delete is skipped and false is returned.
         if( externalSessionId2internalSessionId.isEmpty() )
            return false;
         
         JdbcUtil.doUpdate(
            conn,
            getSqlForDeletion(),
            whereInExternalSessionIdsPart.getArguments() );
         return true;
      }
      
      /**
       * Returns the live map, which holds data only after notify has run.
       */
      public final Map<String,String> getExternalToInternalIdsExpired()
      {
         return externalSessionId2internalSessionId;
      }
      
      private final String getSqlForQuery()
      {
         return SQL_select + " where " + whereInExternalSessionIdsPart.getSql();
      }
      
      private final String getSqlForDeletion()
      {
         return SQL_delete + " where " + whereInExternalSessionIdsPart.getSql();
      }
      
      private final void saveExt2Int( final Map<String, String> rowColumns )
      {
         externalSessionId2internalSessionId.put(
            rowColumns.get( COLUMN_NAME_EXTERNAL_SESSION_ID ),
            rowColumns.get( COLUMN_NAME_INTERNAL_SESSION_ID ));
      }
   }
   
   /**
    * Lists every external ID in the table, then deletes the rows one by one through a batch with
    * one entry per ID.
    */
   private static final class ExpireAll
      implements JdbcUtil.TransactionCallback
   {
      /**
       * Binds the next external ID to the single parameter of the delete statement for each batch
       * entry.
       */
      private static class SetExternalIdBatchUpdateIteration
         implements JdbcUtil.BatchUpdateIteration<PreparedStatement>
      {
         private final Iterator<String> iter;
         public SetExternalIdBatchUpdateIteration( Iterator<String> iter )
         {
            this.iter = iter;
         }

         @Override
         public final boolean hasNext()
         {
            return iter.hasNext();
         }

         @Override
         public final boolean handleNext( final PreparedStatement statement )
            throws SQLException,
            NoSuchElementException
         {
            // Calling this after hasNext() returned false lets the iterator's
            // NoSuchElementException propagate, as the throws clause declares.
            statement.setString( 1, iter.next() );
            return true;
         }
      }

      @Override
      public final boolean notify( final Connection conn )
         throws SQLException
      {
         final List<String> externalIds = new ArrayList<String>();
         JdbcUtil.doQuery(
            conn,
            getSqlForQuery(),
            ImmutableList.of(),
            rowColumns -> externalIds.add( rowColumns.get( COLUMN_NAME_EXTERNAL_SESSION_ID ) )
            );
         // An empty table means no batch is run and false is returned.
         if( externalIds.isEmpty() )
            return false;
         
         JdbcUtil.doBatchUpdate(
            conn,
            getSqlForDeletion(),
            getInput( externalIds ));

         return true;
      } //end notify
      
      private final String getSqlForQuery()
      {
         return "select " + COLUMN_NAME_EXTERNAL_SESSION_ID + " from " + MAIN_TABLE_NAME;
      }
      
      private final String getSqlForDeletion()
      {
         return SQL_delete + " where " + COLUMN_NAME_EXTERNAL_SESSION_ID + " = ?";
      }
      
      private final JdbcUtil.BatchUpdateIteration<PreparedStatement> getInput( final List<String> externalIds )
      {
         return new SetExternalIdBatchUpdateIteration(externalIds.iterator());
      }
   }
   
   /**
    * Replaces the mapping for one external ID: delete any existing row, then insert the new pair,
    * both in the same transaction.
    */
   private static final class UpdateOrSetInternalSessionId
      implements JdbcUtil.TransactionCallback
   {

      private static final String getDeleteQuerySql()
      {
         return SQL_delete + " where " + COLUMN_NAME_EXTERNAL_SESSION_ID + " = ?";
      }
      
      private final String externalSessionId;
      private final String internalSessionId;
      
      private UpdateOrSetInternalSessionId( final String externalSessionId, final String internalSessionId )
      {
         this.externalSessionId = externalSessionId;
         this.internalSessionId = internalSessionId;
      }
      
      @Override
      public final boolean notify( final Connection conn )
         throws SQLException
      {
         // First delete the entry that may already exist for the given external
         // session ID, and then insert our mapping entry.
         final JdbcUtil.PreparedStatementArgument externalIdArg =
            JdbcUtil.getArgumentFromTypeAndValue( "VARCHAR", externalSessionId );
         final JdbcUtil.PreparedStatementArgument internalIdArg =
            JdbcUtil.getArgumentFromTypeAndValue( "VARCHAR", internalSessionId );
         JdbcUtil.doUpdate(
            conn,
            getDeleteQuerySql(),
            ImmutableList.of( externalIdArg ) );
         // After the delete, no row with this external ID remains, so this insert cannot clash
         // with the primary key on an older mapping.
         JdbcUtil.doUpdate(
            conn,
            SQL_insert,
            ImmutableList.of( externalIdArg, internalIdArg) );
         return true;
      } //end notify
   }

   private ExternalSessionIdManager()
   {
      // Instances are obtained through createInstance().
   }
   
   /**
    * Any exception from the install check is passed to throwExceptionFromInit, so failures reach
    * callers through that path.
    */
   public final void init()
      throws CannotInitializeException
   {
      try
      {
         checkAndInstallIfNecessary();
      }
      catch( Exception e )
      {
         throwExceptionFromInit( e );
      }
   }
   
   @Override
   protected final AbstractSqlDbRecordManager.InstallAction getInstallAction( int currentlyInstalledVersion )
   {
      // Version 0 gets a fresh install; any other number, including the current 1, gets no action.
      switch( currentlyInstalledVersion )
      {
         case 0:   // version 0 = not installed
            return AbstractSqlDbRecordManager.InstallAction.FRESH;
         default:
            return AbstractSqlDbRecordManager.InstallAction.NONE;
      }
   }

   @Override
   protected final boolean mustDropExistingMainTable( int currentlyInstalledVersion )
   {
      // The table is never dropped, whatever version is installed.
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

   /** Expires all external session IDs provided in the argument set and
    * returns the external-to-internal session ID mapping thus obtained.
    * @param externalSessionIds the external session IDs to expire; must not
    * be <code>null</code>
    * @return a map of matched internal session IDs keyed by external IDs
    */
   public final Map<String, String> expireExternalSessionIds(
      final Set<String> externalSessionIds )
      throws IOException
   {
      // A null set fails at once with a NullPointerException; an empty set returns an empty
      // immutable map without touching the database.
      Objects.requireNonNull( externalSessionIds, "external session IDs" );
      if( externalSessionIds.isEmpty() )
         return ImmutableMap.of(); // Saves time and effort.

      final CollectAndExpireExternalSessionIds collectAndExpire =
         new CollectAndExpireExternalSessionIds(externalSessionIds);
      try
      {
         // A TractionRuntimeException from the transaction goes to throwExceptionForUpdate;
         // otherwise the map filled by the callback is returned.
         singleTransaction(collectAndExpire);
      }
      catch( TractionRuntimeException e )
      {
         throwExceptionForUpdate( e );
      }
      return collectAndExpire.getExternalToInternalIdsExpired();
   }
   
   /** Deletes all mapping entries in the database. */
   public final void clear()
      throws IOException
   {
      // Runs ExpireAll in one transaction and reports a TractionRuntimeException through
      // throwExceptionForUpdate.
      final ExpireAll expireAll = new ExpireAll();
      try
      {
         singleTransaction( expireAll );
      }
      catch( TractionRuntimeException e )
      {
         throwExceptionForUpdate( e );
      }
   }
   
   /** Updates or sets the internal session ID for the corresponding external
    * session ID.  The caller may choose to assign the same IDs, following
    * whatever external to internal mapping convention of its choice.
    * @param externalSessionId the external session ID assigned to the session
    * by the authentication mechanism of the caller
    * @param internalSessionId the internal session ID assigned to the session
    * @throws NullPointerException if any argument is <code>null</code>
    */
   public final void setSessionIdMapping(
      final String externalSessionId,
      final String internalSessionId )
      throws IOException
   {
      Objects.requireNonNull( externalSessionId, "external session ID" );
      Objects.requireNonNull( internalSessionId, "internal session ID" );
      // Both IDs are checked for null before the delete-then-insert transaction runs.
      singleTransaction( new UpdateOrSetInternalSessionId(externalSessionId, internalSessionId) );
   }
}
