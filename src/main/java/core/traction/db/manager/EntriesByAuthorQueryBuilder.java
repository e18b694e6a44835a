/*
 * Builds a native SQL query returning the ids of entries whose author is one of a configured set
 * of users, filtered by project, user visibility, date range, erased and hidden state, draft mode
 * and evaluator conditions, and ordered by title or display time. setAuthors has to be called
 * before getQuery, because the author clause reads the array. The SQL is logged, stored in
 * queryString and turned into a native query by the repository manager's entity manager.
 */
package core.traction.db.manager;

import com.bralatix.sdk.User;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.Arrays;
import java.util.Date;

import javax.persistence.Query;

import tsi.sdk.JournalRequest_;

/**
 * Builds JournalRequest-based native queries for entries by a set of authors.  
 * 
 */
public class EntriesByAuthorQueryBuilder extends NativeQueryBuilder
{
   private User[] authors;

   public EntriesByAuthorQueryBuilder(final JournalRequest_ jrequest, 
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
    * Fetch the ids of the entries written by the authors, within the request's
    * projects and date range.
    */
   private Query getEntriesQuery()
   {
      final StringBuilder sql = new StringBuilder();
     
      // Alphabetic sorts also select the title of the latest version for the current mode (1 in
      // draft mode, 0 otherwise) as entry_title, so the order by can use that alias.
      if(isAlphaSort(sortOrder))
      {
         final int dmode = draftMode? 1 : 0;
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
      // When only some projects are requested, the project clause comes first and the plain user
      // clause is appended after it; otherwise the user clause is the WHERE variant.
      if (!jrequest.includesAllProjects())
      {
         appendProjectClause(sql, false);
      }
      if (!jrequest.includesAllProjects())
      {
         sql.append(QueryStrings.getUserClause(user.getUuid().toString()));
      }
      else
      {
         sql.append(QueryStrings.getUserClauseWhere(user.getUuid().toString()));
      }
      
      setAuthorClause(sql);
            
      // Only restrict by date when there is a meaningful date range.
      if(range != null && !range.isAllTime())
      {
         final Date begin = range.getBeginDate();
         final Date end = range.getEndDate();
         sql.append("and E.display_time ").append(QueryStrings.betweenClause(begin, end));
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
         // In draft mode an unpublished entry is included only when has_read_drafts returns 1 for
         // this user and its project; an entry with a published version is included either way.
         sql.append("and ( (has_read_drafts(E.project_id,'"
               + user.getUuid().toString() + "') = 1 " + "and E.published = 0) OR ");
         sql.append("E.latest_pub_id is not null ) ");
      }
      // Evaluator conditions are appended before the order by, which has to be the last clause.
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
      return repmgr.getEntityManager().createNativeQuery(queryString);
   }

   public User[] getAuthors()
   {
      return authors;
   }

   public void setAuthors(final User[] authors)
   {
      this.authors = authors;
   }
 
   private void setAuthorClause(final StringBuilder sql)
   {
      // The assert runs only when assertions are enabled; otherwise a null array fails with a
      // NullPointerException when length is read.
      assert authors != null;
      // An empty author list adds an always-false condition, so the query returns no rows rather
      // than containing an empty in ().
      if (authors.length == 0)
      {
         sql.append("and 1 = 0 ");
         return;
      }
      
      sql.append("and E.author_id in (");
      // Each author's uuid is wrapped in single quotes and the values are joined with commas; for
      // example, two authors give in ('a','b').
      StringUtil.getNullSkippingJoiner(',').appendTo(sql, Arrays.stream(authors)
            .map(author -> "'" + author.getUuid() + "'")
            .iterator());
      sql.append(") ");
   }
}
