/*
 * Builds a native SQL query that counts content entries per project for the requesting user and
 * time range, returning rows of project name and count. It uses fields inherited from
 * NativeQueryBuilder (user, range, beginning, ending, draftMode, sortOrder, queryString, repmgr),
 * filled from the JournalRequest_ passed to the constructor. getQuery assembles the SQL, records
 * it in queryString and wraps it with createNativeQuery.
 */
package core.traction.db.manager;

import javax.persistence.Query;

import tsi.sdk.JournalRequest_;

public class ProjectActivityQueryBuilder extends NativeQueryBuilder
{
    public ProjectActivityQueryBuilder(JournalRequest_ jreq, RepositoryManager repmgr)
    {
        super(jreq,repmgr);
    }


    @Override
    public Query getQuery()
    {
        return query();
    }

    private StringBuilder baseQuery()
    {
        // The inner select groups counts by project name, and joining tsi_project again outside
        // lets the outer level sort by display_name, a column the grouped subquery does not
        // return.
        StringBuilder temp = new StringBuilder("select Q.name, Q.num from ( ");
        temp.append("select p.name, count(*) as num from tsi_project P, tsi_content_entry_mat E ");
        temp.append("where P.object_id = E.project_id ");
        temp.append(commonClause());
        temp.append("group by p.name) Q, tsi_project p ");

        temp.append("where p.name = Q.name ");

        temp.append("order by UPPER(p.display_name) ");
        // A sortOrder of 5 gives descending display-name order; every other value sorts ascending.
        if (sortOrder == 5)
        {
            temp.append("DESC ");
        }
        else
        {
            temp.append("ASC ");
        }

        return temp;
    }


    private String commonClause()
    {
        StringBuilder sql = new StringBuilder();

        sql.append(QueryStrings.getUserClause(user.getUuid().toString()));

        // The display_time range is added only for bounded ranges, so an all-time request counts
        // entries of any date.
        if (!range.isAllTime())
        {
            sql.append("and E.display_time").append(QueryStrings.betweenClause(beginning,ending));
        }

        // Erased and hidden entries are left out of every count.
        sql.append("and base_id not in (select entry_id from tsi_erased_entry) ");
        sql.append("and base_id not in (select entry_id from tsi_hidden_entry) ");
        // Outside draft mode an entry counts only if its latest version is also its latest
        // published one; never-published entries have a null latest_pub_id and drop out.
        if (!draftMode)
        {
            sql.append("and E.latest_pub_id is not null and E.latest_pub_id = E.latest_id ");
        }

        return sql.toString();
    }


    private Query query()
    {
        StringBuilder sql = baseQuery();
        queryString = sql.toString();
        Query query = repmgr.getEntityManager().createNativeQuery(queryString);
        return query;
    }
}
