/*
 * Builds the native SQL that lists entry ids from tsi_content_entry_mat for a journal request,
 * adding project, user visibility, date range, erased, hidden, draft and evaluator filters in that
 * order and ending with an order by on title or display time. getQuery delegates to
 * getEntriesQuery, which logs the SQL, keeps it in queryString and asks the repository manager's
 * entity manager for a native query.
 */
package core.traction.db.manager;

import com.bralatix.sdk.util.log.Debug;

import java.util.Date;

import javax.persistence.Query;

import tsi.sdk.JournalRequest_;

/**
 * Builds JournalRequest-based native queries for entries.  
 * 
 */
public class EntriesQueryBuilder extends NativeQueryBuilder
{

   public EntriesQueryBuilder(final JournalRequest_ jrequest, 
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
     
      // Alphabetic sorts add the latest version's title for the current draft mode as entry_title,
      // which the order by uses.
      if(isAlphaSort(sortOrder))
      {
         int dmode = draftMode? 1 : 0;
         sql.append("select").append(QueryStrings.getHint());
         sql.append(
               "E.object_id, entry_title(latest_in_mode2(E.object_id,");
         sql.append(dmode).append("))" + " entry_title ");
         sql.append("from tsi_content_entry_mat E ");
      }
      else
      {
         sql.append("select").append(QueryStrings.getHint()).append("E.object_id from tsi_content_entry_mat E ");
      }
      // The project clause is appended with the request passed in, whatever includesAllProjects
      // returns; the following check only chooses which form of the user clause to append.
      appendProjectClause(jrequest,sql,false);
      if (!jrequest.includesAllProjects())
      {
         sql.append(QueryStrings.getUserClause(user.getUuid().toString()));
      }
      else
      {
         sql.append(QueryStrings.getUserClauseWhere(user.getUuid().toString()));
      }

      Date begin = null;
      Date end = null;
      // Only restrict by date when there is a meaningful date range.
      if(range != null && !range.isAllTime())
      {
         begin = range.getBeginDate();
         end = range.getEndDate();
         sql.append("and E.display_time ").append(
            QueryStrings.betweenClause(begin, end));
      }
      sql.append(QueryStrings.notErased());

      if (!includeHidden)
      {
         sql.append(QueryStrings.notHidden());
      }
      if (!draftMode)
      {
         sql.append(" and E.latest_pub_id is not null ");
      }
      else
      {
         // In draft mode an unpublished entry counts only when has_read_drafts returns 1 for this
         // user in its project; an entry with a published version always counts.
         sql.append("and ( (has_read_drafts(E.project_id,'"
               + user.getUuid().toString() + "') = 1 " + "and E.published = 0) OR ");
         sql.append("E.latest_pub_id is not null ) ");
      }
      // Evaluator conditions must be added before the order by clause is appended.
      addEvaluatorQuery(sql);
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
      final Query query = repmgr.getEntityManager().createNativeQuery(queryString);
      return query;
   }
}
