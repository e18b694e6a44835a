package core.traction.db.manager;

import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.util.log.Debug;

import core.traction.db.DbEngine;
import core.traction.db.atom.DbTractionId;
import core.traction.db.jpa.JpaProject;
import core.traction.db.jpa.JpaTractionId;
import core.traction.journal.atom.PreviewInfo;
import core.traction.sdk.util.AtomUtil;

import java.math.BigDecimal;

import javax.persistence.NoResultException;
import javax.persistence.Query;

/**
 * A utility class to manage and generate unique identifiers used within the core.traction.database layer. Since
 * all ID's are project relative, this class will additionally handle cross-project ID's where necessitated.
 * Specifically, this class manages entry, project, name, label and user ID's where entry, name and label ID's are
 * project relative, and project and user ID's are kept in the global project.
 */
public class IdManager {
	
	public static char TYPE_ENTRY = 'E';
	public static char TYPE_NAME  = 'N';
	public static char TYPE_LABEL = 'L';
	public static char TYPE_USER  = 'U';
	public static char TYPE_PROJECT = 'P';

	/**
	 * Reads the counter row for one object and ID type; the result arrives as a BigDecimal and is
	 * narrowed to int by getCurrentId.
	 */
	private static final String SELECT = "select current_id from tsi_generated_id where object_id = ? and id_type = ?";
	/**
	 * Increments in place on the database side, so the counter is read back afterwards instead of
	 * being computed here.
	 */
	private static final String UPDATE = "update tsi_generated_id set current_id = current_id + 1 where object_id = ? and id_type = ?";
	private static final String INSERT = "insert into tsi_generated_id(object_id,current_id,id_type) values(?,?,?)";
	/**
	 * Overwrites the counter outright; when no row matches, setCurrentId falls back to INSERT.
	 */
	private static final String SET_CURRENT = "update tsi_generated_id set current_id = ? where object_id = ? and id_type = ?";
	
	private RepositoryManager repmgr;
	
	/**
	 * Empty constructor
	 */
	public IdManager(){
	}
	
	/**
	 * Instantiates an IdManager based on the specified {@link RepositoryManager}.
	 *
	 * @param parman {@link RepositoryManager}.
	 */
	public IdManager(RepositoryManager parman){
		repmgr = parman;
	}
	
	
    /**
     * Returns the RepositoryManager associated with this IdManager
     */
    public RepositoryManager getRepositoryManager() {
    	return repmgr;
    }	
    
    /**
     * Sets the repository manager for this IdManager.
     * @param pm
     */
	public void setRepositoryManager(RepositoryManager pm){
		repmgr = pm;
	}	

	/**
	* Generate a new entry ID.
	*/
	public int newEntryId(JpaProject project) {
		// incrementId yields -1 only when no counter row can be read even after inserting one, so
		// a negative value means the reservation failed.
		int entryId = incrementId(project, TYPE_ENTRY);
		if (entryId <= -1)
			throw new GeneratedIdException("Unable to reserve a new entry ID in the project " + project.getName() +
									       " (" + project.getProjectId() + ").");
		return entryId;
	}
	
	/**
	* Set the current entry ID for this project.
	*/
	public void setCurrentEntryId(JpaProject project, int id){
		setCurrentId(id,project,TYPE_ENTRY);
	}
	
	/**
	* Generate a new global project ID.  Note since projects are cross database, this entry is located in the global project.
	*/
	public int newProjectId() {
		// Project and user counters live on the global project's row, so these IDs are unique
		// across all projects.
		int projid = incrementId(repmgr.getProjectManager().getGlobalProject(),IdManager.TYPE_PROJECT);
		if (projid <= -1)
			throw new GeneratedIdException("Unable to reserve a new project ID.");
		return projid;
	}	
	
	/**
	* Set the current project ID for this project.  Note since projects are cross database, this entry is located
	* in the global project.
	* 
	* @param id
	*/
	public void setCurrentProjectId(long id){
		setCurrentId(id,repmgr.getProjectManager().getGlobalProject(),TYPE_PROJECT);
	}
	
	/**
	* Generate a new user ID.  Note since users are cross database, this entry is located in the global project.
	*/
	public int newUserId() {
		int userid = incrementId(repmgr.getProjectManager().getGlobalProject(), IdManager.TYPE_USER);
		if (userid <= -1)
			throw new GeneratedIdException("Unable to reserve a new user ID.");
		return userid;
	}

	/**
	* Set the current user ID for this project.  Note since users are cross database, this entry is located in the
	* global project.
	* 
	* @param id
	*/	
	public void setCurrentUserId(int id){
		setCurrentId(id,repmgr.getProjectManager().getGlobalProject(),TYPE_USER);
	}
		
	/**
	* Generate a new name ID.
	*/
	public long newNameId(JpaProject project) {
		int localid = incrementId(project, IdManager.TYPE_NAME);
		if (localid <= -1)
			throw new GeneratedIdException("Unable to reserve a new name ID in the project " + project.getName() +
									       " (" + project.getProjectId() + ").");
		// Packs the project ID into the high 32 bits and the local name ID into the low 32; for
		// example project 3 with local ID 7 gives 3 << 32 | 7 = 12884901895.
		return fqNameId(project.getProjectId(),localid);
	}
	
	/**
	* Set the current name ID for this project.
	* 
	* @param project
	* @param id
	*/
	public void setCurrentNameId(JpaProject project, long id){
		setCurrentId(id,project,TYPE_NAME);
	}
	
	/**
	* Generate a new label ID.
	*/
	public long newLabelId(JpaProject project) {
		int localid = incrementId(project, IdManager.TYPE_LABEL);
		if (localid <= -1)
			throw new GeneratedIdException("Unable to reserve a new label ID in the project " + project.getName() +
									       " (" + project.getProjectId() + ").");
		return AtomUtil.projectAndLabelNameId2LabelNameId(project.getProjectId(),localid);

		
	}
	
	/**
	* Set the current label ID for this project.
	* 
	* @param project
	* @param id
	*/
	public void setCurrentLabelId(JpaProject project, long id){
		setCurrentId(id,project,TYPE_LABEL);
	}
	
	/**
	* Generate a new traction id
	*/
	public DbTractionId newTractionId(JpaProject project, PreviewInfo preview) {
		// The entry ID is reserved before the atom is looked up, so a counter value is used up
		// even when the preview branch is taken.
		int entryId = newEntryId(project);
		if(preview == null)
			return DbEngine.getCurrentDbJournalInfo().atoms().getEntryId(IdManager.fqid(project.getProjectId(), entryId));
		else
			return DbEngine.getCurrentDbJournalInfo().atoms().getPreviewEntryId(IdManager.fqid(project.getProjectId(),entryId),preview);
	}
	
	/**
	 * Returns the label id counter for the given project
	 */
	public int getCurrentLabelId(JpaProject proj){
		return getCurrentId(proj,IdManager.TYPE_LABEL);
	}
	
	
	/**
	 * Returns the current ID counter for the given type, or -1 if no record exists.
	 *
	 * @param proj
	 * @param type
	 */
	public int getCurrentId(JpaProject proj, char type){
		// The result is -1 when no row exists; every caller treats -1 as "no counter yet" rather
		// than as an ID.
		Query query = repmgr.getEntityManager().createNativeQuery(SELECT);
		query.setParameter(1,proj.getObjectId());
		query.setParameter(2,Character.valueOf(type));
		int id = -1;
		BigDecimal bdId = null;
		try {
			bdId = (BigDecimal) query.getSingleResult();
			// Narrowing to int drops any value above Integer.MAX_VALUE, so counters must stay in
			// int range even though setters accept a long.
			id = bdId.intValue();
		}catch (NoResultException ex){
			Debug.jpa.println("Could not find ID record for object ",proj.getObjectId(),", type = ",Character.valueOf(type));
		}
		return id;
	}
	
	
	/**
	 * Returns the object id associated with the specified TractionId.  If the entry
	 * id is not found, null is returned.
	 *
	 * @param tid
	 * @return String 
	 */
	public String getObjectId(TractionId tid){	
    	String oql = "select t.objectId from JpaTractionId t where t.projectId = :projectid and t.entryId = :entryid ";
		Query query = repmgr.getEntityManager().createQuery(oql);
		query.setParameter("projectid", Integer.valueOf(tid.getProject().getId()));
		query.setParameter("entryid",Integer.valueOf(tid.getEntry()));
		try {
			String objId = (String) query.getSingleResult();
			return objId;
		}catch (NoResultException ex){
			return null;
		}	
	}
	
	/**
	 * Gets the JpaTractionId for the specified objectId.  If the objectId is
	 * not found, null is returned.
	 *
	 * @param objectId
	 */
	public JpaTractionId getJpaTractionId(String objectId){
		String oql = "select t from JpaTractionId t where t.objectId = :objectid ";
		Query query = repmgr.getEntityManager().createQuery(oql);
		query.setParameter("objectid", objectId);
		try {
			JpaTractionId tid = (JpaTractionId) query.getSingleResult();
			return tid;
		}catch (NoResultException ex){
			Debug.jpa.println("No JpaTractionId could be found for objectId ",objectId);
			return null;
		}
		
	}
	
	/**
	 * Get the JpaTractionId for the specified full qualified entry id
	 *
	 * @param fqid
	 * @return JpaTractionId
	 */
	public JpaTractionId getJpaTractionId(long fqid){
		int projectId = IdManager.projectId(fqid);
		int entryId = IdManager.entryId(fqid);
		String oql = "select t from JpaTractionId t where t.projectId = :projectid and t.entryId = :entryid ";
		Query query = repmgr.getEntityManager().createQuery(oql);
		query.setParameter("projectid",Integer.valueOf(projectId));
		query.setParameter("entryid",Integer.valueOf(entryId));
		try{
			JpaTractionId tid = (JpaTractionId) query.getSingleResult();
			return tid;
		}catch (NoResultException ex){
			return null;
		}
	}

	
	private void setCurrentId(long id, JpaProject proj, char type){
		
		// The update runs first and matches zero rows when no counter exists; the follow-up read
		// detects that case and inserts the row with the requested value.
		Query query = repmgr.getEntityManager().createNativeQuery(SET_CURRENT);
		query.setParameter(1,Long.valueOf(id));
		query.setParameter(2,proj.getObjectId());
		query.setParameter(3,Character.valueOf(type));
		query.executeUpdate();
		
		int ret = getCurrentId(proj,type);
		if (ret == -1){
			insertIdRecord(proj.getObjectId(),type,id);
			ret = getCurrentId(proj,type);
			// Only checked when assertions are enabled; a long id above int range would not match
			// the int read back here.
			assert id == ret;
		}
		
		// Flushes so that later reads in this persistence context see the new counter.
		repmgr.flush();

		Debug.jpa.println("setCurrentId set id type [",Character.valueOf(type),"] = ",Long.valueOf(id));
	}
	

	/**
	 * Returns the counter value after the increment. A project's first call finds no row, inserts
	 * one with value 1 and returns 1, so IDs start at 1.
	 */
	private int incrementId(JpaProject proj, char type){
		
		Query query = repmgr.getEntityManager().createNativeQuery(UPDATE);
		query.setParameter(1,proj.getObjectId());
		query.setParameter(2,Character.valueOf(type));
		int qResult = query.executeUpdate();
		Debug.jpa.println("The result of the incrementId update query for ",proj," type = ",Character.valueOf(type), " was ",Integer.valueOf(qResult));
		// The native update must be flushed before the read below, otherwise the read-back could
		// miss the increment.
		repmgr.getEntityManager().flush();
		int ret = getCurrentId(proj,type);
		if (ret == -1){
			insertIdRecord(proj.getObjectId(),type);
			ret = getCurrentId(proj,type);
		}
		return ret;
	}
	
	
	private void insertIdRecord(String projId, char type){
		// New counters start at 1, which matches the value a first increment would produce.
		insertIdRecord(projId,type,1L);
	}
	
	private void insertIdRecord(String projId,char type,long id){
		Query query = repmgr.getEntityManager().createNativeQuery(INSERT);
		query.setParameter(1,projId);
		query.setParameter(2,Long.valueOf(id));
		query.setParameter(3,Character.valueOf(type));
		query.executeUpdate();
		Debug.jpa.println("Inserting record ID for ",projId," type = ",Character.valueOf(type));
	}
	
	
	/**
	 * Static utility method to obtain a fully qualified entry ID.
	 *
	 * @param projectId Project ID part of the fully qualified entry ID
	 * @param entryId Entry ID part of the fully qualified entry ID
	 * @return Returns fully qualified entry id
	 */
	public static final long fqid(int projectId, int entryId){
		// The entry ID is sign-extended before the OR, so a negative entryId would overwrite the
		// project bits; both parts are expected to be non-negative.
		return ((long)projectId) << 32 | entryId;
	}
	
	/**
	 * Static utility method to obtain a projectId from a fully qualified entry id
	 *
	 * @param fqid Fully qualified entry ID
	 * @return Project ID matching the specified fully qualified entry ID
	 */
	public static final int projectId(long fqid){
		// Arithmetic shift, so a negative project part round-trips through fqid and projectId.
		return (int) (fqid >> 32);
	}

	/**
	 * Static utility method to obtain an entry ID from a fully qualified entry id
	 *
	 * @param fqid Fully qualified entry ID
	 */
	public static final int entryId(long fqid){
		// The int literal 0xffffffff is -1 and becomes all ones when cast to long, so this mask
		// keeps every bit and only the int cast truncates to the low 32 bits, the entry ID.
		return (int) (fqid & (long) 0xffffffff);
	}
	
	/**
	 * Static utility method to obtain a fully qualified name ID.
	 *
	 * @param projectId
	 * @param localNameId
	 */
	public static final long fqNameId(int projectId, int localNameId){
		return ((long) projectId) << 32 | localNameId;
	}
 
	
	/**
	 * Static utility method to obtain the project id from a fully qualified name id.
	 *
	 * @param fqNameId
	 */
	public static final int projectIdFromNameId(long fqNameId){
		return (int) (fqNameId >> 32);
	}
		
	/**
	 * Static utility method to get a project relative name id from a fully qualified
	 * name id.
	 *
	 * @param fqNameId Fully qualified name id
	 */
	public static final int localNameId(long fqNameId){
		 // Same mask as entryId: the cast to int alone selects the low 32 bits.
		 return (int) (fqNameId & (long) 0xffffffff);
	}		
	
	
	/**
	 * Exception class for handling ID exceptions
	 */
	private final static class GeneratedIdException extends TractionRuntimeException {

		private static final long serialVersionUID = 1692452711330049820L;
		
		GeneratedIdException(String msg){
			super(msg);
		}
		
	}

	
}
