/*
 * Builds a native name-search query that matches its term as a prefix, using CONTAINS with a
 * trailing %. Results are limited to names the current user can see and to the builder's project.
 * Call setSearchTerm, and optionally setRequireAssigned, before getQuery.
 */
package core.traction.db.manager;

import javax.persistence.Query;

import tsi.sdk.JournalRequest_;

/** 
 * A name find query against the text index, as used for typeahead at client-side.
 * 
 * Unless assigned names are required, forward links are included as well.
 *
 */
public class NameFindQueryBuilder extends NativeQueryBuilder {
	
	/**
	 * False by default, so forward-link names are unioned in unless this is set.
	 */
	private boolean requireAssigned;
	private String searchTerm;
	
	public NameFindQueryBuilder(JournalRequest_ jrequest, RepositoryManager repmgr) { 
		super(jrequest,repmgr);
	}
	
	@Override
	public Query getQuery() {
		
		StringBuilder sql = baseQuery();

		queryString = sql.toString();
		return repmgr.getEntityManager().createNativeQuery(queryString);
	}
	
	private StringBuilder baseQuery() {
		// A trailing * is dropped from the stored field because % is appended below, and the
		// change persists across calls.
		if (searchTerm != null && searchTerm.endsWith("*")) {
			searchTerm = searchTerm.substring(0,searchTerm.length()-1);
		}

		// Grouping by name with max(object_id) returns one id per distinct name.
		StringBuilder sql = new StringBuilder("select max(n.object_id), n.name ");
		sql.append("from tsi_name_link n, tsi_full_entry_mat e ");
		sql.append("where n.name_id is not null "); 
		sql.append("and CONTAINS( n.name_text, '").append(escapeLiteral(searchTerm)).append("%') > 0 "); 
		sql.append("and is_visible(n.edit_entry_id,'").append(user.getUuid().toString()).append("') = 1 ");
		
		appendProjectClause(sql,"AND","n.project_id");
		sql.append("group by n.name ");
		
		if (!requireAssigned) {
			sql.append(" UNION ");
			sql.append("select object_id, name from forward_link_vw ");
			appendProjectClause(sql,"where","project_id");
			sql.append("and CONTAINS( name_text, '").append(escapeLiteral(searchTerm)).append("%') > 0 ");
		}
		// Orders the whole union by its second column, the name.
		sql.append("order by 2 ");
		
		return sql;
	}

	// Doubles single quotes so the term stays inside its SQL string literal
	private static String escapeLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	public boolean isRequireAssigned() {
		return requireAssigned;
	}


	public void setRequireAssigned(boolean requireAssigned) {
		this.requireAssigned = requireAssigned;
	}


	public String getSearchTerm() {
		return searchTerm;
	}


	public void setSearchTerm(String searchTerm) {
		this.searchTerm = searchTerm;
	}


}
