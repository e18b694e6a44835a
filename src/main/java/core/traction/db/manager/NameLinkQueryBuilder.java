/*
 * Builds a native SQL query that finds the distinct entries linked to a given name within one
 * project, newest display time first. A caller sets name, projectId and mode, then calls getQuery.
 * getQuery assembles the SQL in baseQuery, keeps the text in queryString for later inspection, and
 * hands it to the entity manager of the RepositoryManager given at construction.
 */
package core.traction.db.manager;

import com.bralatix.sdk.ModerationMode;

import javax.persistence.Query;

public class NameLinkQueryBuilder {

	/**
	 * Compared against tsi_project.project_id in a subquery; stays 0 unless setProjectId is
	 * called.
	 */
	private int projectId;
	private String name;
	private ModerationMode mode;
	private RepositoryManager repmgr;
	private String queryString;
	
	// ----------------------------------------------------------
	public NameLinkQueryBuilder (RepositoryManager repmgr)
	{
		this.repmgr = repmgr;
	}

	// ----------------------------------------------------------
	public Query getQuery()
	{
		// Setters must be called first, since the SQL takes the field values at this moment;
		// queryString is overwritten on each call.
		StringBuilder sql = baseQuery(); 
		setQueryString(sql.toString());
		return repmgr.getEntityManager().createNativeQuery(getQueryString());
		
	}

	// ----------------------------------------------------------
	private StringBuilder baseQuery() 
	{	
		// Selects base_id and display_time, and distinct collapses an entry reached through
		// several links into one row. A null name is rendered by String.valueOf as the text null.
		StringBuilder sql = 
			new StringBuilder("select distinct E.base_id, E.display_time ");
		sql.append("from tsi_entry_link EL, full_namelink_vw N, tsi_full_entry_mat E ");
		// single quotes are doubled so the name stays inside the SQL literal
		sql.append("where upper(N.name) = upper('"+String.valueOf(name).replace("'", "''")+"') ");
		sql.append("and EL.link_id = N.object_id ");
		sql.append("and EL.entry_id = E.object_id ");
		
		// The project is matched by its external project_id and turned into tsi_project.object_id,
		// which is the value N.project_id is compared with.
		sql.append("and N.project_id = (select object_id from tsi_project where project_id =")
			.append(projectId).append(") ");
		
		// Only DRAFT gives 1; any other mode, including a null one, passes 0 as the last argument
		// of latest_in_mode.
		int draft = (mode==ModerationMode.DRAFT) ? 1 : 0;
		sql.append("and E.object_id = latest_in_mode(E.object_id, " +
				"E.latest_draft_id, " +
				"E.latest_draft_date, " +
				"E.latest_pub_id, " +
				"E.latest_pub_date, " +
				draft+") ");
		
		sql.append("order by E.display_time desc ");	
		return sql;
	}
	
	// ------------------------------------------------------------------
	public String getName()
	{
		return name;
	}
			
	// ------------------------------------------------------------------
	public void setName( String name )
	{
		this.name = name;
	}

	// ----------------------------------------------------------
	public int getProjectId() 
	{
		return projectId;
	}
	
	// ----------------------------------------------------------
	public void setProjectId(int projectId) 
	{
		this.projectId = projectId;
	}
	
	// ----------------------------------------------------------
	public ModerationMode getMode() 
	{
		return mode;
	}
	
	// ----------------------------------------------------------
	public void setMode(ModerationMode mode) 
	{
		this.mode = mode;
	}
	

	public String getQueryString() {
		return queryString;
	}
	public void setQueryString(String queryString) {
		this.queryString = queryString;
	}
}
