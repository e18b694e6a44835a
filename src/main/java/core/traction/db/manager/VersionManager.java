package core.traction.db.manager;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.db.jpa.JpaBase;
import core.traction.db.jpa.JpaEntry;
import core.traction.db.jpa.JpaTractionId;
import core.traction.db.jpa.JpaTractionObject;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

/**
 * Looks up earlier, latest, draft and published versions of Traction objects. All versions of one
 * object share a JpaBase, which records the ids of the original, latest, latest draft and latest
 * published versions.
 */
public class VersionManager {
	RepositoryManager repmgr;
	
	VersionManager(RepositoryManager repmgr) {
		this.repmgr = repmgr;
	}
	
	/**
	 * Returns the original version of the specified object, which is the object itself if this is the original.
	 */
	public <T extends JpaTractionObject> T getOriginal(T obj, Class<T> cls) {
		// The base id names the original version; it is compared with this object's own id to
		// avoid a database lookup.
		String original = obj.getBase().getBaseId();
		assert(original!=null);
			
		String originalId = original;
		
		if (originalId.equals(obj.getObjectId())) {
			return obj; // don't hit the database
		}
		
		// Returns null if no row of type cls has the base id.
		EntityManager em = repmgr.getEntityManager();
		T latest = em.find(cls, originalId);
		return latest;
	}
	
	/**
	 * Returns the most recent version of the specified object, which is the object itself if it is the latest.
	 */
	public <T extends JpaTractionObject> T getLatest(T obj, Class<T> cls) {
		// The base's latest id is moved forward by newVersion, so an object that was current
		// before an edit is no longer equal to it afterwards.
		String recent = obj.getBase().getLatestId();
		assert(recent!=null);
			
		String recentId = recent;
		
		if (recentId.equals(obj.getObjectId())) {
			return obj; // don't hit the database
		}
		
		EntityManager em = repmgr.getEntityManager();
		T latest = em.find(cls, recentId);
		return latest;
	}
	
	/**
	 * Returns a list of previous versions of this object, in
	 * reverse order, including the current version. Always non-null.
	 */
	public <T extends JpaTractionObject> List<T> getHistory(T obj, Class<T> cls) {
		String jpaType = cls.getSimpleName();
		// The entity name comes from the class's simple name, so cls must be a JPA entity whose
		// entity name equals its simple name. Newest versions come first because of the descending
		// record time.
		String oql = "select x from " + jpaType + " x where x.base = :base order by x.recordTime desc";
		EntityManager em = repmgr.getEntityManager();
		Query q = em.createQuery(oql);
		q.setParameter("base", obj.getBase());
		
		List<T> result = q.getResultList();
		// The current object may not be stored yet, so it is put at the head of the list unless a
		// row with the same object id is already there.
		VersionManager.addCurrentToHistoryList(result, obj);
		
		return result;
	}
	
	/**
	 * Returns a list of previous versions of this entry which have been erased, in
	 * reverse order, including the current version where applicable. Always non-null.
	 * 
	 */
	public List<JpaEntry> getErasedHistory(JpaEntry obj) {
		String jpaType = JpaEntry.class.getSimpleName();
		String oql = "select x from " + jpaType
				+ " x where x.base = :base and x.erased = true order by x.recordTime desc";
		EntityManager em = repmgr.getEntityManager();
		Query q = em.createQuery(oql);
		q.setParameter("base", obj.getBase());
		
		List<JpaEntry> result = q.getResultList();
		// A current version that is not erased is left out even though it shares the base.
		if (obj.isErased()) {
			// add obj at the top unless it is already in the list
			addCurrentToHistoryList(result, obj);
		}
		
		return result;
	}
	
	/**
	 * Utility method which checks if obj is already in a list of its history.
	 * If so, nothing happens. Otherwise, obj is added to the head of result.
	 */
	private static final <T extends JpaTractionObject> void addCurrentToHistoryList(
			List<T> result, T obj) {
		// Matching is by object id, not by equals, so a merged copy and a detached copy of the
		// same row count as one.
		boolean addCurrent = true;
		for (T test : result) {
			if (obj.getObjectId().equals(test.getObjectId())) {
				addCurrent = false;
				break;
			}
		}
		if (addCurrent) {
			// Inserting at index 0 needs a modifiable list, which the query result list is assumed
			// to be.
			result.add(0, obj);
		}
	}
	
	/**
	 * Creates a new version of the specified object, returning the new version.
	 * After this method returns, <i>e.g.</i> at the end of a transaction,
	 * the new version should be persisted. 
	 * @param <T> The JpaTractionObject type.
	 * @param priorVersion The object to version.
	 * @param cls The same class as T.
	 * @param em The EntityManager used
	 * @return the new version, or null if it could not be created
	 */
	public static final <T extends JpaTractionObject> T newVersion(
			T priorVersion, Class<T> cls, EntityManager em) {
		try {
			// The new instance is created first, so a class without an accessible no-argument
			// constructor fails before the base is touched.
			T nextVersion = cls.newInstance();
			if (!em.contains(priorVersion)) {
				// merge returns a managed copy; the base must be read from that copy so that the
				// setLatestId change below is tracked by this EntityManager.
				priorVersion = em.merge(priorVersion); // take priorVersion back into context
			}
			JpaBase base = priorVersion.getBase();
			nextVersion.setBase(base);
			String key = JdbcUtil.newIdString();
			nextVersion.setObjectId(key);
			// The base points to the new id before the new version is stored, so getLatest on any
			// version already resolves to an object the database may not yet hold.
			base.setLatestId(key);
			if (nextVersion instanceof JpaEntry) {
				((JpaEntry)nextVersion).setPreviousVersion((JpaEntry)priorVersion);
			}
			
			return nextVersion;
		} catch (Exception e) {
			// Any failure, including in merge, is reported as null rather than thrown, so callers
			// must check for null.
			Debug.err.println("newInstance threw exception: " + e);
			e.printStackTrace(Debug.err);
			return null;
		}
	}
	
	/**
	 * Returns the latest draft of the specified entry: the entry itself if it is
	 * the latest draft, null if there is no latest draft, and otherwise the
	 * latest draft looked up by its id.
	 */
	public JpaEntry getLatestDraft(JpaEntry obj) {
		assert(obj!=null);
		
		// Short-circuit: check if we are at the latest draft
		if (obj.isLatestDraft()) {
			return obj;
		}
			
		// Short-circuit: check if there is a latest draft
		if (!obj.hasLatestDraft()) {
			return null;
		}
		
		// Reached only when a latest draft exists but obj is not it; the draft is looked up by the
		// id kept on the shared base.
		return this.repmgr.getEntryManager().getEntry(obj.getBase().getLatestDraftId());
	}
	
	/** Utility method for getting JpaEntry */
	public JpaEntry getLatestPublished(long fqid) {
		// Look up JpaTractionId
		JpaTractionId id = repmgr.getIdManager().getJpaTractionId(fqid);
		if (id == null) {
			return null;
		}
		// Look up original JpaEntry
		JpaEntry entry = repmgr.getObjectManager().getTractionObject(id.getObjectId(), JpaEntry.class);
		// entry is not checked for null here, unlike in getOriginalEntry.
		return getLatestPublished(entry);
	}
	
	/** Utility method for getting JpaEntry */
	public JpaEntry getLatestDraft(long fqid) {
		// Look up JpaTractionId
		JpaTractionId id = repmgr.getIdManager().getJpaTractionId(fqid);
		if (id == null) {
			return null;
		}
		// Look up original JpaEntry
		JpaEntry entry = repmgr.getObjectManager().getTractionObject(id.getObjectId(), JpaEntry.class);
		return getLatestDraft(entry);
	}
	
	public JpaEntry getLatestPublished(JpaEntry obj) {
		assert(obj!=null);
		
		// Short-circuit: check if we are at the latest version
		if (obj.isLatestPublished()) {
			return obj;
		}
			
		// Short-circuit: check if there is a latest version
		if (!obj.hasLatestPublished()) {
			return null;
		}
		
		// Same short-circuit order as getLatestDraft: the object itself first, then null, and only
		// then a lookup.
		return this.repmgr.getEntryManager().getEntry(obj.getBase().getLatestPubId());
	}
	
	/**
	 * Utility method. Returns the last version of a JpaEntry given by a TractionId,
	 * or null if it cannot be found.
	 */
	public JpaEntry getLatestEntry(long fqid) {
		// Look up JpaTractionId
		JpaTractionId id = repmgr.getIdManager().getJpaTractionId(fqid);
		if (id == null) {
			return null;
		}
		
		// Look up original JpaEntry
		JpaEntry entry = this.repmgr.getEntryManager().getEntry(id);
		
		// Get the latest version of the original JpaEntry and return
		JpaEntry latest = null;
		if (entry != null) {
			String latestId = entry.getBase().getLatestId();
			// Null here usually means the base's latest id was already moved by newVersion but the
			// new version is not yet stored.
			latest = this.repmgr.getEntryManager().getEntry(latestId);
			if (latest == null) {
				Debug.log.println("getLatestEntry can't find latest version for " + latestId + ". Are you trying to find the latest version of a JpaEntry that you are in the process of adding a new version of?");
			}
		}
		return latest;
	}

	public JpaEntry getEntryByIdString(String name) {
		String oql = "select E from JpaEntry E where E.idString = :name";
		Query query = repmgr.getEntityManager().createQuery(oql);
		query.setParameter("name", name);
		
		JpaEntry result = null;
		try {
			// Any failure, including no match or more than one match, yields null.
			result = (JpaEntry) query.getSingleResult();
		} catch (Exception e) {
			/* Do nothing */
		}
		return result;
	}
	
	/**
	 * Utility method. Returns the first version of a JpaEntry given by a TractionId,
	 * or null if it cannot be found.
	 */
	public JpaEntry getOriginalEntry(Project project, int entryNumber) {
		// The project id and entry number are packed into one fqid.
		return getOriginalEntry(IdManager.fqid(project.getId(), entryNumber));
	}
	
	/**
	 * Utility method. Returns the first version of a JpaEntry given by a TractionId,
	 * or null if it cannot be found.
	 */
	public JpaEntry getOriginalEntry(long fqid) {
		// Look up JpaTractionId
		JpaTractionId id = repmgr.getIdManager().getJpaTractionId(fqid);
		if(null == id) {
			Debug.err.println("Could not find original version for fqid " 
					+ fqid + " (" + IdManager.projectId(fqid) + "_" 
					+ IdManager.entryId(fqid) + ")");
			return null;
		}

		// Look up original JpaEntry by JpaTractionId
		JpaEntry jpaEntry = this.repmgr.getEntryManager().getEntry(id);
		if (null == jpaEntry) {
			Debug.err.println("Could not find JpaEntry for " 
					+ fqid + " (" + IdManager.projectId(fqid) + "_" 
					+ IdManager.entryId(fqid) + ")");
			return null;
		}
		
		// Get the first version of the original JpaEntry by jpaEntry argument
		JpaEntry original = getOriginal(jpaEntry, JpaEntry.class);
		return original;
	}
	
	public static <T extends JpaTractionObject> void linkVersions(T priorVersion, T nextVersion, EntityManager em) {
		if (!em.contains(priorVersion)) {
			// The base is read from the managed copy, as in newVersion; unlike newVersion, the
			// base's latest id is left unchanged.
			priorVersion = em.merge(priorVersion);
		}
		JpaBase base = priorVersion.getBase();
		nextVersion.setBase(base);
	}
}
