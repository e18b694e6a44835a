/*
 * Builds a native SQL query that counts entries in tsi_content_entry_mat per day, month or year,
 * chosen by the request's focus range unit, filtered by user visibility, date range, erased and
 * hidden entries, draft mode and project. The constructor reads the range unit; getQuery builds
 * the SQL through baseQuery, stores it in queryString and creates a native query on the repository
 * manager's entity manager. A range unit that baseQuery does not handle gives an empty SQL string.
 */
package core.traction.db.manager;

import com.bralatix.sdk.DateRange;

import core.traction.db.atom.DbUser;

import java.util.Date;

import javax.persistence.Query;

import tsi.sdk.JournalRequest_;

/**
 * Builds JournalRequest-based native queries for Date Calendar.  
 * 
 */
public class CalendarQueryBuilder extends NativeQueryBuilder
{
   /**
    * Appends the shared filters: the user clause, a display_time between clause unless the range
    * is all time, exclusion of erased and hidden entries, and, outside draft mode, a requirement
    * that a published version exists. Every fragment after the user clause begins with and, so the
    * user clause has to be appended first.
    */
   static final void appendCommonClause(DbUser user, DateRange range,
         Date aityBeginDate, Date aityEndDate, boolean draftMode,
         StringBuilder sql)
   {
      sql.append(QueryStrings.getUserClauseWhere(user.getUuid().toString()));
      if (!range.isAllTime())
      {
         sql.append("and ");
         sql.append("E.display_time").append(
               QueryStrings.betweenClause(aityBeginDate, aityEndDate));
      }
      sql.append("and base_id not in (select entry_id from tsi_erased_entry) ");
      sql.append("and base_id not in (select entry_id from tsi_hidden_entry) ");

      if (!draftMode)
      {
         sql.append("and E.latest_pub_id is not null ");
      }
   }

   private int rangeUnit;
   private String projectId;

   public int getRangeUnit() {
      return rangeUnit;
   }

   public void setRangeUnit(int rangeUnit) {
      this.rangeUnit = rangeUnit;
   }

   public CalendarQueryBuilder(JournalRequest_ jreq, RepositoryManager repmgr)
   {
      super(jreq, repmgr);

      // Read once at construction; setRangeUnit can replace it before getQuery is called.
      rangeUnit = jreq.getFocusRange().getRangeUnit();
   }

   @Override
   public Query getQuery()
   {
      // The value -1 and every other unit all reach the same query(); the grouping is chosen
      // inside baseQuery.
      if(rangeUnit == -1)
      {
         return query();
      }
      
      switch (rangeUnit)
      {
         default:
            return query();
      }
   }

   public String getProjectId()
   {
      return projectId;
   }

   public void setProjectId(final String projectId)
   {
      this.projectId = projectId;
   }

   /**
    * Builds the count-per-period query for the current range unit; unknown
    * units give an empty query.
    */
   private StringBuilder baseQuery()
   {
      final StringBuilder s = new StringBuilder();

      switch (rangeUnit)
      {
         // Units 0, 10, 11 and 12 all group by day under an mmddyyyy key; the order by turns the
         // key back into a date, because sorting the text would group days by month number before
         // year.
         case 0:
         case 10:
         case 11:
         case 12:
            s.append(
                  "select to_char(display_time,'mmddyyyy') as day, count(*) as num from tsi_content_entry_mat E ");
            appendCommonClause(s);
            appendProjectClause(s, true);
            s.append(
                  "group by to_char(display_time,'mmddyyyy') order by to_date(to_char(display_time,'mmddyyyy'),'mmddyyyy') desc");
            break;
         // Unit 14 groups by an mm:yyyy month key, again ordered as a date, newest first.
         case 14:
            s.append(
                  "select to_char(display_time,'mm:yyyy') as month, count(*) as num from tsi_content_entry_mat E ");
            appendCommonClause(s);
            appendProjectClause(s, true);
            s.append(
                  " group by to_char(display_time,'mm:yyyy') order by to_date(to_char(display_time,'mm:yyyy'),'mm:yyyy') desc");
            break;
         // Unit 15 groups by year, newest first.
         case 15:
            s.append(
                  "select to_char(display_time,'yyyy') as year, count(*) as num from tsi_content_entry_mat E ");
            appendCommonClause(s);
            appendProjectClause(s, true);
            s.append(
                  "group by to_char(display_time,'yyyy') order by to_date(to_char(display_time,'yyyy'),'yyyy') desc ");
            break;
         // Any other unit leaves the builder empty, so query() creates a native query from an
         // empty string.
         default:
            break;
      }
      return s;
   }
   
   private final void appendCommonClause(final StringBuilder s)
   {
      // Passes the inherited request state (user, range, beginning, ending, draftMode) to the
      // static helper.
      appendCommonClause(user, range, beginning, ending, draftMode, s);
   }

   private Query query()
   {
      final StringBuilder sb = baseQuery(); 
      // The SQL is kept in the inherited queryString field as well as being used to create the
      // query.
      queryString = sb.toString();
      return repmgr.getEntityManager().createNativeQuery(queryString);
   }
}
