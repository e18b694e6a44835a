/*
 * Looks up project labels through JPQL on the entity manager supplied by the RepositoryManager,
 * stores label history records, and counts how many entries use each label through native SQL.
 * Every method goes through the single repmgr field, so it must be set before any call. Name-based
 * lookups resolve a project first and then delegate to getLabel(JpaProject,int,String). List
 * results from JPQL are sorted in memory by case-insensitive label name, except getAllLabels and
 * the name-only and type-code queries. The usage methods build SQL text step by step from the
 * request's date range, draft mode, hidden flag and user.
 */
package core.traction.db.manager;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.db.atom.DbProject;
import core.traction.db.jpa.JpaEntry;
import core.traction.db.jpa.JpaItem;
import core.traction.db.jpa.JpaLabel;
import core.traction.db.jpa.JpaLabelHistory;
import core.traction.db.jpa.JpaProject;
import core.traction.journal.atom.User_;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.persistence.NoResultException;
import javax.persistence.Query;

public class LabelManager {
	
	/**
	 * Source of the entity manager, the project manager and storeObject; it is null after the
	 * no-arg constructor until setRepositoryManager is called.
	 */
	private RepositoryManager repmgr;

	public LabelManager() {
	}
	
	public LabelManager(RepositoryManager repmgr) { 
		this.repmgr = repmgr;
	}
	
	public RepositoryManager getRepositoryManager() {
		return repmgr;
	}

	public void setRepositoryManager(RepositoryManager repmgr) {
		this.repmgr = repmgr;
	}

	// ----- Label Stuff

	public JpaLabel getLabel(String projectName, int labelType, String name) {
		JpaProject project = repmgr.getProjectManager().getProjectByName(projectName);
		return getLabel(project,labelType,name);
	}

	public JpaLabel getLabel(int projectId, int labelType, String name) {
		JpaProject project = repmgr.getProjectManager().getProjectById(projectId);
		return getLabel(project,labelType,name);
	}
	

	/**
	 * The type name is turned into a LabelType, and its numeric code is what the label query
	 * matches on.
	 */
	public JpaLabel getLabel(String projectName, String typeName, String labelName) {
		JpaProject proj = repmgr.getProjectManager().getProjectByName(projectName);
		LabelType type = LabelType.fromString(typeName);
		return getLabel(proj,type.getCode(),labelName);
	}	

	/**
	 * A label is unique only by type code, name and project together. A missing label is logged
	 * and null is returned; more than one match raises the JPA non-unique exception, which is not
	 * caught.
	 */
	public JpaLabel getLabel(JpaProject project, int labelType, String name) {
		String oql = "select L from JpaLabel L where L.labelTypeCode = :code and L.name = :name and L.project = :proj ";
		Query query =  repmgr.getEntityManager().createQuery(oql);
		query.setParameter("code", labelType);
		query.setParameter("name", name);
		query.setParameter("proj", project);
		
		try {
			return (JpaLabel) query.getSingleResult();
			
		} catch (NoResultException ex) {
			Debug.jpa.println("No label name found for proj=", project.getName(),", type=",labelType,", name=",name);
			return null;
		}
	}
	
	/**
	 * Matches across all projects, so the same name can come back once per project and type.
	 */
	public List<JpaLabel> getLabelsByName(String name) { 
		// Does case-insensitive search
		String oql = "select L from JpaLabel L where UPPER(L.name) = UPPER(:name)";
		Query query =  repmgr.getEntityManager().createQuery(oql);
		query.setParameter("name", name);
		List<JpaLabel> labels = query.getResultList();
		// Sorting happens on the returned list in place after the query runs, not in the database.
		labels.sort(JpaLabel.CASE_INSENSITIVE_NAME_ORDER); 
		return labels;
	}
	public List<JpaLabel> getAllProjectLabels(JpaProject project) {
		String oql = "select L from JpaLabel L where L.project = :project";
		Query query =  repmgr.getEntityManager().createQuery(oql);
		query.setParameter("project", project);
		
		List<JpaLabel> labels = query.getResultList();
		labels.sort(JpaLabel.CASE_INSENSITIVE_NAME_ORDER); 
		return labels;
	}
	
	public List<JpaLabel> getAllProjectLabels(JpaProject project,int labelType) {	
		String oql = "select L from JpaLabel L where L.project = :project and L.labelTypeCode = :labeltype";
		Query query =  repmgr.getEntityManager().createQuery(oql);
		query.setParameter("project", project);
		query.setParameter("labeltype", labelType);
		
		List<JpaLabel> labels = query.getResultList();
		labels.sort(JpaLabel.CASE_INSENSITIVE_NAME_ORDER); 
		return labels;
	}
	
	/**
	 * The filter is applied in two passes that must agree: only ACTIVE and INACTIVE append the
	 * :active clause and bind it. Other filter values add no clause and bind nothing, so all
	 * labels are returned. A null statusFilter makes the switch throw.
	 */
	public List<JpaLabel> getProjectLabels(JpaProject project,int labelType,ActiveStatusFilter statusFilter) {
		Objects.requireNonNull(project,"project");
		StringBuilder oql = new StringBuilder("select L from JpaLabel L where L.project = :project and L.labelTypeCode = :labeltype ");
		
		switch (statusFilter) {
			case INACTIVE: case ACTIVE: 
				oql.append("and L.active = :active "); break;
				

			default:
				// Show everything
				break;
		}
		
		Query query =  repmgr.getEntityManager().createQuery(oql.toString());
		query.setParameter("project", project);
		query.setParameter("labeltype", labelType);
		
		switch (statusFilter) {
			case INACTIVE: query.setParameter("active",false); break;
			case ACTIVE:   query.setParameter("active",true); break;
			
			default:
				break;
		}
		
		List<JpaLabel> labels = query.getResultList();
		labels.sort(JpaLabel.CASE_INSENSITIVE_NAME_ORDER); 
		return labels;
	}
	
	/**
	 * Ordered by the project's current name in the query, with no in-memory name sort, so labels
	 * within one project keep database order.
	 */
	public List<JpaLabel> getAllLabels() {
		String oql = "select L from JpaLabel L order by L.project.currentName";
		Query query =  repmgr.getEntityManager().createQuery(oql);
		return query.getResultList();
	}
	
	public JpaLabel getLabel(long labelId) {
		String oql = "select L from JpaLabel L where L.labelId = :labelid";
		Query query =  repmgr.getEntityManager().createQuery(oql);
		query.setParameter("labelid", labelId);
		
		try {
			return (JpaLabel) query.getSingleResult();
			
		} catch (NoResultException ex) {
			Debug.jpa.println("Could not find label for id: ", labelId);
			return null;
		}
	}
	
	/**
	 * Despite its name, this returns the whole label, the same as getLabel(long).
	 */
	public JpaLabel getLabelName(long labelId) { 
		return getLabel(labelId);
	}

	// Conversions

	public JpaLabel getLabelName(DbProject project, LabelType type, String labelName) {
		// Converts the DbProject to its JpaProject first, because the label query binds the JPA
		// entity.
		JpaProject jproj = repmgr.getProjectManager().getProject(project);		
		return getLabel(jproj,type.getCode(),labelName);
	}

	public List<JpaLabel> getLabelNames(LabelType type, int projectId, ActiveStatusFilter statusFilter) {		
		return getProjectLabels(repmgr.getProjectManager().getProjectById(projectId),type.getCode(),statusFilter);
	}

	/**
	 * Returns each type code used in the project once, in no guaranteed order.
	 */
	public List<Integer> getLabelTypeCodes(int projectId) { 
		JpaProject proj =  repmgr.getProjectManager().getProjectById(projectId);
		String oql = "select distinct L.labelTypeCode from JpaLabel L where L.project = :project";
		Query query =  repmgr.getEntityManager().createQuery(oql);
		query.setParameter("project", proj);
		return query.getResultList();
	}

	/**
	 * Status -1 keeps only inactive labels, 1 keeps only active ones, and 0 or any other value
	 * applies no filter. Only names are returned, unsorted.
	 */
	public List<String> getLabelNames(int projectId, LabelType labelType, int status) {		
		JpaProject jproj = repmgr.getProjectManager().getProjectById(projectId);
		String oql = "select L.name from JpaLabel L where L.labelTypeCode = :type and L.project = :project ";
		switch (status) {
		case -1: oql += "and L.active = 0 "; break;
		case  1: oql += "and L.active = 1 "; break;
		case  0:
		default:
		}

		Query query =  repmgr.getEntityManager().createQuery(oql);
		query.setParameter("type",labelType.getCode());
		query.setParameter("project",jproj);
		return query.getResultList();
	}


	// ------ Label History Stuff

	public void createLabelHistory(JpaEntry entry, int itemId, long labelId, Date labelDate, char op) {
		JpaLabel label = getLabel(labelId);
		if (label == null) {
			Debug.jpa.println("createLabelHistory: No JpaLabel found for labelId ", labelId);
			return;
		}
		JpaItem item = entry.getItemById(itemId,true); // look up the item within the entry
		if (item == null) {
			Debug.jpa.println("createLabelHistory: No Item found for itemId ", itemId, " in entry ", entry.getIdString());
			return;
		}

		// The history record points at the item's base, not at the item itself.
		JpaLabelHistory hist = new JpaLabelHistory(label,item.getBase(),labelDate,op);
		
		repmgr.storeObject(hist);
	}

	/**
	 * The asserts run only when assertions are enabled; otherwise null arguments reach the
	 * JpaLabelHistory constructor unchecked.
	 */
	public void createLabelHistory(JpaEntry entry, JpaItem item, JpaLabel label, Date labelDate, char op) {
		assert (label != null);
		assert (item != null);
		assert (entry != null);
		
		JpaLabelHistory hist = new JpaLabelHistory(label,item.getBase(),labelDate,op);
		
		repmgr.storeObject(hist);
	}

	// ---- Label Usage ----
	public Map<Long, Integer> getLabelUsage(int status, List<Long> ids, CJournalRequest jreq) { 
		HashMap<Long,Integer> counts = new HashMap<Long,Integer>();

		DateRange range = jreq.getFocusRange();
		boolean isAllTime = range.isAllTime();
		Date begin = range.getBeginDate();
		Date end = range.getEndDate();
		User_ user = (User_)jreq.getUser();
		boolean draftMode = jreq.isDraftPreviewMode();
		boolean includeHidden = jreq.includeHiddenArticles();
		

		// An empty id list returns before the SQL is built, since "in ()" would not be valid SQL.
		// The request values above have already been read, so jreq must still be non-null.
		if (ids.isEmpty()) {
			return counts;
		}
		// count(EL.entry_id) counts every matching link row, whereas the project overload counts
		// distinct entries.
		StringBuilder sql = new StringBuilder(
				"select l.label_id, count(EL.entry_id) " +
				"from tsi_label l, tsi_entry_label_mat el, tsi_content_entry_mat E "+
				"where EL.entry_id = E.object_id and EL.label_id = L.object_id and l.label_id in ("+ids2String(ids)+") ");
		
		// The status codes mean the same here as in getLabelNames: -1 inactive only, 1 active
		// only, anything else all.
		switch (status) {
		case -1: sql.append("and L.active = 0 "); break;
		case  1: sql.append("and L.active = '1' "); break;
		case  0:
		default:
		}

		// Outside draft preview, only entries that have a published version are counted.
		if (!draftMode) {
			sql.append("and E.latest_pub_id is not null ");
		}
		
		if (!includeHidden) {
			sql.append("and E.object_id not in (select entry_id from tsi_hidden_entry) ");
		}
		
		// Restricts the result to entries visible to the request's user, matched by UUID against
		// E.object_id.
		sql.append(QueryStrings.isVisibleClause(user.getUuid().toString(), "E.object_id"));
		
		// if timeres isn't all time, then constraining range start/end.
		if (!isAllTime) {
			// Entries are limited by display_time only when the focus range is not all-time.
			sql.append("and E.object_id in (select object_id from tsi_entry where display_time "+QueryStrings.betweenClause(begin, end)+") ");
		}
		sql.append( "group by l.label_id ");
	
Debug.jpa.println("getLabelUsage: ",sql.toString());
		// Grouped counts, run as a native query
		Query query = repmgr.getEntityManager().createNativeQuery(sql.toString());
		List<Object[]> results = query.getResultList();
		for (Object[] row: results) {
			// Native queries return untyped columns. These casts expect the database to return
			// both columns as BigDecimal and would throw ClassCastException for any other type.
			BigDecimal val1 = (BigDecimal)row[0];
			BigDecimal val2 = (BigDecimal)row[1];
			long labelId = val1.longValue();
			// intValue narrows the count, so a value beyond the int range would wrap.
			int count = val2.intValue();
			counts.put(labelId,count);
		}
		return counts;
	}	

	/**
	 * Counts distinct entries per label for one label type across a whole project. Unlike the
	 * id-list overload, the display_time range is always applied, even for an all-time range.
	 */
	public Map<Long, Integer> getLabelUsage(int status, int projectId, LabelType labelType,CJournalRequest jreq ) {
		HashMap<Long,Integer> counts = new HashMap<Long,Integer>();

		DateRange range = jreq.getFocusRange();
		Date begin = range.getBeginDate();
		Date end = range.getEndDate();
		User_ user = (User_)jreq.getUser();
		boolean draftMode = jreq.isDraftPreviewMode();
		boolean includeHidden = jreq.includeHiddenArticles();
		

		StringBuilder sql = new StringBuilder(
				"select l.label_id, count(distinct EL.entry_id) " +
				"from tsi_label L, tsi_entry_label_mat EL, tsi_content_entry_mat E "+
				"where EL.entry_id = E.object_id and EL.label_id = L.object_id ");

		sql.append("and L.label_type =  " + labelType.getCode()+ " ");
				
		
		switch (status) {
		case -1: sql.append("and L.active = 0 "); break;
		case  1: sql.append("and L.active = 1 "); break;
		case  0:
		default:
		}

		if (!draftMode) {
			sql.append("and E.latest_pub_id is not null ");
		}
		
		if (!includeHidden) {
			// Here hidden entries are excluded by the base_hidden column rather than by the
			// tsi_hidden_entry subquery.
			sql.append("and E.base_hidden = 0 ");
		}
		
		// L.project_id is compared with the object_id of the tsi_project row whose project_id
		// equals the given projectId.
		sql.append("and L.project_id = (select object_id from tsi_project where project_id = "+projectId+") ");
		// The subquery's closing parenthesis is appended after the user clause on the next line,
		// so the user condition is applied inside the tsi_entry subquery.
		sql.append("and E.object_id in (select object_id from tsi_entry where display_time "+ QueryStrings.betweenClause(begin, end));
		sql.append( EntryManager.userClause(user.getUuid().toString()) + ") ");
		sql.append( "group by L.label_id ");

Debug.jpa.println("getLabelUsage: ",sql.toString());
		// Grouped counts, run as a native query
		Query query = repmgr.getEntityManager().createNativeQuery(sql.toString());
		List<Object[]> results = query.getResultList();
		for (Object[] row: results) {
			BigDecimal val1 = (BigDecimal)row[0];
			BigDecimal val2 = (BigDecimal)row[1];
			long labelId = val1.longValue();
			int count = val2.intValue();
			counts.put(labelId,count);
		}
		return counts;
	}	
	/**
	 * Produces the comma-separated text placed inside the SQL IN list; ids 3 and 7 become "3,7".
	 */
	public String ids2String(List<Long> ids) {
		return StringUtil.join(ids, ',');
	}

}
