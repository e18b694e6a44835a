/*
 * Looks up, creates, renames and removes page names and the name links that point at them, in a
 * versioned JPA store reached through a RepositoryManager. Most lookups run native SQL against
 * latest-active views to get an object id, then load the entity through the EntityManager or
 * ObjectManager. Journal-style listings hand query building to builders and turn the returned id
 * rows into entities. Writes create new versions through VersionManager, move the latest draft and
 * published pointers on the shared JpaBase, and rebuild the draft and published name operation
 * rows from the name and edit histories. repmgr must be set before any method other than the
 * constructors and accessors is used.
 */
package core.traction.db.manager;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.ModerationMode;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.db.jpa.JpaAssignedName;
import core.traction.db.jpa.JpaBase;
import core.traction.db.jpa.JpaDraftNameOperation;
import core.traction.db.jpa.JpaEntry;
import core.traction.db.jpa.JpaEntryLink;
import core.traction.db.jpa.JpaEntryLinkId;
import core.traction.db.jpa.JpaName;
import core.traction.db.jpa.JpaNameLink;
import core.traction.db.jpa.JpaNameOperation;
import core.traction.db.jpa.JpaProject;
import core.traction.db.jpa.JpaPublishedNameOperation;
import core.traction.db.jpa.JpaUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.Query;

import tsi.sdk.JournalRequest_;

public class NameManager {
	
	/**
	 * Supplies the EntityManager, ObjectManager and the project, id, version and query managers.
	 * Every instance method dereferences it, so an instance made with the no-argument constructor
	 * needs setRepositoryManager first.
	 */
	private RepositoryManager repmgr;
	
	public NameManager() {
		
	}
	
	public NameManager(RepositoryManager repmgr) {
		this.repmgr = repmgr;
	}
	
	public RepositoryManager getRepositoryManager() {
		return repmgr;
	}
	
	public void setRepositoryManager(RepositoryManager repmgr) {
		this.repmgr = repmgr;
	}

    /**
     * Resolves the text case-insensitively to the latest active version id in the chosen mode's
     * view, then loads that version with EntityManager.find. Returns null when the view has no
     * row; only the no-row case is handled here.
     */
    public JpaName getName(String name, JpaProject project, boolean draftMode) {
    	String id = getLatestActiveId(name, project, draftMode);
    	if(null == id) {
    		return null;
    	}
        JpaName theName = repmgr.getEntityManager().find(JpaName.class, id);
        return theName;
    }
    
    /**
     * Loads by object id through the ObjectManager instead of a view lookup.
     */
    public JpaName getName(String id) {
    	ObjectManager objman = repmgr.getObjectManager();
    	return objman.getTractionObject( id, JpaName.class );
    }
    
    /**
     * Tries draft first and falls back to published, so a name that has a draft version resolves
     * to the draft.
     */
    public JpaName getName(String name, int projectId) {
    	JpaProject proj = repmgr.getProjectManager().getProjectById(projectId);
    	JpaName jname = getName(name, proj, true);
    	if(null == jname) {
    		jname = getName(name, proj, false);
    	}
    	return jname;
    }
    
    /**
     * Reads only the requested mode, with no fallback to the other one.
     */
    public JpaName getName(String name, int projectId, boolean draftMode) {
    	JpaProject proj = repmgr.getProjectManager().getProjectById(projectId);
    	return getName(name, proj, draftMode);
    }
    
    /**
     * Uses the mode-independent latest_active_name_vw view. It logs and returns null when nothing
     * matches; renameName reaches it through getNameByLatestId.
     */
    public String getNameObjectIdByLatestId(String name, JpaProject project) {   	
    	String sql = "select object_id from latest_active_name_vw where UPPER(name) = UPPER(?) and project_id = ? ";
    	Query query = repmgr.getEntityManager().createNativeQuery(sql);
		query.setParameter(1, name);
		query.setParameter(2, project.getObjectId());
		try {
			String id = (String)query.getSingleResult();
			return id;
		} catch(NoResultException ex) {
			Debug.jpa.println("No LatestNonRejected found for name ", name, ", in Project ", project.getName());
		}
		return null;
    }
    
    /**
     * Published first, then draft, which is the reverse of getName(String, int). createNameLink
     * and fixConflicts reach it through getNameInEitherMode.
     */
    private String getNameObjectIdInEitherMode(String name, JpaProject project) {
    	String ret = getLatestActiveId(name, project, false);
    	if(ret == null) {
    		ret = getLatestActiveId(name, project, true);
    	}
    	return ret;
    }
    
    /**
     * Only the view name is concatenated into the SQL; the name and project go in as bound
     * parameters. Parameter 2 is the project's object id, not its numeric project id.
     */
    public String getLatestActiveId(String name, JpaProject project, boolean draftMode) {
    	String targetTab = (draftMode) ? "latest_active_draft_name_vw" : "latest_active_pub_name_vw";
    	String sql = "select object_id from "+targetTab+" where UPPER(name) = UPPER(?) and project_id = ? ";
    	Query query = repmgr.getEntityManager().createNativeQuery(sql);
		query.setParameter(1, name);
		query.setParameter(2, project.getObjectId());
		try {
			String id = (String)query.getSingleResult();
			return id;
		} catch(NoResultException ex) {
			Debug.jpa.println("No LatestNonRejected found for name ", name, ", in Project ", project.getName(),
					" draftMode=", draftMode);
		}
		return null;
    }
    
    /**
     * Keys on the numeric name id, which versionAndAssignName copies into every new version, so
     * one id covers the whole chain of versions.
     */
    public String getLatestActiveId(long nameId, boolean draftMode) {
    	String targetTab = (draftMode) ? "latest_active_draft_name_vw" : "latest_active_pub_name_vw";
    	String sql = "select object_id from "+targetTab+" where name_id = ?";
    	Query query = repmgr.getEntityManager().createNativeQuery(sql);
		query.setParameter(1, nameId);
		try {
			String id = (String)query.getSingleResult();
			return id;
		} catch(NoResultException ex) {
			Debug.jpa.println("No LatestNonRejected found for name ", nameId);
		}
		return null;
    }
    
    public String getOriginalId(long nameId) {
    	// "distinct" folds the rows of every version of the name into the single base id they
    	// share, so getSingleResult can return it.
    	String sql = "select distinct base_id from full_name_vw where name_id = ?";
    	Query query = repmgr.getEntityManager().createNativeQuery(sql);
		query.setParameter(1, nameId);
		try {
			String id = (String)query.getSingleResult();
			return id;
		} catch(NoResultException ex) {
			Debug.jpa.println("No LatestNonRejected found for name ", nameId);
		}
		return null;
    }
    
    /**
     * DRAFT falls back to published; any other mode reads only published. A name with only a
     * published version resolves in both modes, and one with only a draft version resolves only in
     * DRAFT.
     */
    public JpaName getName(long nameId, ModerationMode mode) {
    	String id = null;
    	if(ModerationMode.DRAFT == mode) {
        	id = getLatestActiveId(nameId, true);
        	if(null == id) {
        		id = getLatestActiveId(nameId, false);
        	}    		
    	} else {
        	id = getLatestActiveId(nameId, false);    		
    	}
    	if(null == id) {
    		return null;
    	}
    	return getName(id);
    }
    
	//-------------------------------------------------------------------------
	// Basic JpaNameLink Queries
	//-------------------------------------------------------------------------
    
    public JpaNameLink getNameLink(String id) {
    	ObjectManager objman = repmgr.getObjectManager();
    	return objman.getTractionObject( id, JpaNameLink.class );
    }
    
    /**
     * Picks the id with the same draft-then-published order as getName(long, ModerationMode),
     * keyed by the link's base id, and loads it through getNameLink. Returns null when neither
     * lookup finds a row.
     */
    public JpaNameLink getLatestNameLink(String baseId, ModerationMode mode) {
    	String id = null;
    	if(ModerationMode.DRAFT == mode) {
        	id = getLatestActiveLinkId(baseId, true);
        	if(null == id) {
        		id = getLatestActiveLinkId(baseId, false);
        	}    		
    	} else {
        	id = getLatestActiveLinkId(baseId, false);    		
    	}
    	if(null == id) {
    		return null;
    	}
    	JpaNameLink ret = getNameLink(id);
    	StringBuilder sb = new StringBuilder();
    	Debug.err.println(sb);
    	return ret;
    }
    
    /**
     * Reads latest_active_namelink_vw by base id and returns null when no row matches.
     */
    public String getLatestActiveLinkId(String baseId, boolean draftMode) {
    	String sql = "select object_id from latest_active_namelink_vw where base_id = ? ";
    	Query query = repmgr.getEntityManager().createNativeQuery(sql);
		query.setParameter(1, baseId);
		try {
			String id = (String)query.getSingleResult();
			return id;
		} catch(NoResultException ex) {
			Debug.jpa.println("No LatestNonRejected found for nameLink baseId ", baseId);
		}
		return null;
    }
    
    /**
     * Turns the numeric project id into the project entity, then runs the entity overload.
     */
    public JpaNameLink getLinkWithoutRenames(String name, int projectId) {
    	JpaProject proj = repmgr.getProjectManager().getProjectById(projectId);
    	return getLinkWithoutRenames(name, proj);
    }
    
    /**
     * Finds a first version (object id equal to base id) with exactly this text in the project,
     * excluding any chain whose versions carry more than one distinct name, so only chains that
     * were never renamed qualify. The match here is case-sensitive, unlike most lookups in this
     * class.
     */
    public JpaNameLink getLinkWithoutRenames(String name, JpaProject proj) {    	
    	StringBuilder buf = new StringBuilder();
    	buf.append("select object_id from tsi_name_link NL ");
    	buf.append("where NL.name = ? ");
    	         buf.append("and NL.project_id = ? ");
    	         buf.append("and NL.object_id = NL.base_id ");
    	         buf.append("and not exists ");
    	         buf.append("( ");
    	         buf.append("select base_id, count(distinct(name)) ");
    	         buf.append("FROM tsi_name_link NL2 ");
    	         buf.append("WHERE NL2.base_id  = NL.base_id ");
    	         buf.append("group by base_id having count(distinct(name)) > 1 ");
    	         buf.append(") ");
    	String sql = buf.toString();
    	Query query = repmgr.getEntityManager().createNativeQuery(sql);
		query.setParameter(1, name);
		query.setParameter(2, proj.getObjectId());
		// Caps the result at one row, so getSingleResult takes the first qualifying chain instead
		// of failing when several exist.
		query.setMaxResults(1);
		try {
			String id = (String)query.getSingleResult();
			JpaNameLink jpaLink = repmgr.getEntityManager().find(JpaNameLink.class, id);
			return jpaLink;
		} catch(NoResultException ex) {
			Debug.jpa.print("No non-rename edit chain found for name ", name);
		}
		return null;
    	
    }
    
    public JpaNameLink getNameLinkById(String objectId) {
    	ObjectManager objman = repmgr.getObjectManager();
    	return objman.getTractionObject( objectId, JpaNameLink.class );
    }
    
    /**
     * Returns the first version of every link chain that targeted this name id in any of its
     * versions. renameNameLinks versions each of these when a name changes.
     */
    public List<JpaNameLink> getLinks(JpaName name) {
	    String oql = "select NL from JpaNameLink NL where NL.base.baseId = NL.objectId and exists (select N from JpaNameLink N where N.base = NL.base and N.targetName.nameId = :nameid)";
	    Query query = repmgr.getEntityManager().createQuery(oql);
		query.setParameter("nameid", name.getNameId());
		List<JpaNameLink> ret = query.getResultList();
		return ret;
	}

    /**
     * Returns the name of every assignment whose text matches case-insensitively, with no project
     * filter. A name assigned more than once appears once per assignment.
     */
    public List<JpaName> getConflicts(String name) {
		String oql;
		oql = "Select AS.name from JpaAssignedName AS where UPPER(AS.name.name) = UPPER(:name)";
		Query query = repmgr.getEntityManager().createQuery(oql).setParameter("name", name);
		List<JpaName> ret = query.getResultList();	
		return ret;
    }    
    
    /**
     * Converts the numeric project id to the entity and delegates.
     */
    public List<JpaNameLink> getForwardLinks(String name, int projectId) {
    	JpaProject proj = repmgr.getProjectManager().getProjectById(projectId);
    	return getForwardLinks(name, proj);
    }
    
    public List<JpaNameLink> getForwardLinks(String name, JpaProject proj) {
	    // Forward links are links with no target name yet. Only the latest version of each chain
	    // counts, and the text match is case-insensitive within the project. bindForwardLinks
	    // attaches these when a name appears.
	    String oql = "select NL from JpaNameLink NL where NL.targetName is null and UPPER(NL.name) = UPPER(:name) and NL.project = :project and NL.base.latestId = NL.objectId";
	    Query query = repmgr.getEntityManager().createQuery(oql);
		query.setParameter("name", name);
		query.setParameter("project", proj);
		List<JpaNameLink> ret = query.getResultList();	
		return ret;
    }

    /**
     * Returns the object ids of the latest link versions carrying this text in the project,
     * compared case-insensitively.
     */
    private List getNameLinksToPageName(String name, JpaProject project) {   	
    	String sql = "select object_id from latest_active_namelink_vw where UPPER(name) = UPPER(?) and project_id = ? ";
    	Query query = repmgr.getEntityManager().createNativeQuery(sql);
		query.setParameter(1, name);
		query.setParameter(2, project.getObjectId());
		try {
			return query.getResultList();
		} catch(NoResultException ex) {
			Debug.jpa.println("No LatestNonRejected found for name ", name, ", in Project ", project.getName());
		}
		return null;
    }
	
    /**
     * The builder holds project, mode and name; the query's rows carry the entry id in column 0,
     * which toJpaEntries loads.
     */
    public List<JpaEntry> getLinksToPageName(String name, int projectId, ModerationMode mode) {
		NameLinkQueryBuilder builder = QueryBuilderFactory.getNameLinkQueryBuilder(repmgr);
		builder.setProjectId(projectId);
		builder.setMode(mode);
		builder.setName(name);
		
    	Query query = builder.getQuery();
    	
		Debug.jpa.println("getLinksToPageName query: ", builder.getQueryString());
    	List results = query.getResultList();
		return toJpaEntries(results);
	}
	
	/**
	 * The name is escaped with JdbcUtil.getSqlStringLiteral and the int project id is appended
	 * directly. Any row means true: one row returns normally, several raise
	 * NonUniqueResultException, which is also treated as true, and only an empty result gives
	 * false.
	 */
	public boolean hasPublishedLinkToPageName(String name, int projectId) {
		StringBuilder buf = new StringBuilder();
		buf.append("SELECT 1 FROM tsi_entry_link EL, full_namelink_vw N, tsi_full_entry_mat E ");
		buf.append("WHERE upper(N.name) = upper('").append(JdbcUtil.getSqlStringLiteral(name)).append("') ");
		buf.append("AND EL.link_id = N.object_id ");
		buf.append("AND EL.entry_id = E.object_id ");
		buf.append("AND N.project_id  =  (SELECT object_id FROM tsi_project WHERE project_id = ").append(projectId).append(") ");
		buf.append("AND E.object_id = latest_in_mode(E.object_id, E.latest_draft_id, E.latest_draft_date, E.latest_pub_id, E.latest_pub_date, 0) ");
		String sql = buf.toString();
    	Query query = repmgr.getEntityManager().createNativeQuery(sql);
		try {
			Object link = query.getSingleResult();
			return true;
		} catch(NoResultException ex) {
		} catch(NonUniqueResultException ex) {
			return true;
		}
		return false;		
	}
	
	public List<JpaNameLink> getLinksInEntry(JpaEntry entry) {
		// Uses the exact link versions stored on the entry, not their latest versions.
		return getLinksInEntry(entry, false);
	}
	
	/**
	 * joinNameLink stores a link's base id in the entry link. The latest branch therefore joins on
	 * base id and keeps the chain's latest version. The other branch compares that stored id with
	 * link object ids, so it returns the version whose object id equals the base id.
	 */
	public List<JpaNameLink> getLinksInEntry(JpaEntry entry, boolean warpToLatest) {
		String oql;
		if(warpToLatest) {
			oql = "select NL from JpaNameLink NL, JpaEntryLink EL where NL.base.baseId = EL.id.nameLinkId and NL.objectId = NL.base.latestId and EL.id.entryId = :id";
		} else {
			oql = "select NL from JpaNameLink NL, JpaEntryLink EL where NL.objectId = EL.id.nameLinkId and EL.id.entryId = :id";
		}
		Query query = repmgr.getEntityManager().createQuery(oql).setParameter("id", entry.getObjectId());
		List<JpaNameLink> ret = query.getResultList();	
		return ret;
	}
	
    /**
     * Native form of getLinksInEntry; warpToLatest adds a filter that keeps only rows whose link
     * is its chain's latest version. The ids are loaded by toJpaNameLinks2.
     */
    public List<JpaNameLink> getLinksInEntryNative(JpaEntry entry, boolean warpToLatest) {
		StringBuilder buf = new StringBuilder();
    	buf.append("select object_id ");
    	buf.append("from full_namelink_vw nl, tsi_entry_link el ");
    	buf.append("where el.entry_id = '").append(entry.getObjectId()).append("' ");
    	buf.append("and nl.object_id = el.link_id ");
    	if(warpToLatest) {
        	buf.append("and nl.object_id = nl.latest_id ");    		
    	}
    	String qstring = buf.toString();
    	Query query = repmgr.getEntityManager().createNativeQuery(qstring);
    	List<String> results = query.getResultList();
    	return toJpaNameLinks2(results);
    }

	
	/**
	 * JPQL entity name for the mode; every mode other than DRAFT maps to the published operation
	 * entity.
	 */
	private String modeType(ModerationMode mode) {
		String targetType = (ModerationMode.DRAFT == mode) ? "JpaDraftNameOperation" : "JpaPublishedNameOperation";
		return targetType;
	}

	/**
	 * Class counterpart of modeType, used with EntityManager.find by getPageNameHistory.
	 */
	private Class<? extends JpaNameOperation> classType(ModerationMode mode) {
		return (ModerationMode.DRAFT == mode) ? JpaDraftNameOperation.class : JpaPublishedNameOperation.class;
	}

	/**
	 * Table counterpart of modeType, used in native SQL; non-DRAFT modes map to the published
	 * table.
	 */
	private String tabType(ModerationMode mode) {
		String targetType = (ModerationMode.DRAFT == mode) ? "tsi_draft_page_op" : "tsi_published_page_op";
		return targetType;
	}
	
	/**
	 * Collects operations on every version of the entry, matched through its base id, newest edit
	 * record first.
	 */
	public List<JpaNameOperation> getNameHistory(JpaEntry entry, ModerationMode mode) {
		String targetType = modeType(mode);
		String oql = "select N from "+targetType+" N where N.editEntry.base.baseId = :baseid order by N.editEntry.recordTime DESC";
		Query query = repmgr.getEntityManager().createQuery(oql).setParameter("baseid", entry.getBase().getBaseId());
		return query.getResultList();
	}
	
	/**
	 * Matches operations in the project where the name was either the new primary name or the
	 * replaced old name, compared case-insensitively, ordered by the source entry's display time,
	 * newest first. Here projectId is an object id string compared with E.project_id, and both
	 * literals are escaped with getSqlStringLiteral.
	 */
	public List<JpaNameOperation> getPageNameHistory(String name, ModerationMode mode, String projectId) {
		Class<? extends JpaNameOperation> ctype = classType(mode);
		String tab = tabType(mode);
    	StringBuilder sql = new StringBuilder("select page_op_id from "+tab+" PO , tsi_entry E ");
    	sql.append("where PO.source_entry_id = E.object_id ");
    	sql.append("and E.project_id = '").append(JdbcUtil.getSqlStringLiteral(projectId)).append("' ");
   		sql.append("and (PO.primary_name_id in (select object_id from tsi_name where UPPER(name) = UPPER('")
   		   .append(JdbcUtil.getSqlStringLiteral(name)).append("') and project_id = E.project_id) ");
    	sql.append("or PO.old_name_id in (select object_id from tsi_name where UPPER(name) = UPPER('");
    	sql.append(JdbcUtil.getSqlStringLiteral(name));
    	sql.append("') and project_id = E.project_id )) ");
    	sql.append("order by E.display_time DESC ");
    	Query query = repmgr.getEntityManager().createNativeQuery(sql.toString() );
    	List<String> results = query.getResultList();
    	List<JpaNameOperation> ops = new ArrayList<JpaNameOperation>();
    	// Each id is loaded with find; an id with no entity of the mode's class adds null to the
    	// list.
    	for(String result : results) {
        	JpaNameOperation op = repmgr.getEntityManager().find(ctype, result);
        	ops.add(op);
    	}
    	return ops;
	}
	
	/**
	 * Matches every version carrying this numeric name id.
	 */
	public List<JpaNameOperation> getPageNameIdHistory(long pageNameId, ModerationMode mode) {
		String targetType = modeType(mode);
		String oql = "select N from "+targetType+" N where N.primaryName.nameId = :nameid order by N.sourceEntry.displayTime DESC";
		Query query = repmgr.getEntityManager().createQuery(oql).setParameter("nameid", pageNameId);
		return query.getResultList();
	}
	
	/**
	 * Matches only operations whose primary name is this exact version.
	 */
	public List<JpaNameOperation> getPageNameIdHistory(JpaName name, ModerationMode mode) {
		String targetType = modeType(mode);
		String oql = "select N from "+targetType+" N where N.primaryName = :name order by N.sourceEntry.displayTime DESC";
		Query query = repmgr.getEntityManager().createQuery(oql).setParameter("name", name);
		return query.getResultList();
	}

	/**
	 * Picks the operation for the name id whose source entry display time equals the latest among
	 * operations on the same name base with edit entries neither hidden nor erased. Two operations
	 * sharing that time raise NonUniqueResultException, which is logged and gives null like the
	 * no-row case.
	 */
	public JpaNameOperation getLatestOperation(long pageNameId, ModerationMode mode) {
		String targetType = modeType(mode);
		String oql = "select N from "+targetType+" N where N.primaryName.nameId = :name and N.sourceEntry.displayTime = (select max(P.sourceEntry.displayTime) from "+targetType+" P "+
                "where P.primaryName.base.baseId = N.primaryName.base.baseId and P.editEntry.hidden = false and P.editEntry.erased = false) ";
		Query query = repmgr.getEntityManager().createQuery(oql);
		query.setParameter("name", pageNameId);
		try {
			JpaNameOperation ret = (JpaNameOperation)query.getSingleResult();
			Debug.jpa.println("getLatestOperation(", pageNameId, ", "+mode, ") -> ", ret);
			return ret;
		} catch(NoResultException ex) {
			Debug.jpa.println("No Latest Operation found for ", pageNameId);
		} catch(NonUniqueResultException ex) {
			Debug.jpa.println("getLatestOperation: NonUniqueResultException caught for name id: ", pageNameId);
		}
		return null;
	}

	 /**
	  * Native counterpart that compares edit_entry_time rather than display time. The maximum is
	  * taken over all operations on the name base, and the hidden and erased tables then filter
	  * the chosen row. If the newest operation belongs to a hidden or erased entry, nothing is
	  * returned.
	  */
	 public JpaNameOperation getLatestOperation_native(long pageNameId, ModerationMode mode) {
		String targetType = tabType(mode);
		StringBuilder buf = new StringBuilder();
		buf.append("select distinct po.page_op_id ");
		buf.append("from ").append(targetType).append(" po, tsi_name n ");
		buf.append("where n.name_id = ").append(pageNameId).append(" ");
		buf.append("and n.base_id = po.name_base_id ");
		buf.append("and po.edit_entry_time = (select max(edit_entry_time) ");
        buf.append("from ").append(targetType).append(" p1 ");
        buf.append("where p1.name_base_id = po.name_base_id ) ");
        buf.append("and po.edit_entry_id not in (select entry_id from tsi_hidden_entry) ");
        buf.append("and po.edit_entry_id not in (select entry_id from tsi_erased_entry) ");
        String sql = buf.toString();
		Query query = repmgr.getEntityManager().createNativeQuery(sql);
		try {
			String opid = (String)query.getSingleResult();
			// targetClass and tabType agree for each mode, so the id is loaded from the same table
			// the query read.
			return (JpaNameOperation)repmgr.getEntityManager().find( targetClass(mode), opid );
		} catch(NoResultException ex) {
			Debug.jpa.println("No Latest Operation found for nameId ", pageNameId);
		} catch(NonUniqueResultException ex) {
			Debug.jpa.println("Multiple Latest Operation records returned for nameId ", pageNameId);
		}				
		return null;
	}

	/**
	 * Same latest-operation rule, matched by case-insensitive text and numeric project id. Only
	 * the no-row case is caught.
	 */
	public JpaNameOperation getLatestOperation(String name, int projectId, ModerationMode mode) {
		String targetType = modeType(mode);
		String oql = "select N from "+targetType+" N where UPPER(N.primaryName.name) = UPPER(:name) and N.primaryName.project.projectId = :project and N.sourceEntry.displayTime = "+
		      "(select max(P.sourceEntry.displayTime) from "+targetType+" P "+
                "where P.primaryName.base.baseId = N.primaryName.base.baseId and P.editEntry.hidden = false and P.editEntry.erased = false) ";
		Query query = repmgr.getEntityManager().createQuery(oql);
		query.setParameter("name", name);
		query.setParameter("project", projectId);
		try {
			JpaNameOperation ret = (JpaNameOperation)query.getSingleResult();
			Debug.jpa.println("getLatestOperation(", name, ", ", projectId, ", ", mode, ") -> ", ret);
			return ret;
		} catch(NoResultException ex) {
			Debug.jpa.println("No Latest Operation found for ", name);
		}
		return null;
	}
	
	/**
	 * Same rule matched against one exact name version; the subquery compares names through
	 * primaryName.baseId.
	 */
	public JpaNameOperation getLatestOperation(JpaName name, ModerationMode mode) {
		String targetType = modeType(mode);
		String oql = "select N from "+targetType+" N where N.primaryName = :name and N.sourceEntry.displayTime = "+
	                                   "(select max(P.sourceEntry.displayTime) from "+targetType+" P "+
	                                    "where P.primaryName.baseId = N.primaryName.baseId and P.editEntry.hidden = false and P.editEntry.erased = false) ";
		Query query = repmgr.getEntityManager().createQuery(oql).setParameter("name", name);
		try {
			return (JpaNameOperation)query.getSingleResult();
		} catch(NoResultException ex) {
			Debug.jpa.println("No Latest Operation found for ", name);
		}
		return null;
	}

	/**
	 * Every version of every name with this text in the project, oldest record first.
	 */
	public List<JpaName> getAllNameVersions(String name, int projectId) {
		String oql = "select N from JpaName N where UPPER(N.name) = UPPER(:name) and N.project.projectId = :project order by N.recordTime ASC";
		Query query = repmgr.getEntityManager().createQuery(oql)
			        .setParameter("name", name)
			        .setParameter("project", projectId);
		return query.getResultList();		
	}
	
	/**
	 * Loads each id as a draft or published operation according to the flag. Ids with no entity
	 * are skipped, so the result can be shorter than the input.
	 */
	private List<JpaNameOperation> toJpaNameOps(List<String> ids, boolean draftMode) {
		if(ids.size() == 0) {
			return Collections.emptyList();
		}
		ArrayList<JpaNameOperation> jpas = new ArrayList<JpaNameOperation>();
		for(String id : ids) {
			JpaNameOperation op = null;
			if(draftMode) {
				op = (JpaNameOperation)repmgr.getEntityManager().find(JpaDraftNameOperation.class, id);
			} else {
				op = (JpaNameOperation)repmgr.getEntityManager().find(JpaPublishedNameOperation.class, id);
			}
			if(op != null) {
				jpas.add(op);
			}
		}
		return jpas;
	}
	
	/**
	 * Rows carry the operation id in column 0 and a mode flag in column 2. A flag equal to "D",
	 * ignoring case, means draft and anything else means published; a null flag throws. Unlike the
	 * other overload, null entities are kept.
	 */
	private List<JpaNameOperation> toJpaNameOps(List<Object[]> ids) {
		if(ids.size() == 0) {
			return Collections.emptyList();
		}
		ArrayList<JpaNameOperation> jpas = new ArrayList<JpaNameOperation>();
		for(Object[] id : ids) {
			String idStr = (String)id[0];
			String modMode = (String)id[2];
			JpaNameOperation op = null;
			if(modMode.equalsIgnoreCase("D")) {
				op = (JpaNameOperation)repmgr.getEntityManager().find(JpaDraftNameOperation.class, idStr);
			} else {
				op = (JpaNameOperation)repmgr.getEntityManager().find(JpaPublishedNameOperation.class, idStr);				
			}
			jpas.add(op);
		}
		return jpas;			
	}
	
	/**
	 * Reads column 1 of the same operation rows as an entry id. Entries that no longer load are
	 * logged and dropped.
	 */
	private List<JpaEntry> nameOp2JpaEntries(List<Object[]> ids) {
		if(ids.size() == 0) {
			return Collections.emptyList();
		}
		ArrayList<JpaEntry> jpas = new ArrayList<JpaEntry>();
		for(Object[] id : ids) {
			String idStr = (String)id[1];
			JpaEntry entry = repmgr.getEntityManager().find(JpaEntry.class, idStr);
			if(entry == null) {
				Debug.jpa.println("Returned null entry for id: ", idStr);
				continue;
			}
			jpas.add(entry);
		}
		return jpas;			
	}
	
	/**
	 * Upper-case table names, used by removeNameOperations.
	 */
	private String targetTab(ModerationMode mode) {
		return (mode == ModerationMode.DRAFT) ? "TSI_DRAFT_PAGE_OP" : "TSI_PUBLISHED_PAGE_OP";
	}
	
	/**
	 * Used by getLatestOperation_native to load the selected operation id.
	 */
	private Class<? extends JpaNameOperation> targetClass(ModerationMode mode) {
		return (mode == ModerationMode.DRAFT) ? JpaDraftNameOperation.class : JpaPublishedNameOperation.class;		
	}
	
	/**
	 * Every journal method here casts the request to JournalRequest_, so any other CJournalRequest
	 * implementation fails with ClassCastException. ManagerResults.getQueryResults receives the
	 * request's minimum result count along with the builder.
	 */
	public List<JpaNameOperation> getAddedPageOperations(CJournalRequest jreq) {
		NameOperationsQueryBuilder builder = QueryBuilderFactory.getNameOperationsQueryBuilder( (JournalRequest_)jreq, repmgr);
		builder.setOperationMode(NameOperationsQueryBuilder.OperationMode.ADDED);
    	int minResults = jreq.getMinResults();
    	Query query = builder.getQuery();
		Debug.jpa.println("getAddedPageOperations Query: ", builder.getQueryString());
		List results = ManagerResults.getQueryResults(query, jreq, builder, minResults);
		return toJpaNameOps(results);
	}
	
	/**
	 * Same ADDED query as getAddedPageOperations, but converted through column 1 into the entries
	 * that carry the operations.
	 */
	public List<JpaEntry> getAddedPages(CJournalRequest jreq) {	
		NameOperationsQueryBuilder builder = QueryBuilderFactory.getNameOperationsQueryBuilder( (JournalRequest_)jreq, repmgr);
		builder.setOperationMode(NameOperationsQueryBuilder.OperationMode.ADDED);
    	int minResults = jreq.getMinResults();
    	Query query = builder.getQuery();
		Debug.jpa.println("getAddedPages Query: ", builder.getQueryString());
		List results = ManagerResults.getQueryResults(query, jreq, builder, minResults);
		return nameOp2JpaEntries(results);
	}
	
	/**
	 * Row shape matches the ADDED queries, so toJpaNameOps reads the id and mode flag from the
	 * same columns.
	 */
	public List<JpaNameOperation> getRenamedPageOperations(CJournalRequest jreq) {
		NameOperationsQueryBuilder builder = QueryBuilderFactory.getNameOperationsQueryBuilder( (JournalRequest_)jreq, repmgr);
		builder.setOperationMode(NameOperationsQueryBuilder.OperationMode.RENAMED);
    	int minResults = jreq.getMinResults();
		Debug.jpa.println("getRenamePageOperations Query: ", builder.getQueryString());
		Query query = builder.getQuery();
		List results = ManagerResults.getQueryResults(query, jreq, builder, minResults);
		return toJpaNameOps(results);
	}
	
	/**
	 * Same RENAMED query, returned as the entries carrying the renames.
	 */
	public List<JpaEntry> getRenamedPages(CJournalRequest jreq) {
		NameOperationsQueryBuilder builder = QueryBuilderFactory.getNameOperationsQueryBuilder( (JournalRequest_)jreq, repmgr);
		builder.setOperationMode(NameOperationsQueryBuilder.OperationMode.RENAMED);
    	int minResults = jreq.getMinResults();
		Query query = builder.getQuery();
		Debug.jpa.println("getRenamedPages Query: ", builder.getQueryString());
		List results = ManagerResults.getQueryResults(query, jreq, builder, minResults);
		return nameOp2JpaEntries(results);
	}
	
	/**
	 * REMOVED operations, converted like the added and renamed ones.
	 */
	public List<JpaNameOperation> getRemovedPageOperations(CJournalRequest jreq) {
		NameOperationsQueryBuilder builder = QueryBuilderFactory.getNameOperationsQueryBuilder( (JournalRequest_)jreq, repmgr);
		builder.setOperationMode(NameOperationsQueryBuilder.OperationMode.REMOVED);
    	int minResults = jreq.getMinResults();
		Query query = builder.getQuery();
		Debug.jpa.println("getRemovedPageOperations Query: ", builder.getQueryString());
		List results = ManagerResults.getQueryResults(query, jreq, builder, minResults);
		return toJpaNameOps(results);
	}
	
	/**
	 * ALL mode returns every operation kind in one list.
	 */
	public List<JpaNameOperation> getAllPageOperations(CJournalRequest jreq) {
		NameOperationsQueryBuilder builder = QueryBuilderFactory.getNameOperationsQueryBuilder( (JournalRequest_)jreq, repmgr);
		builder.setOperationMode(NameOperationsQueryBuilder.OperationMode.ALL);
    	int minResults = jreq.getMinResults();
		Query query = builder.getQuery();
		Debug.jpa.println("getAllPageOperations Query: ", builder.getQueryString());
		List results = ManagerResults.getQueryResults(query, jreq, builder, minResults);
		return toJpaNameOps(results);
	}

	/**
	 * Paging is applied to the query through applyChunking before ManagerResults reads the
	 * results; rows carry a name id in column 0.
	 */
	public List<JpaName> getAssignedNames(CJournalRequest jreq) {
    	int minResults = jreq.getMinResults();
		NamesQueryBuilder builder = QueryBuilderFactory.getNamesQueryBuilder( (JournalRequest_)jreq, repmgr);
		builder.setAssMode(NamesQueryBuilder.AssignmentMode.ASSIGNED);
    	Query query = builder.getQuery();
		Debug.jpa.println("getAssignedNames Query: ", builder.getQueryString());
		ManagerResults.applyChunking(query, jreq);
		List names = ManagerResults.getQueryResults(query, jreq, builder, minResults);
		return toJpaNames(names);
	}
	
	/**
	 * Unassigned rows hold link ids, so they come back as JpaNameLink rather than JpaName.
	 */
	public List<JpaNameLink> getUnAssignedNames(CJournalRequest jreq) {
    	int minResults = jreq.getMinResults();
		NamesQueryBuilder builder = QueryBuilderFactory.getNamesQueryBuilder( (JournalRequest_)jreq, repmgr);
		builder.setAssMode(NamesQueryBuilder.AssignmentMode.UNASSIGNED);
    	Query query = builder.getQuery();
		Debug.jpa.println("getUnAssignedNames Query: ", builder.getQueryString());
		ManagerResults.applyChunking(query, jreq);
		List names = ManagerResults.getQueryResults(query, jreq, builder, minResults);
		return toJpaNameLinks(names);
	}

	/**
	 * Every name regardless of assignment, paged like getAssignedNames.
	 */
	public List<JpaName> getAllNames(CJournalRequest jreq) {
    	int minResults = jreq.getMinResults();
		NamesQueryBuilder builder = QueryBuilderFactory.getNamesQueryBuilder( (JournalRequest_)jreq, repmgr);
		builder.setAssMode(NamesQueryBuilder.AssignmentMode.ALL);
    	Query query = builder.getQuery();
		Debug.jpa.println("getAllNames Query: ", builder.getQueryString());
		ManagerResults.applyChunking(query, jreq);
		List names = ManagerResults.getQueryResults(query, jreq, builder, minResults);
		return toJpaNames(names);
	}
	
	private List<JpaName> toJpaNames(List<Object[]> ids) {
		if(ids.size() == 0) {
			return Collections.emptyList();
		}
		ArrayList<JpaName> jpas = new ArrayList<JpaName>();
		for(Object[] id : ids) {
			String idStr = (String)id[0];
			JpaName name = repmgr.getEntityManager().find(JpaName.class, idStr);
			jpas.add(name);
		}
		return jpas;				
	}
	
	private List<JpaNameLink> toJpaNameLinks(List<Object[]> ids) {
		if(ids.isEmpty()) {
			return Collections.emptyList();
		}
		ArrayList<JpaNameLink> jpas = new ArrayList<JpaNameLink>();
		for(Object[] id : ids) {
			JpaNameLink name = repmgr.getEntityManager().find(JpaNameLink.class, id[0]);
			jpas.add(name);
		}
		return jpas;				
	}
	
	private List<JpaNameLink> toJpaNameLinks2(List<String> ids) {
		if(ids.size() == 0) {
			return Collections.emptyList();
		}
		ArrayList<JpaNameLink> jpas = new ArrayList<JpaNameLink>();
		for(String id : ids) {
			JpaNameLink name = repmgr.getEntityManager().find(JpaNameLink.class, id);
			jpas.add(name);
		}
		return jpas;				
	}

	/**
	 * Lists links with no target name at all, across versions. A null range or an all-time range
	 * adds no date filter; otherwise the edit entry must have a display time inside the range.
	 */
	public List<JpaNameLink> getForwardLinks(CJournalRequest jreq) {
		boolean haveDates = false;
		
		DateRange range = jreq.getFocusRange();
		
		Date beginning = null;
		Date ending = null;
		
		if(range != null && !range.isAllTime()) {
			haveDates = true;
			beginning = range.getBeginDate();
			ending    = range.getEndDate();
			Debug.jpa.println("Date Range: ", beginning, " to ", ending);			
		}
		
		QueryManager qrymgr = repmgr.getQueryManager();
		// The draft flag is set on the shared QueryManager before the evaluator is rendered,
		// because getQueryString reads it. Later callers of that QueryManager see the value left
		// here.
		qrymgr.setIsDraft(((JournalRequest_)jreq).isDraftPreviewMode());
		String evalStr = qrymgr.getQueryString( ((JournalRequest_)jreq).evaluator() );
		
		StringBuilder sql = new StringBuilder("select N.object_id from tsi_name_link N where N.name_id is null ");
		if(haveDates) {
			sql.append("and N.edit_entry_id in (select object_id from tsi_full_entry_mat where display_time "+QueryStrings.betweenClause(beginning, ending)+" ) ");
		}
		
		// A null evaluator string adds no entry filter; otherwise its SQL becomes a subquery of
		// allowed edit entry ids.
		if(null != evalStr) {
			sql.append("and N.edit_entry_id in ( "+evalStr+" ) ");
		}
    	
		Query query = repmgr.getEntityManager().createNativeQuery(sql.toString());
		return toJpaNameLinks(query.getResultList());
	}

	/**
	 * Names whose rows the builder marks as orphaned, paged and converted through column 0.
	 */
	public List<JpaName> getOrphanedNames(CJournalRequest jreq) {
		int minResults = jreq.getMinResults();
		NamesQueryBuilder builder = QueryBuilderFactory.getNamesQueryBuilder( (JournalRequest_)jreq, repmgr);
		builder.setAssMode(NamesQueryBuilder.AssignmentMode.ORPHAN_NAMES);
    	Query query = builder.getQuery();
		Debug.jpa.println("getOrphanedNames Query: ", builder.getQueryString());
		ManagerResults.applyChunking(query, jreq);
		List names = ManagerResults.getQueryResults(query, jreq, builder, minResults);
		return toJpaNames(names);
	}

	/**
	 * Orphaned pages come back as entries instead of names.
	 */
	public List<JpaEntry> getOrphanedPages(CJournalRequest jreq) {
    	int minResults = jreq.getMinResults();
		NamesQueryBuilder builder = QueryBuilderFactory.getNamesQueryBuilder( (JournalRequest_)jreq, repmgr);
		builder.setAssMode(NamesQueryBuilder.AssignmentMode.ORPHAN_PAGES);
    	Query query = builder.getQuery();
		Debug.jpa.println("getOrphanedPages Query: ", builder.getQueryString());
		ManagerResults.applyChunking(query, jreq);
		List entries = ManagerResults.getQueryResults(query, jreq, builder, minResults);
		return toJpaEntries(entries);
	}

	/**
	 * Loads the entry id in column 0 of each row; ids that do not load are kept as null elements.
	 */
	private List<JpaEntry> toJpaEntries(List<Object[]> ids) {
		if(ids.size() == 0) {
			return Collections.emptyList();
		}
		ArrayList<JpaEntry> jpas = new ArrayList<JpaEntry>();
		for(Object[] id : ids) {
			String idStr = (String)id[0];
			JpaEntry entry = repmgr.getEntityManager().find(JpaEntry.class, idStr);
			jpas.add(entry);
		}
		return jpas;				
	}

	/**
	 * Paging here takes the offset from the request but the limit from maxResults, not from the
	 * request's own chunk size.
	 */
	public List<JpaNameLink> findPageNames(CJournalRequest jreq, String search, int maxResults, boolean requireAssigned) {
    	NameFindQueryBuilder builder = QueryBuilderFactory.getNameFindQueryBuilder( (JournalRequest_)jreq, repmgr);   	
    	builder.setSearchTerm(search);
    	builder.setRequireAssigned(requireAssigned);
    	
    	Query query = builder.getQuery();
		Debug.jpa.println("findPageNames: ", builder.getQueryString());
		ManagerResults.applyChunking(query, jreq.getResultsOffset(), maxResults);
		return toJpaNameLinks(query.getResultList());
	}
    
	/**
	 * Clears published operations, then draft ones, for the name's base.
	 */
	private void removeNameOperationTables(EntityManager em, JpaName name) {
		removeNameOperations(em, name, ModerationMode.PUBLISH);
		removeNameOperations(em, name, ModerationMode.DRAFT);
	}
	
	/**
	 * Selects operation ids by the name's base id, loads them in this mode's class and removes
	 * each one through em. The ids are read with repmgr's EntityManager, so em must be that same
	 * context for remove to accept the loaded entities.
	 */
	private void removeNameOperations(EntityManager em, JpaName name, ModerationMode mode) {
		String targetTab = targetTab(mode);
		String sql = "select page_op_id from "+targetTab+" where name_base_id = '"+name.getBase().getBaseId()+"'";
		Query query = repmgr.getEntityManager().createNativeQuery(sql);
		List results = query.getResultList();
		if(results.size() == 0) {
			Debug.rdb.println("removeNameOperations: nothing to remove");
    		return;
		}
		List<JpaNameOperation> ops = toJpaNameOps(results, (ModerationMode.DRAFT == mode));
		for(JpaNameOperation op : ops) {			
			Debug.rdb.println("removeNameOperations: - ", op);
			em.remove(op);
		}
	}
	
	/**
	 * Uses repmgr's own EntityManager, which satisfies removeNameOperations.
	 */
	public void rebuildNameOperationTables(JpaName name) {
		rebuildNameOperationTables(repmgr, repmgr.getEntityManager(), name);
	}
	
	/**
	 * Replays the whole history instead of patching it: all operations for the name's base are
	 * deleted, then rebuilt from the name versions and the edit entry versions. Both lists are
	 * reversed so that createOperations treats their first element as the start of the history.
	 */
	public void rebuildNameOperationTables(RepositoryManager repman, EntityManager em, JpaName name) {
		removeNameOperationTables(em, name);

		VersionManager verman = repman.getVersionManager();
		
		List<JpaName> nameHistory = verman.getHistory(name, JpaName.class);
		Collections.reverse(nameHistory);
		Debug.rdb.println("NameHistory: ", nameHistory);
		JpaEntry edit = name.getEditEntry();
		// A version without an edit entry borrows the edit entry of the first element of the
		// reversed history; an empty history throws here.
		if(edit == null) {
			JpaName firstName = nameHistory.get(0);
			edit = firstName.getEditEntry();
		}
		
		// The edit history is the version chain of the edited entry, which createOperations walks
		// to place each operation.
		List<JpaEntry> editHistory = verman.getHistory(edit, JpaEntry.class);
		Collections.reverse(editHistory);

		// Draft operations attach to the next edit that is not hidden; published ones attach to
		// the next published edit, so the two lists can differ in length and placement.
		List<JpaDraftNameOperation> draftOps = createOperations(nameHistory, editHistory, new GetNextNonHidden(), JpaDraftNameOperation.class);
		List<JpaPublishedNameOperation> pubOps = createOperations(nameHistory, editHistory, new GetNextPublished(), JpaPublishedNameOperation.class );
		
	    Debug.rdb.println("-- draftOps --");
		persistOperations(em, draftOps);
		Debug.rdb.println("-- pubOps --");
		persistOperations(em, pubOps);
	}

	/**
	 * Persists in list order, which is edit history order.
	 */
	private <T extends JpaNameOperation> void persistOperations(EntityManager em, List<T> ops) {
		for(T op : ops) {
	    	Debug.rdb.println("+ ", op);
	    	em.persist(op);
		}
	}

	/**
	 * Given a start index, returns the first entry at or after it that the strategy accepts, or
	 * null when none remains.
	 */
	private interface GetNextEntry {
		public JpaEntry getNextEntry(int startIndex, List<JpaEntry> history);
	}

	/**
	 * Accepts the first entry that is not hidden, for draft operations.
	 */
	private static class GetNextNonHidden implements GetNextEntry {
		@Override
		public JpaEntry getNextEntry(int startIndex, List<JpaEntry> history) {
			for(int i = startIndex; i < history.size(); i++) {
				JpaEntry cur = history.get(i);
				if(!cur.isHidden()) {
					return cur;
				}
			}
			return null;
		}
	}

	/**
	 * Accepts the first published entry, for published operations.
	 */
	private static class GetNextPublished implements GetNextEntry {
		@Override
		public JpaEntry getNextEntry(int startIndex, List<JpaEntry> history) {
			for(int i = startIndex; i < history.size(); i++) {
				JpaEntry cur = history.get(i);
				if(cur.isPublished()) {
					return cur;
				}
			}
			return null;
		}
	}
	
	/**
	 * Works in two passes. First each name version is mapped to the edit entry the strategy picks,
	 * with at most one operation per entry. Then the edit history is walked in order to set op
	 * codes and old names. With edits E1, E2, E3, "A" at E1 and "B" at E3, both marked rename: E1
	 * becomes an add with no old name, and E3 stays a rename with old name "A".
	 */
	private <T extends JpaNameOperation> List<T> createOperations(List<JpaName> nameHistory, List<JpaEntry> editHistory, GetNextEntry getNextEntry, Class<T> cls) {

		HashMap<JpaEntry, T> operations = new HashMap<JpaEntry, T>();
		
		for(int i = 0; i < nameHistory.size(); i++) {

			JpaName name = nameHistory.get(i);
			includeOperation(name, editHistory, getNextEntry, cls, operations);
		}
		
		// The capacity is only a size hint; skipped operations leave the list shorter.
		List<T> ret = new ArrayList<T>(operations.size());
		JpaName prevName = null;
		for (JpaEntry edit : editHistory) {
			T op = operations.get(edit);
			if(op != null) {
				char opCode = op.getPrimaryName().getAction().getOpCode();
				// prevName stays null until the first operation is accepted, so only the earliest
				// operation is turned into an add.
				if(opCode == 'r' && prevName == null) {
					opCode = 'a'; // adjust "rename" to "add" for the very first operation in the history
				}
				else if(opCode == 'r' && prevName != null && prevName.getName() != null &&
						                op.getPrimaryName() != null &&
						                prevName.getName().equals(op.getPrimaryName().getName())) {
					// if the previous name record is going to be the same as the current, 
					// then skip this one.
					continue;
				}
				// A skipped same-text rename leaves prevName unchanged, so the next operation's
				// old name is the last distinct name.
				op.setOpCode(opCode);
				op.setOldName(prevName);
				ret.add(op);
				prevName = op.getPrimaryName();
			}
		}		
		return ret;
	}
	
	/**
	 * Operations are keyed by the edit entry they land on. When a later name version lands on an
	 * entry that already has one, a removal (null text) deletes it and cancels both, and any other
	 * version takes over as its primary name while keeping its id and source entry.
	 */
	private <T extends JpaNameOperation> void includeOperation(JpaName name, List<JpaEntry> editHistory, GetNextEntry getNextEntry, 
			Class<T> cls, Map<JpaEntry, T> operations) {
		final JpaEntry editEntry = name.getEditEntry();
		// Returns -1 when the edit entry is not in the history, and the name version then gets no
		// operation in this mode.
		int startIndex = indexOfEntry(editEntry, editHistory);
		if(startIndex < 0) {
			return;
		}
		// Null means no later entry qualifies, so the version gets no operation in this mode; a
		// name edited only in drafts never gets a published operation.
		final JpaEntry fakeEditEntry = getNextEntry.getNextEntry(startIndex, editHistory);

		if(fakeEditEntry != null) {
			try {
				// newInstance needs a public no-argument constructor. Any exception in this block
				// is printed to Debug.err, and the version is left without an operation.
				T op = cls.newInstance();
				op.setNameBase(name.getBase());
				op.setEditEntry(fakeEditEntry);
				op.setPrimaryName(name);
				op.setPageOpId(JpaUtils.newId());
				// When the operation stays on the name's own edit, it keeps the name's source
				// entry; when it moves to a later entry, that entry becomes the source too.
				if(editEntry.equals(fakeEditEntry)) {
					op.setSourceEntry(name.getSourceEntry());
				} else {
					op.setSourceEntry(fakeEditEntry);
				}
				JpaNameOperation exist = operations.get(fakeEditEntry);
				if(exist != null) {
					if(name.getName() == null) {
						Debug.rdb.println("Operation at ", fakeEditEntry, " exists, remove cancels \"", exist.getPrimaryName().getName(), "\"");
						operations.remove(fakeEditEntry);						
					} else {
						Debug.rdb.println("Operation at ", fakeEditEntry, " exists, replacing \"", exist.getPrimaryName().getName(), "\" with \"", name.getName(), "\"");
						exist.setPrimaryName(name);						
					}
				} else {
					operations.put(fakeEditEntry, op);
				}
			} catch(Exception e) {
				e.printStackTrace(Debug.err);
			}			
		}		
	}

	/**
	 * Matches by equals, so entry must not be null; -1 when it is absent.
	 */
	private int indexOfEntry(JpaEntry entry, List<JpaEntry> history) {
		for(int i = 0; i < history.size(); i++) {
			if(entry.equals(history.get(i))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Writes the version history of a link as a fixed-width table, one row per version, in the
	 * order left by reversing VersionManager's list. Each cell comes from pad, which adds a
	 * separator.
	 */
	public static void dumpHistory(RepositoryManager repman, JpaNameLink link, StringBuilder sb) {
		VersionManager verman = repman.getVersionManager();
		List<JpaNameLink> links = verman.getHistory(link, JpaNameLink.class);
		
		sb.append(pad("OBJECT ID", 18));
		sb.append(pad("BASE ID", 18));
		sb.append(pad("NAME", 20));
		sb.append(pad("NAME ID", 12));
		sb.append(pad("EDIT ENTRY", 15));
		sb.append(pad("DATE", 29));
		sb.append("\n");
		sb.append("==================================================================================================================================\n");
		Collections.reverse(links);

		for(JpaNameLink cur : links) {
			sb.append(pad(cur.getObjectId(), 18));
			sb.append(pad(cur.getBase().getBaseId(), 18));
			sb.append(pad(cur.getName(), 20));
			sb.append(padn(cur.getTargetName(), 12));
			sb.append(pad(cur.getEditEntry(), 15));
			sb.append(pad(cur.getRecordTime(), 29));
			sb.append("\n");
		}
		sb.append("----------------------------------------------------------------------------------------------------------------------------------\n");
	}
	
	/**
	 * Shows the target's numeric name id, or "-" for a link still waiting for a name.
	 */
	public static final String padn(JpaName name, int length) {
		if(name != null) {
			return pad(name.getNameId(), length);
		}
		else {
			return pad("-", length);
		}
	}
	
	/**
	 * Converts null to "null" and cuts longer text to length minus 3 characters plus "...", then
	 * pads with spaces and appends " | ". For example, pad("ABCDEFGHIJ", 8) gives "ABCDE... | ".
	 * Cutting needs a length of at least 3, otherwise substring throws.
	 */
	public static final String pad(Object obj, int length) {
		String str = String.valueOf(obj);
		if(str.length() > length) {
			str = str.substring(0, length - 3) + "...";
		}
		for(;str.length() < length;) {
			str += " ";
		}
		str += " | ";
		
		return str;
	}

	/**
	 * Creates a new version of the link and copies the old version's fields into it. Callers then
	 * overwrite the edit entry, text and target.
	 */
	private JpaNameLink newVersionAsCopy(JpaNameLink link) {
		EntityManager em = repmgr.getEntityManager();
		JpaNameLink ret = VersionManager.newVersion(link, JpaNameLink.class, em);
		ret.copyFrom(em, link);
		return ret;
	}
	
	/**
	 * Loads the name from the mode-independent latest view, or returns null.
	 */
	private JpaName getNameByLatestId(String name, JpaProject project) {
		String id = getNameObjectIdByLatestId(name, project);
		return id != null ? repmgr.getEntityManager().find(JpaName.class, id) : null;
	}
	
	/**
	 * Loads the name found by the published-then-draft lookup, or returns null.
	 */
	private JpaName getNameInEitherMode(String name, JpaProject project) {
		String id = getNameObjectIdInEitherMode(name, project);
		return id != null ? repmgr.getEntityManager().find(JpaName.class, id) : null;
	}
	
	/**
	 * Leaves the name to be looked up by text inside the four-argument overload.
	 */
	public JpaNameLink createNameLink(String name, JpaProject jpaProject, JpaEntry entry) {
		return createNameLink(name, jpaProject, null, entry);
	}
	
	public JpaNameLink createNameLink(String name, JpaProject jpaProject, JpaName jpaName, JpaEntry entry) {
		// The link takes the entry's record time. It is stored and flushed before the native
		// lookup below and the versioning in bindLink, so the new row is visible to SQL in the
		// same transaction.
		JpaNameLink ret = JpaNameLink.create(entry.getRecordTime(), name, jpaProject);
		repmgr.storeObject(ret);
		repmgr.flush();

		// If a name already exists, bind name and link, forming a nameLink.
		if(jpaName == null) {
			jpaName = getNameInEitherMode(name, jpaProject);
		}

		if(jpaName != null) {
			Debug.rdb.println("NAME FOUND, BINDING LINK: ", name, " to ", jpaName.getEditEntry());
			JpaEntry target = jpaName.getEditEntry();
			// When a name exists, the bound new version replaces the returned link; otherwise the
			// caller gets the unbound original, which later shows up as a forward link.
			ret = bindLink(ret, jpaName, target);
		} else {
			Debug.rdb.println("NAME NOT FOUND: ", name);
		}				

		return ret;
	}
	
	/**
	 * Does nothing if the entry is already joined to this link. The key uses the link's base id,
	 * as does the new row, which is built from the link's base.
	 */
	public void joinNameLink(JpaEntry source, JpaNameLink link, boolean isNewLink) {		
		// The key pairs the entry's object id with the link's base id, so joining any version of a
		// chain finds the same row.
		JpaEntryLinkId id = new JpaEntryLinkId(source.getObjectId(), link.getBase().getBaseId());
		JpaEntryLink existing = repmgr.getEntityManager().find(JpaEntryLink.class, id);
		if(existing != null) {
			return;
		}

		JpaEntryLink jpaEntryLink = new JpaEntryLink(source, link.getBase());
		repmgr.storeObject(jpaEntryLink);

		// Refreshes the base's latest pointers from this link version and stores the base before
		// flushing.
		updateNameLinkBase(link);
		repmgr.flush();
	}
	
	public JpaName createName(String name, JpaProject jpaProject, JpaEntry entry) {
		
		// Takes the next numeric name id for the project from the IdManager.
		long nameId = repmgr.getIdManager().newNameId(jpaProject);
		return createName(name, jpaProject, entry, nameId);
	}

	public JpaName createName(String name, JpaProject jpaProject, JpaEntry entry, long nameId) {
		
		// The id is handed to IdManager.setCurrentNameId before the record is built, so an id
		// chosen by the caller goes through the same manager as one it allocated.
		repmgr.getIdManager().setCurrentNameId(jpaProject, nameId);

		// Create a new Name record.
		JpaName jpaName = JpaName.create(entry.getRecordTime());
		jpaName.setProject(jpaProject);
		jpaName.setNameId(nameId);
		jpaName.setName(name);
		jpaName.setEditEntry(entry);
		jpaName.setSourceEntry(entry);

		// The base pointers are set before the rebuild, which reads this version's edit entry and
		// history.
		updateNameBase(jpaName);
		
		rebuildNameOperationTables(jpaName);

		// The assignment is added to the entry last, once the operation rows exist.
		JpaAssignedName assigned = new JpaAssignedName(entry, jpaName);
		entry.addName(assigned);
		
		return jpaName;		
	}
	
	public JpaName renameName(String curname, String newname, JpaProject jpaProject, JpaEntry entry) {
		// A null newname makes this a removal, which is how removeName uses it. Passing the entry
		// as both edit and source entry makes versionAndAssignName add a new assignment instead of
		// repointing one.
		JpaName jpaName = getNameByLatestId(curname, jpaProject);
		if(jpaName == null) {
			if(newname == null) {
				Debug.rdb.println("Name ", curname, " doesn't exist. Cannot remove it!");
			} else {
				Debug.rdb.println("Name ", curname, " doesn't exist. Cannot rename to ", newname, "!");				
			}
			return null;
		}			
		return versionAndAssignName(jpaName, newname, entry, entry, null);
	}
	
	/**
	 * Writes a new version with the same text on a new entry, running the same rebuild and link
	 * versioning as a rename.
	 */
	public JpaName preserveName(JpaName jpaName, JpaEntry entry) {
		return versionAndAssignName(jpaName, jpaName.getName(), entry, entry, null);
	}
	
	/**
	 * Steps run in a fixed order: create and store the new version, move the base pointers and
	 * persist the base, rebuild the operation rows from a history that now includes the version,
	 * update assignments, and finally version the links. Moving the rebuild before the base update
	 * would build operations from stale pointers.
	 */
	private JpaName versionAndAssignName(JpaName jpaName, String newname, JpaEntry entry, JpaEntry sourceEntry, HashSet<String> versionedLinkBaseIds) {
		EntityManager em = repmgr.getEntityManager();
		
		JpaName newName = VersionManager.newVersion(jpaName, JpaName.class, em);
		newName.setRecordTime(entry.getRecordTime());
		newName.setProject(jpaName.getProject());
		newName.setNameId(jpaName.getNameId());
		newName.setName(newname);
		newName.setEditEntry(entry);
		newName.setSourceEntry(sourceEntry);

		repmgr.storeObject(newName);
		updateNameBase(newName);
		repmgr.updateObject(newName.getBase());

		rebuildNameOperationTables(newName);

		// Create or update the JpaAssignedName object, if necessary.
		if( newname != null ) {
			
			// Different edit and source entries mean the name moves inside an existing entry (the
			// fixConflicts path), so that entry's assignment for the same base is repointed
			// instead of a second one being added.
			if(entry != sourceEntry) {

				List<JpaAssignedName> assigned = entry.getNames();
				for(JpaAssignedName a : assigned) {
					
					if(a.getName().getBase().equals(newName.getBase())) {
						
						Debug.rdb.println("Updating JpaAssignedName from ", a.getName(), " -> ", newName);
						a.setName(newName);
						repmgr.updateObject(a);
						break;						
					}				
				}
			} else {
				// A null newname skips this block, so a removal adds no assignment, while links
				// are still versioned below.
				JpaAssignedName assigned = new JpaAssignedName(entry, newName);
				entry.addName(assigned);				
			}
		}
		renameNameLinks(jpaName, newName, entry, sourceEntry, versionedLinkBaseIds);
		return newName;		
	}
	
	/**
	 * Every chain that ever targeted the old name gets a new version copied from the version
	 * getLinks returned. A rename gives it the new text and target. A removal keeps the old text
	 * and clears the target, which makes it a forward link again. Base ids of versioned links are
	 * collected when a set is supplied.
	 */
	public void renameNameLinks(JpaName curname, JpaName newname, JpaEntry entry, JpaEntry sourceEntry, HashSet<String> versionedLinkBaseIds) {
		List<JpaNameLink> links = getLinks(curname);

		for(JpaNameLink link: links) {
			JpaNameLink newlink = newVersionAsCopy(link);
			
			if(newname.getName() != null) {
				newlink.setName(newname.getName());
				newlink.setTargetName(newname);
			} else {
				newlink.setName(curname.getName());
				newlink.setTargetName(null);				
			}
			newlink.setEditEntry(entry);
			newlink.setRecordTime(entry.getRecordTime());

			// The base pointers move before the new version is stored, matching the order in
			// bindLink.
			updateNameLinkBase(newlink);

			repmgr.storeObject(newlink);
			if(versionedLinkBaseIds != null) {
				versionedLinkBaseIds.add(newlink.getBase().getBaseId());
			}
		}
	}
	
	/**
	 * Makes sure a never-renamed link carrying the name exists, creating one bound to this name
	 * when none does. It then binds every latest unbound link with the same text to the name's
	 * edit entry.
	 */
	public void bindForwardLinks(JpaName jpaName) {
		String name = jpaName.getName();
		JpaProject proj = jpaName.getProject();
		JpaEntry entry = jpaName.getEditEntry();

		JpaNameLink curFreshLink = getLinkWithoutRenames(name, proj);
		JpaNameLink newFreshLink = null;
		if(curFreshLink == null) {
			Debug.rdb.println("NameManager.bindForwardLinks: fresh link not available, creating one.");
			newFreshLink = createNameLink(name, proj, jpaName, entry);
		}
		
		List<JpaNameLink> links = getForwardLinks(name, proj);
		for(JpaNameLink link: links) {

			// Skips the link just created here so it is not versioned a second time.
			if(newFreshLink != null && newFreshLink.getObjectId().equals(link.getObjectId())) {
				Debug.rdb.println("NameManager.bindForwardLinks: already bound the fresh one.");
				continue;
			}

			Debug.rdb.println("Binding ", link, " to ", jpaName);
			link = bindLink(link, jpaName, entry);
		}
	}

	/**
	 * A published edit sets the published pointers and clears the draft ones; a draft edit sets
	 * only the draft pointers. latestId is set in every case, including the logged case of a
	 * missing edit entry. An edit that is neither leaves the pointers unchanged except latestId.
	 * The base is not stored here.
	 */
	public void updateNameBase(JpaName name) {
		final String objectId = name.getObjectId();
		final JpaEntry editEntry = name.getEditEntry();
		final JpaBase base = name.getBase();

		if(editEntry == null) {
			Debug.err.println("ERROR: JpaName without a JpaEntry editEntry: " + name);
		}
		else if(editEntry.isPublished()) {            	
			base.setLatestPubId(objectId);
			base.setLatestPubDate(name.getRecordTime());
			base.setLatestDraftId(null);
			base.setLatestDraftDate(null);
		}
		else if(editEntry.isDraft()) {
			base.setLatestDraftId(objectId);
			base.setLatestDraftDate(name.getRecordTime());
		}

		base.setLatestId(objectId);
	}

	/**
	 * Unlike updateNameBase, latestId moves only when the edit entry is published or draft. The
	 * base is always handed to updateObject, even when nothing changed.
	 */
	public void updateNameLinkBase(JpaNameLink link) {
		final String objectId = link.getObjectId();
		final JpaEntry target = link.getEditEntry();
		final JpaBase base = link.getBase();

		if(target != null) {
			if(target.isPublished()) {            	
				base.setLatestPubId(objectId);
				base.setLatestPubDate(link.getRecordTime());
				base.setLatestDraftId(null);
				base.setLatestDraftDate(null);
				base.setLatestId(objectId);
			}
			else if(target.isDraft()) {
				base.setLatestDraftId(objectId);
				base.setLatestDraftDate(link.getRecordTime());
				base.setLatestId(objectId);
			}
		}

		Debug.rdb.println("Setting latestId=", objectId, " for link=", link);
		repmgr.updateObject(base);
	}

	/**
	 * The source link is not modified; the new version gets the target as edit entry, the name as
	 * target, and the name's text, taking its exact case. The new version is returned so callers
	 * hold the latest one.
	 */
	public JpaNameLink bindLink(JpaNameLink link, JpaName name, JpaEntry target) {
		JpaNameLink orig = link;
		link = newVersionAsCopy(link);
		link.setEditEntry(target);
		link.setTargetName(name);
		link.setName(name.getName());
		Debug.rdb.println("Creating a new version of ", orig, " -> ", link);
		updateNameLinkBase(link);
		repmgr.storeObject(link);
		return link;
	}
	
	public List<JpaEntry> getEntriesWithLink(JpaNameLink link) {
		// Entry links store base ids (see joinNameLink), so every version of the chain finds the
		// same entries.
		String baseId = link.getBase().getBaseId();

		String sql = "select entry_id from tsi_entry_link where link_id = '"+baseId+"' ";
		Query query = repmgr.getEntityManager().createNativeQuery(sql);
		List<String> ids = query.getResultList();
		List<List<String>> results = new ArrayList<List<String>>();
		// Each id is wrapped in a one-element list because toEntryList reads element 0 of each
		// item.
		for(String id : ids) {
			results.add(Collections.singletonList(id));
		}
		return toEntryList(results);
	}
	
	/**
	 * Removal is a rename to null text, handled through renameName.
	 */
	public JpaName removeName(String name, JpaProject proj, JpaEntry entry) {
		JpaName newName = renameName(name, null, proj, entry);
		return newName;
	}
	
	/**
	 * When another name base in the project already has the same text, matched case-insensitively,
	 * the other one is renamed by appending "[2]" and its forward links are rebound. For example,
	 * if latest is "Home" and a different base also holds "home", that other name becomes
	 * "home[2]". Returns the renamed version, or null when there is no conflict or latest has no
	 * text.
	 */
	public JpaName fixConflicts(JpaName latest, JpaEntry sourceEntry, HashSet<String> versionedLinkBaseIds) {
		String name = latest.getName();
        if(name == null) {
        	return null;
        }
        
        JpaName exist = getNameInEitherMode(name, latest.getProject());
        
        JpaName fixed = null;
        if(exist != null && !exist.getBase().equals(latest.getBase())) {
    		name = name + "[2]";
			Debug.rdb.println("fixConflicts: renaming ", latest.getName(), " -> ", name, " on ", exist.getEditEntry());
    		// The rename is recorded on the existing name's own edit entry with the caller's
    		// source entry, so its assignment on that entry is repointed, and its link base ids go
    		// into the caller's set.
    		fixed = versionAndAssignName(exist, name, exist.getEditEntry(), sourceEntry, versionedLinkBaseIds);
    		bindForwardLinks(fixed);
        }   
		
        return fixed;
	}
		
	/**
	 * Loads the first id of each item as an entry; ids that do not load are kept as null elements.
	 */
	private List<JpaEntry> toEntryList(List<List<String>> ids) {
        ArrayList<JpaEntry> entries = new ArrayList<JpaEntry>();
        for(List<String> id : ids) {
        	entries.add(repmgr.getEntityManager().find(JpaEntry.class, id.get(0)));
        }
        return entries;
	}
}
