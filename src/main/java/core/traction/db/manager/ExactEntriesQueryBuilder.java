/*
 * Builds a native SQL query listing entry ids from friendly_entry_vw, filtered only by project,
 * user visibility and date range, with no erased, hidden, draft or evaluator conditions, and
 * ordered by title or display time. The SQL is logged, kept in queryString and passed to the
 * repository manager's entity manager.
 */
package core.traction.db.manager;

import com.bralatix.sdk.util.log.Debug;

import java.util.Date;

import javax.persistence.Query;

import tsi.sdk.JournalRequest_;

/**
 * Builds JournalRequest-based native queries for entries from the
 * friendly_entry_vw view.  
 * 
 */
public class ExactEntriesQueryBuilder extends NativeQueryBuilder
{
   public ExactEntriesQueryBuilder(final JournalRequest_ jrequest, 
         final RepositoryManager repmgr)
   {
      super(jrequest, repmgr);
   }

   @Override
   public Query getQuery()
   {
      return getEntriesQuery();
   }

   /**
    * Fetch the ids of the entries within the request's projects and date
    * range.
    */
   private Query getEntriesQuery()
   {
      StringBuilder sql = new StringBuilder();
     
      if(isAlphaSort(sortOrder))
      { 
         sql.append("select").append(QueryStrings.getHint());
         // For alphabetic sorts the title is the project joined to entry_id with ||, so the
         // ordering follows project first and then the entry id as text.
         sql.append("E.object_id, project || entry_id entry_title ");
         sql.append("from friendly_entry_vw E ");
      }
      else
      {
         sql.append("select").append(QueryStrings.getHint());
         sql.append("E.object_id from friendly_entry_vw E ");
      }
      appendProjectClause(jrequest,sql,false);
      // With specific projects, the project clause already opened the WHERE, so the plain user
      // clause follows it; with all projects, the user clause is the WHERE variant.
      if (!jrequest.includesAllProjects())
      {
         sql.append(QueryStrings.getUserClause(user.getUuid().toString()));
      }
      else
      {
         sql.append(QueryStrings.getUserClauseWhere(user.getUuid().toString()));
      }

      // Only restrict by date when there is a meaningful date range.
      if(range != null && !range.isAllTime())
      {
         final Date begin = range.getBeginDate();
         final Date end = range.getEndDate();
         sql.append("and E.display_time ").append(
            QueryStrings.betweenClause(begin, end));
      }
      // The order by is appended last, after every filter.
      if(isAlphaSort(sortOrder))
      {
         orderByAlphaString(sql, sortOrder, "entry_title");
      }
      else
      {
         orderByString(sql,sortOrder,"E.display_time");
      }
      Debug.jpa.println("Executing query: ",sql.toString());
      queryString = sql.toString();
      final Query query = 
         repmgr.getEntityManager().createNativeQuery(queryString);
      return query;
   }
}
