/*
 * Builds a native SQL query that lists update entries, one row per base_id with its latest edit
 * date. getQuery assembles an inner select over tsi_full_entry_mat, filtered by visibility,
 * projects, date range, hidden and draft flags, then groups and orders the result. It keeps the
 * SQL text in queryString before creating the query through the repository manager's entity
 * manager.
 */
package core.traction.db.manager;

import com.bralatix.sdk.Project;

import java.util.Date;

import javax.persistence.Query;

import tsi.sdk.JournalRequest_;

public class UpdatesQueryBuilder extends NativeQueryBuilder {
		
	public UpdatesQueryBuilder(JournalRequest_ jrequest,RepositoryManager repmgr) {
		super(jrequest,repmgr);
	}
	
	@Override
	public Query getQuery() {
		Date begin, end;
		// In draft mode, an entry with no draft date falls back to its published date.
		String dateField = draftMode ? "nvl(E.latest_draft_date,E.latest_pub_date)" : "E.latest_pub_date";
		StringBuilder sql = new StringBuilder();
		// Alphabetic sorts also select entry_title so the ORDER BY can name it, with the draft
		// flag passed as 1 or 0.
		if ( isAlphaSort(sortOrder) ) {
			int dmode = draftMode ? 1 : 0;
			sql.append("select"+QueryStrings.getHint()+"base_id, max(edit_date) latest_edit,");
			sql.append("entry_title(latest_in_mode2(base_id,").append(dmode).append(")) entry_title ");
		} else {
			sql.append("select"+QueryStrings.getHint()+"base_id, max(edit_date) latest_edit ");
		}
		sql.append("from (  ");
		sql.append("select E.base_id, ");
		// Hidden entries are dated by display_time instead of the draft or publish date.
		sql.append("decode(E.hidden, 1, E.display_time, ").append(dateField).append(") edit_date ");
		sql.append("from tsi_full_entry_mat E where e.object_id in (select entry_id from tsi_update_entry) ");
		sql.append("and is_visible(e.object_id,'").append(user.getUuid().toString()).append("') = 1 ");
		sql.append(QueryStrings.notErased());
		if (! jrequest.includesAllProjects()) {
			Project[] projects = jrequest.getProjects().toArray(new Project[0]);
			sql.append("and E.project_id in (select PR.object_id from tsi_project PR ");
			sql.append("where PR.name in ( ");
			int i = 0;
			for ( Project pr : projects ) {
				sql.append("'"+escapeQuotes(pr.getName())+"'");
				i++;
				// Commas go only between names, so three projects give 'a','b','c'.
				if ( i != projects.length ) sql.append(",");
			}
			sql.append(") ) ");
		}
		begin = end = null;
		if ( range != null && ! range.isAllTime() ) {
			begin = range.getBeginDate();
			end = range.getEndDate();
			if ( includeHidden ) {
				// With hidden entries included, the range tests the same decode expression that
				// yields edit_date.
				sql.append("and  decode(E.hidden, 1, E.display_time, "+dateField+") "+QueryStrings.betweenClause(begin,end));
			} else {
				sql.append("and "+dateField+"  "+QueryStrings.betweenClause(begin,end));
			}
		}
		if ( ! includeHidden ) sql.append(QueryStrings.notHidden());
		if ( ! draftMode ) sql.append(QueryStrings.published());
		addEvaluatorQuery(sql);
		sql.append(") ");
		// The user clause refers to E.object_id, but outside the subquery only base_id exists, so
		// that column is renamed.
		sql.append(QueryStrings.getUserClauseWhere(user.getUuid().toString()).replace("E.object_id", "base_id"));
		sql.append("group by base_id ");
		if ( isAlphaSort(sortOrder) ) {
			orderByAlphaString(sql,sortOrder,"entry_title");
		} else {
			orderByLatestString(sql,sortOrder);
		}
		queryString = sql.toString();
		Query query = repmgr.getEntityManager().createNativeQuery(queryString);
		return query;
		
	}

	// doubles single quotes so a value cannot end the SQL string literal it is placed in
	private static String escapeQuotes(String value) {
		return value == null ? null : value.replace("'", "''");
	}

}
