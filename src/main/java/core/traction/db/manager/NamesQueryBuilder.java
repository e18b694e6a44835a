/*
 * Builds native SQL queries that list names in one of five assignment views: all names, names
 * assigned to entries, name links not yet tied to a name, names assigned to entries that are not
 * reached through a name link, and entries with no linked assigned name. The caller sets an
 * AssignmentMode, and getQuery then dispatches to a per-mode builder. Each builder starts from a
 * fixed select and adds project, date, moderation, visibility and evaluator clauses from
 * NativeQueryBuilder. It records the SQL in queryString and creates the query without binding any
 * parameters.
 */
package core.traction.db.manager;

import javax.persistence.Query;

import tsi.sdk.JournalRequest_;

public class NamesQueryBuilder extends NativeQueryBuilder 
{
	
	/**
	 * Must be set before getQuery; a null value makes it throw IllegalArgumentException.
	 */
	private AssignmentMode assMode = null;	
	private final String ASSIGNED_SELECT = "select N.object_id from tsi_name N, tsi_assigned_name AN where N.object_id = AN.name_id ";
	/**
	 * Only links with no name_id whose object_id equals latest_id qualify. Rows are grouped by
	 * upper-cased name, so links that differ only in case count as one. Each group returns its
	 * highest link id and latest display time.
	 */
	private static final String UNASSIGNED_SELECT = "select max(nl.object_id), upper(nl.name), max(e.display_time) from full_namelink_vw nl, tsi_entry_link el, tsi_full_entry_mat e where nl.name_id is null and nl.object_id = nl.latest_id and nl.base_id = el.link_id and el.entry_id = e.object_id ";
	private final String ALL_SELECT = "select N.object_id from tsi_name N ";

	// ------------------------------------------------------------
	public AssignmentMode getAssMode() {
		return assMode;
	}

	// ------------------------------------------------------------
	public void setAssMode(AssignmentMode assMode) {
		this.assMode = assMode;
	}

	// ------------------------------------------------------------
	public static enum  AssignmentMode {ALL, ASSIGNED, UNASSIGNED, ORPHAN_NAMES, ORPHAN_PAGES};
	
	// ----------------------------------------------------------
	public NamesQueryBuilder(JournalRequest_ jrequest, RepositoryManager repmgr) 
	{
		super(jrequest, repmgr);
	}

	// ----------------------------------------------------------
	public Query getQuery()
	{
		if ( assMode == null ) {
			throw new IllegalArgumentException("AssignmentMode must be set before calling getQuery()");
		}
		Query query;
		switch ( assMode )
		{
			case ALL: 
				query = getAllNames();
				break;
		
			case ASSIGNED: 
				query = getAssignedNames();
				break;
			
			case UNASSIGNED: 
				query = getUnAssignedNames();
				break;
			
			case ORPHAN_NAMES: 
				query = getOrphanedNames();	
				break;
			
			case ORPHAN_PAGES: 
				query = getOrphanedPages();
				break;
			
			default:
				// Reached only if AssignmentMode gains a constant that is not handled above.
				throw new MatchException(null, null);
		}
		return query;
	}
	
	// ------------------------------------------------
	private Query getAssignedNames() 
	{	
		StringBuilder sql = assignedQuery();
		queryString = sql.toString();
		
		return repmgr.getEntityManager().createNativeQuery(queryString);
	}

	// -----------------------------------------------------------------
	private Query getUnAssignedNames() 
	{
		StringBuilder sql = unassignedQuery();
		queryString = sql.toString();
		return repmgr.getEntityManager().createNativeQuery(queryString);
	}
	
	// ----------------------------------------------------------
	private Query getAllNames() 
	{
		StringBuilder sql = allQuery();
		queryString = sql.toString();
		return repmgr.getEntityManager().createNativeQuery(queryString);
	}
	
	// ----------------------------------------------
	// Achtung: filters by the display time of the entries the names are assigned to
	private StringBuilder assignedQuery()
	{
		// ASSIGNED_SELECT already has a where, so each later clause opens with and. The date
		// filter reads range directly, and range matches beginning and ending unless setDateRange
		// has replaced it.
		StringBuilder temp = new StringBuilder(ASSIGNED_SELECT);
		if (haveDates) {
			temp.append("and AN.target_id in (select object_id from tsi_full_entry_mat where display_time ")
			.append(QueryStrings.betweenClause(range.getBeginDate(), range.getEndDate()))
			.append(")");
		}
		appendProjectClause(temp,"and","N.project_id");
		// Keeps only assignments whose target entry is in the evaluator query's result.
		addEvaluatorINQuery(temp,"AN.target_id");
		return temp;
	}
	
	// ----------------------------------------------
	// Achtung: filters by the display time of the entries holding the name links
	private StringBuilder unassignedQuery()
	{
		StringBuilder temp = new StringBuilder(UNASSIGNED_SELECT);
		// Every filter must be appended between the fixed select and the group by. Group by and
		// order by come last, so the order of these appends matters.
		appendProjectClause(temp,"and","e.project_id");
		
		if (haveDates) {
			temp.append("and e.display_time ")
			.append(QueryStrings.betweenClause(range.getBeginDate(), range.getEndDate()));
		}
		
		// draftMode true passes 1 to latest_in_mode, false passes 0.
		int draft = (draftMode) ? 1 : 0;
		temp.append("and E.object_id = latest_in_mode(E.object_id, " +
				"E.latest_draft_id, " +
				"E.latest_draft_date," +
				"E.latest_pub_id, " +
				"E.latest_pub_date,").append(draft).append(") ");
		
		// Appends the visibility clause that QueryStrings builds from the current user's UUID and
		// E.object_id.
		temp.append(QueryStrings.isVisibleClause(user.getUuid().toString(), "E.object_id"));
		temp.append("group by upper(nl.name) ");
		temp.append("order by max(e.display_time) desc, upper(nl.name) ");
		return temp;
	}
	
	// ---------------------------------------------
	private StringBuilder allQuery()
	{
		StringBuilder temp = new StringBuilder(ALL_SELECT);
		// ALL_SELECT has no where, so the project clause opens with where. When all projects are
		// included, nothing is appended and every name is returned.
		appendProjectClause(temp,"where","N.project_id");
		return temp;
	}
	

	
	// ------------------------------------------------
	// Achtung: selection by date range of page
	private Query getOrphanedNames()
	{
		// The inner query yields distinct name bases with the base_date of their entry. The outer
		// query adds latest_name_in_mode for the draft flag, then sorts by newest base_date and
		// then by that name.
		int draft = (draftMode) ? 1 : 0;
		StringBuilder sql = new StringBuilder(
				"select base_id, base_date, " +
				"latest_name_in_mode(base_id,"+draft+") modeName " +
				"from ( ");

		sql.append("select distinct nn.base_id, base_date(e.object_id) base_date ");
		sql.append("from tsi_assigned_name N, tsi_full_entry_mat E, full_name_vw NN ");
		sql.append("where N.target_id = E.object_id ");
		sql.append("and N.name_id = NN.object_id ");
		sql.append("and NN.project_id = E.project_id ");

		// Drops entries that are the target of an assigned name which has a name link in the same
		// project whose base appears as an entry link.
		sql.append("and E.object_id not in ");
		sql.append("( select AN.target_id ");
		sql.append("from tsi_assigned_name AN, tsi_name_link NL, tsi_entry_link EL ");
		sql.append("where AN.name_id = nl.name_id ");
		sql.append("and NL.project_id = E.project_id ");
		sql.append("and nl.base_id = EL.link_id ) ");
					
		sql.append("and nn.project_id not in (select object_id from tsi_project where project_id =  -126 ) ");
		
		appendProjectClause(sql, "and", "E.project_id");
	
		if ( haveDates ) {
			sql.append("and E.display_time ").append(QueryStrings.betweenClause(beginning, ending));
		}
			
		sql.append("and E.object_id = latest_in_mode(E.object_id, " +
				"E.latest_draft_id," +
				"E.latest_draft_date, " +
				"E.latest_pub_id, " +
				"E.latest_pub_date, ").append(draft).append(") ");
		
		sql.append(QueryStrings.isVisibleClause(user.getUuid().toString(),"E.object_id"));
		
		// The evaluator clause lands inside the derived table, before the closing parenthesis that
		// is appended next.
		addEvaluatorQuery(sql);
		
		sql.append(") order by base_date desc, modeName ");
		
		queryString = sql.toString();
		
		return repmgr.getEntityManager().createNativeQuery(queryString);
	}
	
	// -----------------------------------------------
	private Query getOrphanedPages()
	{
		StringBuilder sql = new StringBuilder(
				"select distinct E.object_id from tsi_full_entry_mat E ");

		sql.append("where E.object_id not in ");
		sql.append("( select AN.target_id ");
		sql.append("from tsi_assigned_name AN, tsi_name_link NL, tsi_entry_link EL ");
		sql.append("where AN.name_id = nl.name_id ");
		sql.append("and nl.object_id = EL.link_id ) ");

		appendProjectClause(sql,"and","E.project_id");

		if ( haveDates ) {
			sql.append("and E.display_time ").append(QueryStrings.betweenClause(beginning, ending));
		}
		
		// Draft mode keeps each entry's latest draft version; otherwise it keeps the latest
		// published one.
		if ( draftMode ) {
			sql.append("and E.object_id = E.latest_draft_id ");			
		} else {
			sql.append("and E.latest_pub_id = E.object_id ");			
		}
		
		addEvaluatorQuery(sql);
		
		addEvaluatorQuery(sql);
		
		queryString = sql.toString();
		
		return repmgr.getEntityManager().createNativeQuery(queryString);
	}
	
}
