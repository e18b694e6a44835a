/*
 * Builds native SQL queries over name operations stored in a page-operation view, where each row
 * ties an operation to the entry that made it. The caller must set an OperationMode before
 * getQuery, which picks one builder per mode. The add, rename and remove variants share baseQuery
 * with a one-letter opcode, while ALL uses allQuery with no opcode filter. Request state from
 * NativeQueryBuilder (draft mode, user, projects, date range, sort order) shapes every variant.
 * The evaluator filter and the ordering are appended before the query is created.
 */
package core.traction.db.manager;

import javax.persistence.Query;
import javax.persistence.TemporalType;

import tsi.sdk.JournalRequest_;

public class NameOperationsQueryBuilder extends NativeQueryBuilder 
{
	
	public static enum  OperationMode {ALL, ADDED, RENAMED, REMOVED};

	/**
	 * Null until set; getQuery rejects a null mode with IllegalArgumentException.
	 */
	private OperationMode operationMode = null;
	
	// ------------------------------------------------------------
	public OperationMode getOperationMode() {
		return operationMode;
	}

	// ------------------------------------------------------------
	public void setOperationMode(OperationMode operationMode) {
		this.operationMode = operationMode;
	}

	
	// ------------------------------------------------------------
	public NameOperationsQueryBuilder(JournalRequest_ jrequest,
			RepositoryManager repmgr) {
		super(jrequest, repmgr);
	}
	
	// ----------------------------------------------------------
	public Query getQuery()
	{
		if ( operationMode == null ) {
			throw new IllegalArgumentException("OperationMode must be set before calling getQuery()");
		}
		Query query;
		switch ( operationMode )
		{
			case ALL: 
				query = getAllOpQuery();
				break;
		
			case ADDED: 
				query = getAddOpQuery();
				break;
			
			case RENAMED: 
				query = getRenameOpQuery();
				break;
			
			case REMOVED: 
				query = getRemoveOpQuery();	
				break;
			
			default:
				// Reached only if OperationMode gains a constant that is not handled above.
				throw new MatchException(null, null);
		}
		return query;
	}
	
	
	// -----------------------------------------------------------------------------------------
	private StringBuilder baseQuery(char opcode)
	{
		// Result columns are operation id, entry base id, moderation mode and display time. Hidden
		// and erased entries are dropped here, but allQuery does not drop them.
		String targetTab = targetTab(draftMode);
		
		StringBuilder sql = new StringBuilder(
				"select P.page_op_id, E.base_id, " +
				" P.mod_mode, E.display_time from ").append(targetTab);
		sql.append(" P, full_name_vw N, tsi_full_entry_mat E ");
		sql.append("where P.name_op = '").append(opcode).append("' ");
		sql.append("and P.primary_name_id = N.object_id ");
		sql.append("and P.edit_entry_id = E.object_id ");
		sql.append("and e.hidden = 0 and e.erased = 0 ");
		// In draft mode the row's mod_mode must equal what page_op_mode returns for the entry's
		// project and the current user's UUID; otherwise only rows with mode P are kept.
		if ( draftMode ) {
			sql.append("and mod_mode = page_op_mode(E.project_id,'").append(user.getUuid().toString()).append("') ");
		} else {
			sql.append("and mod_mode = 'P' ");
		}
		
		appendProjectClause(sql, "AND", "N.project_id");
		
		// haveDates is set by the constructor. The query methods bind beginning and ending at
		// positions 1 and 2 under the same condition.
		if ( haveDates ) {
			sql.append("and E.display_time ").append(QueryStrings.betweenClause(beginning, ending));
		}
		
		return sql;
	}
	
	// -----------------------------------------------------------------------------------------
	private StringBuilder allQuery()
	{
		// Unlike baseQuery, this selects the edit entry id instead of the base id, and it applies
		// no opcode, hidden or erased filter.
		String targetTab = targetTab(draftMode);
		
		StringBuilder sql = new StringBuilder(
				"select P.page_op_id,  P.edit_entry_id,  P.mod_mode "
				+ "from " + targetTab);
		sql.append(" P, full_name_vw N, tsi_full_entry_mat E ");
		sql.append("where P.primary_name_id = N.object_id ");
		sql.append("and P.edit_entry_id = E.object_id ");
		if ( draftMode ) {
			sql.append("and mod_mode = page_op_mode(E.project_id,'").append(user.getUuid().toString()).append("') ");
		} else {
			sql.append("and mod_mode = 'P' ");
		}
		
		appendProjectClause(sql, "AND", "N.project_id");
		
		if ( haveDates ) {
			sql.append("and E.display_time ").append(QueryStrings.betweenClause(beginning, ending));
		}
		
		return sql;
	}
	
	

	// -----------------------------------------------
	private Query getAddOpQuery() 
	{
		String targetTab = targetTab(draftMode);
				
		StringBuilder sql = baseQuery('a');
		
		// Keeps an add only if no remove ('x') exists for the same name base against any version
		// of the same entry base, so names that were added and later removed are left out.
		sql.append("and not exists ");
		sql.append("(select 'x' from ").append(targetTab).append(" P2, full_name_vw N2 ");
		sql.append("where P2.edit_entry_id in (select object_id from tsi_full_entry_mat where base_id = E.base_id) ");
		sql.append("and P2.primary_name_id = N2.object_id and N2.base_id = N.base_id and P2.name_op = 'x' )");
		
		// The evaluator filter has to come before orderByString, which appends the order by clause
		// at the end.
		addEvaluatorINQuery(sql,"P.edit_entry_id");
		orderByString(sql,sortOrder,"E.display_time");
		
		// Stored so that getQueryString can report the SQL that was last built.
		queryString = sql.toString();
		
		Query query = repmgr.getEntityManager().createNativeQuery(queryString);
		// Bound only when haveDates is true, which is the same condition that added the date
		// clause to the SQL.
		if ( haveDates ) {
			query.setParameter(1, beginning, TemporalType.TIMESTAMP);
			query.setParameter(2, ending, TemporalType.TIMESTAMP);
		}	
		return query;
	
	}
		
	// ---------------------------------------------       
	private Query getRenameOpQuery() 
	{		
		StringBuilder sql = baseQuery('r');	

		addEvaluatorINQuery(sql,"P.edit_entry_id");		

		orderByString(sql,sortOrder,"E.display_time");
		
		queryString = sql.toString();
		
		Query query = repmgr.getEntityManager().createNativeQuery(queryString);
		
		if ( haveDates ) {
			query.setParameter(1, beginning, TemporalType.TIMESTAMP);
			query.setParameter(2, ending, TemporalType.TIMESTAMP);
		}
		
		return query;
		
	}
	
	// ---------------------------------------------       
	private Query getAllOpQuery() 
	{		
		StringBuilder sql = allQuery();	

		addEvaluatorINQuery(sql,"P.edit_entry_id");		

		orderByString(sql,sortOrder,"E.display_time");
		
		Query query = repmgr.getEntityManager().createNativeQuery(sql.toString());
		
		if ( haveDates) {
			query.setParameter(1, beginning, TemporalType.TIMESTAMP);
			query.setParameter(2, ending, TemporalType.TIMESTAMP);
		}
		
		return query;
		
	}
		
	//------------------------------------------
	private Query getRemoveOpQuery()
	{
		StringBuilder sql = baseQuery('x');	

		addEvaluatorINQuery(sql,"P.edit_entry_id");		

		orderByString(sql,sortOrder,"E.display_time");
		
		Query query = repmgr.getEntityManager().createNativeQuery(sql.toString());
		
		if ( haveDates ) {
			query.setParameter(1, beginning, TemporalType.TIMESTAMP);
			query.setParameter(2, ending, TemporalType.TIMESTAMP);
		}
		return query;

	}
	
	// --------------------------------------------------------------
	private String targetTab(boolean draftMode) 
	{
		// Returns the same view name whatever draftMode is.
		return "ALL_PAGE_OP_VW";
	}

}
