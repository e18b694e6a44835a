package core.traction.db.manager;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ReferenceTypeCode;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.CalendarCount;

import core.traction.db.atom.DbLabelName;
import core.traction.db.jpa.JpaBase;
import core.traction.db.jpa.JpaEntry;
import core.traction.db.jpa.JpaItem;
import core.traction.db.jpa.JpaLabel;
import core.traction.db.jpa.JpaName;
import core.traction.db.jpa.JpaNameLink;
import core.traction.db.jpa.JpaProject;
import core.traction.db.jpa.JpaTractionId;
import core.traction.sdk.LabelsQueryImpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import tsi.sdk.JournalRequest_;

/**
 * Manager of Entries
 */
@SuppressWarnings("unchecked")
public class EntryManager {


	private RepositoryManager repmgr;

    boolean includeHidden = false;
    boolean draftMode = false;
    int sortOrder = 0;


    public EntryManager() {
	}
    /**
     * Every query and update in this class goes through this repository manager, so it must be set
     * before any method other than the constructors and its setter is called.
     */
    public EntryManager(RepositoryManager repmgr) {
		this.repmgr = repmgr;
	}

	/**
	 * Get the Repository Manager for this object.
	 * @return Repository Manager for access to "transaction control"
	 */
    public RepositoryManager getRepositoryManager() {
        return this.repmgr;
    }

    public void setRepositoryManager(RepositoryManager repmgr) {
        this.repmgr = repmgr;
    }


	/**
	 * Retrieve an Entry from an Entry Id
	 * @param id EntryId for this entry
	 * @return Entry found with this EntryId
	 */
	public final JpaEntry getEntry(TractionId id) {
		String objid = repmgr.getIdManager().getObjectId(id);
		return getEntry(objid);
	}


	/**
	 * Retrieve an Entry from an JpaTractionId
	 * @param id EntryId for this entry
	 * @return Entry found with this EntryId
	 */
	public final JpaEntry getEntry(JpaTractionId id) {
		return getEntry(id.getObjectId());
	}


	/**
	 * Retrieve an Entry from the idString
	 * @param id idString for this entry
	 * @return Entry found with this idString
	 */
	public final JpaEntry getEntryByIdString(String id) {
		String oql = "select E from JpaEntry E where E.idString = :idString";
		Query query = repmgr.getEntityManager().createQuery(oql);
		query.setParameter("idString", id);
		try {
			// getSingleResult throws NonUniqueResultException if several entries share this
			// idString. Only the no-row case is turned into null.
			JpaEntry ret = (JpaEntry)query.getSingleResult();
			return ret;
		} catch (NoResultException ex) {
			return null;
		}
	}

	/**
	 * Retrieve an Entry from the OID representing that entry,
	 * using find-by-primary-key 
	 * @param objid ObjectID for this entry
	 * @return Entry found with this ObjectID
	 */
	public final JpaEntry getEntry(String objid) {
		EntityManager em = repmgr.getEntityManager();
		// A null objid returns null before the find call is made.
		if (objid == null ) return null;
		return em.find(JpaEntry.class, objid);
	}



	/**
	 * Search Entries whose labels changed, as selected by the labels query.
	 * Returns an empty list if no query could be built.
	 */
	public List<Object[]> getLabelChangedEntries(LabelsQueryImpl<DbLabelName> labelsQuery, JournalRequest_ jreq) {
		LabelChangedQueryBuilder builder = QueryBuilderFactory.getLabelChangedQueryBuilder(jreq, repmgr);
		builder.setLabelsQuery(labelsQuery);
		Query query = builder.getQuery();
        // The builder may yield no query. In that case the search is skipped and an immutable
        // empty list is returned.
        if (query == null) return Collections.emptyList();

        Debug.jpa.println("getLabelChangedEntries: ", builder.getQueryString());

		int minResults = jreq.getMinResults();
		// The builder is passed along with the query so the results helper can use it beyond the
		// first run, based on minResults.
		List<Object[]> ret = ManagerResults.getQueryResults(query, jreq, builder, minResults);
		return ret;
	}



	/**
	 * Search Entries based on a parsed request.
	 * The request may be a first-time or a momentum request.
	 * @param jreq
	 * A CJournalRequest that represents a search that will be continued (not nec'ly first-time)
	 */
    public List<Object[]> getEntries(CJournalRequest jreq) {

		int minResults = jreq.getMinResults();

		EntriesQueryBuilder builder = QueryBuilderFactory.getEntriesQueryBuilder((JournalRequest_)jreq, repmgr);
		Query query = builder.getQuery();

        Debug.jpa.println("getEntries: ", builder.getQueryString());

		List<Object []> ret = ManagerResults.getQueryResults(query, jreq, builder, minResults);

		return ret;
    }


    /**
	 * Search Entries based on a parsed request.
	 * The request may be a first-time or a momentum request.
	 * @param jreq
	 * a CJournalRequest that represents a search that will be continued (not nec'ly first-time)
	 */
    public List getExactEntries(CJournalRequest jreq) {

		int minResults = jreq.getMinResults();

		ExactEntriesQueryBuilder builder = QueryBuilderFactory.getExactEntriesQueryBuilder((JournalRequest_)jreq, repmgr);
		Query query = builder.getQuery();

        Debug.jpa.println("getEntries: ", builder.getQueryString());

		List ret = ManagerResults.getQueryResults(query, jreq, builder, minResults);

		return ret;
    }


    /**
     * Search Entries written by the specified authors.
     */
	public List<Object []> getEntriesByAuthor(User[] authors, CJournalRequest jreq) {

		int minResults = jreq.getMinResults();

		EntriesByAuthorQueryBuilder builder = QueryBuilderFactory.getEntriesByAuthorQueryBuilder((JournalRequest_)jreq, repmgr);
		builder.setAuthors(authors);
		Query query = builder.getQuery();

        Debug.jpa.println("getEntries: ", builder.getQueryString());

		List<Object []> ret = ManagerResults.getQueryResults(query, jreq, builder, minResults);

		return ret;
    }


    /**
	 * Momentum search for updates only.
	 * @param jreq
	 * a CJournalRequest that represents a search that will be continued (not nec'ly first-time)
	 */

    public List<Object[]> getUpdatedEntries(CJournalRequest jreq) {

		int minResults = jreq.getMinResults();

		UpdatesQueryBuilder builder = QueryBuilderFactory.getUpdatesQueryBuilder((JournalRequest_)jreq, repmgr);
		Query query = builder.getQuery();

        Debug.jpa.println("getUpdatedEntries: ", builder.getQueryString());

		List<Object[]> ret = ManagerResults.getQueryResults(query, jreq, builder, minResults);

		return ret;
    }


	/**
	 * Retrieve all Published entries in this Repository.
	 */
	public List<Object[]> getPublishedEntries(CJournalRequest jreq) {

		int minResults = jreq.getMinResults();

		ModerationQueryBuilder builder = QueryBuilderFactory.getModerationQueryBuilder((JournalRequest_)jreq, repmgr);
		builder.setModerationType(ReferenceTypeCode.PUBLISHES);
		Query query = builder.getQuery();

        Debug.jpa.println("PUBLISH QueryString: ",builder.getQueryString() );

		List<Object []> ret = ManagerResults.getQueryResults(query, jreq, builder, minResults);

		return ret;
	}


	/**
	 * Retrieve all entries UNPublished for the request.
	 */
	public List<Object[]> getUnPublishedEntries(CJournalRequest jreq) {

		int minResults = jreq.getMinResults();

		ModerationQueryBuilder builder = QueryBuilderFactory.getModerationQueryBuilder((JournalRequest_)jreq, repmgr);
		builder.setModerationType(ReferenceTypeCode.UNPUBLISHES);
		Query query = builder.getQuery();

        Debug.jpa.println("UNPUBLISH QueryString: ",builder.getQueryString() );

		List<Object []> ret = ManagerResults.getQueryResults(query, jreq, builder, minResults);

		return ret;
	}


	/**
	 * Retrieve all Rejected entries in this Repository.
	 */
	public List<Object[]> getRejectedEntries(CJournalRequest jreq) {

		int minResults = jreq.getMinResults();

		ModerationQueryBuilder builder = QueryBuilderFactory.getModerationQueryBuilder((JournalRequest_)jreq, repmgr);
		builder.setModerationType(ReferenceTypeCode.HIDES);
		Query query = builder.getQuery();

        Debug.jpa.println("HIDE QueryString: ",builder.getQueryString() );

		List<Object []> ret = ManagerResults.getQueryResults(query, jreq, builder, minResults);

		return ret;
	}


	/**
	 * Retrieve all entries UNHidden for the request.
	 */
	public List<Object[]> getUnRejectedEntries(CJournalRequest jreq) {

		int minResults = jreq.getMinResults();

		ModerationQueryBuilder builder = QueryBuilderFactory.getModerationQueryBuilder((JournalRequest_)jreq, repmgr);
		builder.setModerationType(ReferenceTypeCode.SHOWS);
		Query query = builder.getQuery();

        Debug.jpa.println("SHOW QueryString: ",builder.getQueryString() );

		List<Object []> ret = ManagerResults.getQueryResults(query, jreq, builder, minResults);

		return ret;
	}

	
	
	/**
	 * Retrieve all Locked entries in this Repository.
	 */
	public List<Object[]> getLockedEntries(CJournalRequest jreq) {

		int minResults = jreq.getMinResults();

		ModerationQueryBuilder builder = QueryBuilderFactory.getModerationQueryBuilder((JournalRequest_)jreq, repmgr);
		builder.setModerationType(ReferenceTypeCode.LOCKS);
		Query query = builder.getQuery();

        Debug.jpa.println("LOCK QueryString: ",builder.getQueryString() );

		List<Object []> ret = ManagerResults.getQueryResults(query, jreq, builder, minResults);

		return ret;
	}


	/**
	 * Retrieve all entries UNLocked for the request.
	 */
	public List<Object[]> getUnlockedEntries(CJournalRequest jreq) {

		int minResults = jreq.getMinResults();

		ModerationQueryBuilder builder = QueryBuilderFactory.getModerationQueryBuilder((JournalRequest_)jreq, repmgr);
		builder.setModerationType(ReferenceTypeCode.UNLOCKS);
		Query query = builder.getQuery();

        Debug.jpa.println("UNLOCK QueryString: ",builder.getQueryString() );

		List<Object []> ret = ManagerResults.getQueryResults(query, jreq, builder, minResults);

		return ret;
	}


	public String labels2String(LabelName [] labels) {
		StringBuilder buf = new StringBuilder();
		int idx=1;
		for (LabelName label : labels) {
			buf.append("'").append(Long.toString(label.getId())).append("'");
			// A comma is added after every label except the last. For ids 5 and 7 the result is
			// '5','7', and an empty array gives an empty string.
			if (idx != labels.length) buf.append(",");
			idx++;
		}
		return buf.toString();
	}


	public String labels2String(JpaLabel [] labels) {
		StringBuilder buf = new StringBuilder();
		int idx=1;
		for (JpaLabel label : labels) {
			long labelId = label.getLabelId();
			buf.append("'").append(labelId).append("'");
			if (idx != labels.length) buf.append(",");
			idx++;
		}
		return buf.toString();
	}



	public List getThreadQueryResults(Query query, CJournalRequest jreq, NativeQueryBuilder builder, int minResults) {

		// Chunking is applied before the first execution, so the first query is limited to the
		// request's chunk.
		ManagerResults.applyChunking(query, jreq);

		// A null query is treated as an empty result, so the widening step below runs whenever
		// minResults is positive.
		List ret = (query != null) ? query.getResultList() : Collections.emptyList();

		// If fewer rows than minResults come back, the start of the date range is widened to the
		// epoch and the query runs once more. For example, with minResults 10 and a range of 1 Mar
		// to 31 Mar returning 4 rows, the query is rerun from 1 Jan 1970 to 31 Mar.
		if (ret.size() < minResults ) {
			// Too few results: widen the date range back to the epoch and query again.
			DateRange old = builder.getDateRange();
			StandardDateRange newrange = new StandardDateRange(new Date(0), old.getEndDate());
			builder.setDateRange(newrange);
			Query widened = builder.getQuery();
			ManagerResults.applyChunking(widened, jreq);
			ret = widened.getResultList();
		}

		ManagerResults.applyHadMoreResults(ret, jreq);

		return toThreadSummaryList(ret);
	}


	public JpaEntry getExactEntry(TractionId id) {
		return getExactEntry(id.getProject(), id.getEntry());		
	}

	public JpaEntry getExactEntry(Project project, int entryNumber) {
		return getExactEntry(project.getId(), entryNumber);
	}	

	public JpaEntry getExactEntry(int projectId, int entryNumber) {
		EntityManager em = repmgr.getEntityManager();
	
		// An entry is matched by its project id together with its entry number within that
		// project. No match gives null.
		String oql = "select e from JpaEntry as e where e.project.projectId = :projectid and e.tractionId.entryId = :entryid ";
	
		Query query = em.createQuery(oql);
	
		query.setParameter("projectid", projectId);
		query.setParameter("entryid", entryNumber);
	
		try {
			JpaEntry ret = (JpaEntry)query.getSingleResult();
	
			return ret;
		}  catch (NoResultException ex) {
			return null;
		}
	}


	/**
	 * Get the creation time for the earliest Entry in the Database
	 * @return Date earliest Entry was created
	 */
	public Date getFirstEntryDate() {
		String oql = "select min(E.displayTime) from JpaEntry E ";
		Query query = repmgr.getEntityManager().createQuery(oql);
		try {
			Date ret = (Date)query.getSingleResult();
			return ret;
		} catch (NoResultException ex) {
			Debug.jpa.println("Earliest entry date query failed");
			// The current time is returned only when NoResultException is thrown. An empty table
			// can still reach the return above with a null value.
			return new Date();
		}
	}


	/**
	 * Get the creation time for the latest Entry in the Database
	 * @return Date latest Entry was created
	 */
	public Date getLastEntryDate() {
		String oql = "select max(E.displayTime) from JpaEntry E ";
		Query query = repmgr.getEntityManager().createQuery(oql);
		try {
			Date ret = (Date)query.getSingleResult();
			return ret;
		} catch (NoResultException ex) {
			Debug.jpa.println("Last entry date query failed");
			return new Date();
		}
	}

	/**
	 * Not implemented; always throws.
	 */
	public int getLastEntryDate(int projectId) {
	    throw new NotQuiteImplementedException();
	}

	/**
	 * The highest entry id of the project; -1 if it has no entry.
	 */
	public int getLastEntryId(int projectId) {
		String oql = "select max(E.tractionId.entryId) from JpaEntry E where E.project.projectId = :project";
		Query query = repmgr.getEntityManager().createQuery(oql);
		query.setParameter("project", projectId);
		Number ret = (Number)query.getSingleResult();
		return ret == null ? -1 : ret.intValue();
	}


	public int getEntryCount(int projectId) {
		String oql = "select count(E) from JpaEntry E where E.projectId = :project";
		Query query = repmgr.getEntityManager().createQuery(oql);
		query.setParameter("project", projectId);
		try {
			// The count is read as a Number and narrowed to an int.
			return ((Number)query.getSingleResult()).intValue();
		} catch (NoResultException ex) {
			Debug.jpa.println("getEntryCount query failed for Project ID: ", Integer.valueOf(projectId));
			// -1 signals that no count row was returned.
			return -1;
		}
	}



	public JpaItem getItem(TractionId itemId) {
		// Only TractionIds of type 3 are accepted; any other type is rejected before any lookup.
		if (itemId.getType() != 3) {
			throw new IllegalArgumentException("getItem requires a TractionId of type ITEM (3); instead got "
		+ itemId + " of type " + itemId.getType() + ".");
		}

		// The entry is resolved from the same TractionId, and the item is then looked up inside
		// that entry by its numeric id.
		JpaEntry entry = getEntry(itemId);
		if (entry == null) {
			Debug.err.println("No entry found for tractionId " + itemId);
			return null;
		}

		return getItem(entry, itemId.getId());
	}


	public JpaItem getItem(JpaEntry entry, int itemId) {

		String oql = "select EI.item from JpaEntryItem EI where EI.entry.base = :base and EI.item.itemId = :itemid ";


		Query query = repmgr.getEntityManager().createQuery(oql);
		query.setParameter("base", entry.getBase());
		query.setParameter("itemid", itemId);

		List<JpaItem> results = query.getResultList();
		// Only the first matching item is returned; any further matches are ignored. An empty
		// result gives null.
		if ( ! results.isEmpty()) return results.getFirst();

		return null;

	}


	@SuppressWarnings("unchecked")
	public void updateNameStatus(JpaEntry entry, JpaEntry sourceEntry, boolean isHideOrErase) {
		Debug.rdb.println("---------- updateNameStatus for ", entry, " (source=", sourceEntry, ") ----------");
		List<JpaName> results = findNamesForEntireHistory(entry);
        // This set is created once per call and passed to every updateLatestNameId, so link bases
        // versioned for one Name are skipped for the rest of the pass.
        HashSet<String> versionedLinkBaseIds = new HashSet<String>();

		for (JpaName name : results) {
			updateLatestNameId(entry, sourceEntry, name, isHideOrErase, versionedLinkBaseIds);
		}
	}


	@SuppressWarnings("unchecked")
	   private final List<JpaName> findNamesForEntireHistory(JpaEntry entry) {
		String oql = "select N from JpaName N where N.editEntry.base = :base and N.objectId = N.base.baseId";
		// The condition N.objectId = N.base.baseId keeps only the Name rows whose objectId equals
		// their base id, limited to Names edited in this entry's base chain.
		Query query = repmgr.getEntityManager().createQuery(oql).setParameter("base", entry.getBase());
		return query.getResultList();
    	}


	   public void updateLatestNameId(JpaEntry entry, JpaEntry sourceEntry, JpaName name, boolean isHideOrErase, HashSet<String> versionedLinkBaseIds) {
		   boolean isDifferent = false;
		   String curLatestId = name.getBase().getLatestId();
		   JpaName latest = findLatestName(name);
		   if ( latest == null) {
			   if (curLatestId != null) {
			       name.getBase().setLatestId(null);
			   	Debug.rdb.println("updateLatestNameId: setting latestId=null for name=", name.getName(), " with entry=",entry);
			       isDifferent = true;
			   } else {
			   	Debug.rdb.println("updateLatestNameId: no change for ", name, ", still null");
			   }
		   } else if (curLatestId != null && curLatestId.equals(latest.getObjectId())) {
			Debug.rdb.println("updateLatestNameId: no change for ", latest);
			// However, it could be that the erasure of the latest Name
			// changeed the latest published entry.

			JpaName latestPublished = findLatestPublishedName(name, entry, isHideOrErase);
			if (latestPublished != null) {
				Debug.rdb.println("latestPublished=", latestPublished.getObjectId(), " curLatestId=", curLatestId);
				// Conflicts are fixed only when the latest published Name is a different revision
				// from the current latest.
				if (! curLatestId.equals(latestPublished.getObjectId())) {
                    NameManager nm = repmgr.getNameManager();
                    nm.fixConflicts(latestPublished, entry, versionedLinkBaseIds);
				}
			} else {
				Debug.rdb.println("no latestPublished");
			}
		   }
		   else {
			   // Names (1) will only ever be "versioned" when they are the LATEST name, in the latest entry,
			   // and (2) will only ever be hidden/published/erased with their entries.  Thus, we don't
			   // need extra checks to make sure the names we hide/publish/erase are LATEST in their entries.
			   // (It would not make sense to publish/hide/erase some un-published version of a Name in an
			   // earlier entry.  We only publish/hide/erase BECAUSE a new entriy needs to be published.)

			   JpaName curLatest = null;
			   if (curLatestId != null) {
				   VersionManager vm = repmgr.getVersionManager();
				   curLatest = vm.getLatest(name, JpaName.class);
			   }

			   // The base is moved to the new latest before fixConflicts runs, so conflict
			   // handling sees the updated latestId.
			   name.getBase().setLatestId(latest.getObjectId());
            Debug.rdb.println("updateLatestNameId: setting latestId=", latest.getObjectId(), " with name=", latest.getName(),
                              " and editEntry=", latest.getEditEntry());
			   // Conflicts are fixed only when the newly visible Name text differs from the
			   // previous latest, or when there was no previous latest to compare with. Otherwise
			   // every historical entry in the chain would apply the same change again.
			   if (curLatestId == null || curLatest == null || areDifferent(curLatest.getName(), latest.getName())) {
				   // We only fix conflicts if there is a change to the Name that is newly
				   // visible in this entry.  (Otherwise we would be "applying" the same change multiple
				   // times (once for each historical entry)).
				   NameManager nm = repmgr.getNameManager();
				   nm.fixConflicts(latest, entry, versionedLinkBaseIds);
			   }

			   isDifferent = true;
		   }
		   if (isDifferent) {
			   // If the latestName for a Base Name changes, that affects the
			   // latest NameLink for all of its associated NameLink Bases.
			   // The only exception is if that NameLink Base has already been
			   // explicitly "versioned" in this pass (in the case where the Name
			   // in the entry is associated with the NameLink in the same entry).

			   // We have to update the base here b/c it was already loaded (from the Name)
			   // and new we will be getting it again via the query below (so the update
			   // wouldn't be picked up until the session is flushed).
			   repmgr.updateObject(name.getBase());

			   // get All Links for this Name and update their latest Link according to
			   // their new latest Name
			   NameManager nm = repmgr.getNameManager();

			   List<JpaNameLink> nls = nm.getLinks(name);
			   for (JpaNameLink nl: nls) {
				   // versionedLinkBaseIds is shared across every Name in one updateNameStatus
				   // pass. A link base already versioned by the current change-set is left as it
				   // is, so it is not overwritten with a recomputed value.
				   if (versionedLinkBaseIds.contains(nl.getBase().getBaseId())) {
					   // This one was already updated as part of the current change-set
				       	Debug.rdb.println("JpaNameLink=", nl, " already modified!!!");
					   continue;
				   }
				   updateLatestNameLinkId(entry, name, nl, isHideOrErase);
			   }
			   // TODO: Also, erasing a Link Base that was the LATEST for another Name Base
			   // would also need to be fixed up.
		   } else if (entry != sourceEntry) {
			   // We are not "modifying" the editEntry for the names, so we have to rebuild the
			   // name-op tables based on the fixConflict logic.
			   NameManager nm = repmgr.getNameManager();

			   nm.rebuildNameOperationTables(name);
		   }
	   }



   private final JpaName findLatestName(JpaName name) {
    	// Note: It would be MUCH faster to query for the ObjectId (and then we could get the object with
    	// find-by-ID) if we could order the query by the DisplayTime on the parent object, but SQL doesn't
    	// allow that.  'order by scalar' takes the top scalar value, while 'order by object' takes an
    	// arbitrary property (as does select)
    	//
    	String oql = "select N from JpaName N where N.base = :base and N.editEntry.hidden = false and N.editEntry.erased = false order by N.editEntry.displayTime desc ";
    	Query query = repmgr.getEntityManager().createQuery(oql).setParameter("base", name.getBase());
    	// Only the newest revision is needed. Rows are sorted by the edit entry's displayTime,
    	// newest first, and hidden or erased entries are excluded.
    	query.setMaxResults(1);
        List<JpaName> results = query.getResultList();
        if ( ! results.isEmpty()) return results.getFirst();
        return null;

    }


   private final JpaName findLatestPublishedName(JpaName name, JpaEntry entry, boolean isHideOrErase) {
   	// Note: It would be MUCH faster to query for the ObjectId (and then we could get the object with
   	// find-by-ID) if we could order the query by the DisplayTime on the parent object, but SQL doesn't
   	// allow that.  'order by scalar' takes the top scalar value, while 'order by object' takes an
   	// arbitrary property (as does select)
   	//
   	// We need to find the latest published name.  In most cases the latestName is not the
	// latestPublishedName (b/c it is a draft, presumably).  BUT it COULD be that if that latestName
	// has just been erased, the latestPublishedName is now visible, but is not the latest name.
	// In this case, the "latest published" name will not be the latest unerased name...
	String oql = "select N from JpaName N where N.base = :base and ((N.editEntry.hidden = false and N.editEntry.erased = false)";
    // The clause opened with "((" is always closed by exactly one of the three branches below.
    // With isHideOrErase the result is restricted to published entries other than this one. For a
    // published entry, this entry's Names are accepted even if they would not otherwise match.
    // Otherwise only published entries count.
    boolean includeEntryInQuery = false;
    if (isHideOrErase) {
        // Ignore this entry: if it was hide/erase, no Name in THIS ENTRY has been revealed
        oql +=    " and N.editEntry.published = true and N.editEntry <> :entry)";
        includeEntryInQuery = true;
    } else {
        if (entry.isPublished()) {
        	oql += " or N.editEntry = :entry)";
            includeEntryInQuery = true;
        } else {
        	oql     +=  " and N.editEntry.published = true)";
        }
    }
    oql += " order by N.editEntry.displayTime desc ";
    Query query = repmgr.getEntityManager().createQuery(oql).setParameter("base", name.getBase());
    // The :entry parameter is bound only when the chosen branch put it in the query text, because
    // binding a parameter the query does not contain fails.
    if (includeEntryInQuery) query.setParameter("entry", entry);
	query.setMaxResults(1);
    List<JpaName> results = query.getResultList();
	if ( ! results.isEmpty()) return results.getFirst();
	return null;
   }


   private final static boolean areDifferent(String left, String right) {
	// Two nulls count as equal, and null versus non-null counts as different.
	if (left == null) return (right != null);
	return ! left.equals(right);
  }


 public void updateLatestNameLinkId(JpaEntry entry, JpaName name, JpaNameLink nl, boolean isHideOrErase) {
    	JpaBase base = nl.getBase();
    	JpaNameLink latest = findLatestNameLink(nl);
 	    if ( latest == null) {
 	    	// For NameLinks, the latestId is set to itself (nl.baseId) as a value indicating
 	    	// "no latest available".  This means that the NameLink objectId is USUALLY NOT set
 	    	// to the ObjectId of a MEANINGFUL NameLink...instead it is set either to the baseId
			// directly (which is a PRIMARY KEY for the table, which will never be the objectId
			// of an actual history revision record), or set to the latestId for the NameLink.
 	    	
 	    	Debug.rdb.println("updateLatestNameLinkId: setting latestId=baseId for name=", name.getName(), " with entry=",entry);
    		// A NameLink base never gets a null latestId, unlike a Name base: "no visible
    		// revision" is stored as the base's own baseId, which is a primary key and never the
    		// objectId of a revision record.
    		base.setLatestId(base.getBaseId());
 	    } else {
        	Debug.rdb.println("updateLatestNameLinkId: setting latestId=", latest.getObjectId(), " with name=", latest.getName(),
        					" with editEntry=", latest.getEditEntry());
    		base.setLatestId(latest.getObjectId());
    	}
    	repmgr.updateObject(base);

}


    private JpaNameLink findLatestNameLink(JpaNameLink nl) {
    	// Note: It would be MUCH faster to query for the ObjectId (and then we could get the object with
    	// find-by-ID) if we could order the query by the DisplayTime on the parent object, but SQL doesn't
    	// allow that.  'order by scalar' takes the top scalar value, while 'order by object' takes an
    	// arbitrary property (as does select)
    	//
    	String oql = "select N from JpaNameLink N where N.base = :base and N.editEntry.hidden = false and N.editEntry.erased = false order by N.editEntry.displayTime desc ";
    	Query query = repmgr.getEntityManager().createQuery(oql).setParameter("base", nl.getBase());
    	query.setMaxResults(1);
        List<JpaNameLink> results = query.getResultList();
        if ( ! results.isEmpty()) return results.getFirst();
        return null;
       
    }

    public void reject(JpaEntry entry, JpaEntry sourceEntry) {

		boolean wasPublished = entry.isPublished();
		boolean wasHidden = entry.isHidden();

		entry.setPublished(false);
		entry.setHidden(true);

		flushEntry(entry);

		// Anything to do with relationships after this point is only relevant in the database.
		// refresh/query/manipulate to determine the correct "published" and "latest"
		// in version-manipulation-landia.

        String oql = "select E from JpaEntry E where E.base = :base and E.hidden = false order by E.displayTime desc ";
        // Non-hidden entries of the same base are returned newest first. The entry being rejected
        // was flushed as hidden, so it is never among them.
        Query query = repmgr.getEntityManager().createQuery(oql).setParameter("base", entry.getBase());

        @SuppressWarnings("unchecked")
		List<JpaEntry> results = query.getResultList();
        // When no visible revision remains, every latest pointer of the base is cleared and the
        // whole chain is marked hidden.
        if (results.isEmpty()) {
     		Debug.jpa.println("reject: setting chain to rejected for " + entry.getIdString());
     		entry.getBase().setLatestDraftId(null);
     		entry.getBase().setLatestDraftDate(null);
     		entry.getBase().setLatestPubId(null);
     		entry.getBase().setLatestPubDate(null);
     		entry.getBase().setHidden(true);
     		updateNameStatus(entry, sourceEntry, true);
        } else {
        	// The loop walks from newest to oldest. Only the first visible entry seen before any
        	// published one becomes the latest draft; the first published entry found ends the
        	// search.
        	boolean first = true;
        	if (wasPublished) {
               	for (JpaEntry ent : results) {
    				if (ent.isPublished()) {
    					Debug.jpa.println("reject: found earlier published version");

    					entry.getBase().setLatestPubId(ent.getObjectId());
	    				entry.getBase().setLatestId(ent.getObjectId());
    					entry.getBase().setLatestPubDate(ent.getRecordTime());
                        updateNameStatus(entry, sourceEntry, true);
    					return;
    				}
    				if (first) {
    					entry.getBase().setLatestDraftId(ent.getObjectId());
    					entry.getBase().setLatestDraftDate(ent.getRecordTime());
    				}
    				first = false;
             	}
    			// No published revision remains, so only the published pointers are cleared. A
    			// draft pointer set in the loop above is kept.
    			Debug.jpa.println("reject: no other published, non-rejected entries were found");
    			entry.getBase().setLatestPubId(null);
       			entry.getBase().setLatestPubDate(null);
                updateNameStatus(entry, sourceEntry, true);
             } else if ( ! wasHidden) {
                	for (JpaEntry ent : results) {
        				// For a draft reject, only an unhidden draft can become the new latest
        				// draft.
        				if (ent.isDraft() && ! ent.isHidden()) {
        					Debug.jpa.println("reject: found earlier draft version");

        					entry.getBase().setLatestDraftId(ent.getObjectId());
    	    				entry.getBase().setLatestId(ent.getObjectId());
        					entry.getBase().setLatestDraftDate(ent.getRecordTime());
                            updateNameStatus(entry, sourceEntry, true);
        					return;
        				}
                	}
                	Debug.jpa.println("reject: no other draft, non-rejected entries were found");
                	entry.getBase().setLatestDraftId(null);
           			entry.getBase().setLatestDraftDate(null);
                    updateNameStatus(entry, sourceEntry, true);
             }
         }
    }


    public void publish(JpaEntry entry, JpaEntry sourceEntry) {

    	entry.setPublished(true);
    	entry.setHidden(false);

    	flushEntry(entry);

    	// Anything to do with relationships after this point is only relevant in the database.
    	// refresh/query/manipulate to determine the correct "published" and "latest"
    	// in version-manipulation-landia.

        if (wouldBeLatestPublished(entry)) {
            // Setting the latest explicitly
            JpaBase base = entry.getBase();
            base.setLatestPublished(entry);
            // When the published entry is also at or after the latest draft time, it replaces the
            // draft as latest, so the draft pointer is cleared.
            if (wouldBeLatestDraft(entry)) {
                // We are publishing "the latest", AND we are making it the latest published.
            	//  so, the latest is no longer the draft
            	base.setLatestDraft(null);
            }
            updateNameStatus(entry, sourceEntry, false);
        }
    }


    public void erase(JpaEntry entry, JpaEntry sourceEntry) {
        entry.setErased(true);

        // Anything to do with relationships after this point is only relevant in the database.
        // refresh/query/manipulate to determine the correct "published" and "latest"
        // in version-manipulation-landia.
        String oql = "select E from JpaEntry E where E.base = :base and E.erased = false ";
        Query query = repmgr.getEntityManager().createQuery(oql);
        query.setParameter("base", entry.getBase());

        @SuppressWarnings("unchecked")
		List<JpaEntry> results = query.getResultList();
        // The chain is marked erased only when no unerased revision is left. Name status is
        // updated in both cases.
        if (results.isEmpty()) {
     		Debug.jpa.println("erase: setting chain to erased for ", entry.getIdString());
     		entry.getBase().setErased(true);
        }
        updateNameStatus(entry, sourceEntry, true);
    }


    public void show(JpaEntry entry, JpaEntry sourceEntry) {
    	entry.setHidden(false);
    	entry.setPublished(false);

    	flushEntry(entry);

    	// Anything to do with relationships after this point is only relevant in the database.
    	// refresh/query/manipulate to determine the correct "published" and "latest"
    	// in version-manipulation-landia.
    	Date latestDraftDate = entry.getBase().getLatestDraftDate();
    	// A shown entry becomes the latest draft only if none is recorded or it is strictly newer.
    	// Equal displayTimes leave the existing draft in place.
    	if((latestDraftDate == null) || entry.getDisplayTime().after(latestDraftDate)) {
    		entry.getBase().setLatestDraftId(entry.getObjectId());
    		entry.getBase().setLatestDraftDate(entry.getDisplayTime());

    		// TODO: We could optimize this a bit by taking previous investigations into
    		// whether this URN was affected by this base to see if its interp conflicts have changed
    		updateNameStatus(entry, sourceEntry, false);
    	}


    }

    public void unPublish(JpaEntry entry, JpaEntry sourceEntry) {
    	// The flag is read before it is cleared, because it decides whether the latest published
    	// pointer must be recomputed.
    	boolean wasPublished = entry.getPublished();
    	boolean doUpdateNameStatus = false;

        entry.setPublished(false);

        flushEntry(entry);

        // Anything to do with relationships after this point is only relevant in the database.
        // refresh/query/manipulate to determine the correct "published" and "latest"
        // in version-manipulation-landia.

        if (wouldBeLatestDraft(entry)) {
        	entry.getBase().setLatestDraft(entry);
        	// For optimization, we could always check for any of the conditions where an
        	// unPublish should cause the latest to "become" the latest publised.
        	doUpdateNameStatus = true;
        }
        if (wasPublished) {
                // TODO!!! This can be optimized considerably by grabbing the whole revision list
        	    // Also - it doesn't seem that we need to do anything with conflicting LinkTo relationships
        		// when UNPUBLISHING (any more than when publishing?).
        		JpaEntry latestPublished = findLatestPublishedEntry(entry);
        		if (latestPublished != null) {
        			Debug.jpa.println("unPublish: found earlier published version");
				}
				// The pointer is set even when no earlier published entry exists, which leaves the
				// base with a null latest published.
				entry.getBase().setLatestPublished(latestPublished);
				doUpdateNameStatus = true;
         }

    	if (doUpdateNameStatus) {
                updateNameStatus(entry, sourceEntry, false);
    	}
    }


	private final static boolean wouldBeLatestPublished(JpaEntry entry) {
		Date latestPubDate = entry.getBase().getLatestPubDate();
		long displayTime = entry.getDisplayTime().getTime();
		// A null latest date becomes -1, so any displayTime from the epoch onward counts as
		// latest. The test uses <=, so equal times also count: with latestPub at 1000 ms and
		// displayTime 1000 ms, the result is true.
		long latestPubTime = (latestPubDate != null) ? latestPubDate.getTime() : -1;
		boolean ret = (latestPubTime <= displayTime);
    	Debug.rdb.println("wouldBeLatestPublished("  + entry + "): latestPubTime=" + latestPubTime + " displayTime=" + displayTime + " ret=" + ret);
		return ret;
	}


	private final static boolean wouldBeLatestDraft(JpaEntry entry) {
		Date latestDraftDate = entry.getBase().getLatestDraftDate();
		long displayTime = entry.getDisplayTime().getTime();
		// This uses the same -1 rule as wouldBeLatestPublished. A draft with the same displayTime
		// as the recorded latest draft replaces it.
		long latestDraftTime = (latestDraftDate != null) ? latestDraftDate.getTime() : -1;
		boolean ret = (latestDraftTime <= displayTime);
    	Debug.rdb.println("wouldBeLatestDraft("  + entry + "): latestDraftTime=" + latestDraftTime + " displayTime=" + displayTime + " ret=" + ret);
		return ret;
	}


	@SuppressWarnings("unchecked")
	private final JpaEntry findLatestPublishedEntry(JpaEntry entry) {
        String oql = "select E from JpaEntry E where E.base = :base and E.hidden = false order by E.displayTime desc ";
        Query query = repmgr.getEntityManager().createQuery(oql);
        query.setParameter("base", entry.getBase());
        List<JpaEntry> results = query.getResultList();
        // Candidates arrive newest first, so the first published one is the latest.
        for (JpaEntry result: results) {
        	if (result.isPublished() && ! result.isHidden()) return result;
        }
        return null;
	}


   private void flushEntry(JpaEntry entry) {
        // The entry's new flags must be stored and flushed before the queries that follow, because
        // those queries read hidden/published state from the database.
        repmgr.storeObject(entry);
    	repmgr.flush();

        // The entry is refreshed at commit so its in-memory relationships match what the database
        // queries decided.
        repmgr.refreshObjectOnCommit(entry);
	}


	   /**
		 * Get all Entries in other Projects that are referenced by Entries
		 * in this Project.
		 * @param project in question
		 * @return List of referenced Entries that belong to another Project
		 */

	   @SuppressWarnings("unchecked")
	public List<JpaEntry> getNonProjectTargetRefs(JpaProject project) {

		   // DISTINCT lists each target entry once, however many references point to it.
		   String oql = "select" + QueryStrings.getHint()
		   + "distinct R.target from JpaReference R "
		   + " where R.target.project != R.source.project and R.source.project = :project";

		   Query query = repmgr.getEntityManager().createQuery(oql);

		   query.setParameter("project", project);

		   List<JpaEntry> ret = query.getResultList();

		   return ret;
	   }



	   /**
		 * Delete any Items that are not pointed to by any EntryItems.
		 */
	   @SuppressWarnings("unchecked")
	public void removeOrphanedItems() {
		   // The items found are removed one by one through the repository manager. The count is
		   // logged even when it is zero.
		   String oql = "select I from JpaItem I where not exists (select EI.item from JpaEntryItem EI where EI.item = I)";
		   Query query = repmgr.getEntityManager().createQuery(oql);
		   List<JpaItem> orphans = query.getResultList();
		   for (JpaItem orphan: orphans) {
			   repmgr.removeObject(orphan);
		   }
			Debug.jpa.println("Removed ", orphans.size(), " orphaned Item records");
		}



	   /**
		 * Find all Entries within this project that are marked for erasure
		 * across projects.
		 */
	   @SuppressWarnings("unchecked")
	public List<JpaEntry> getCrossProjectErasureRecords(JpaProject project) {

		   // The result needs a property row named __erase_cross_project whose value is the string
		   // 'true'. Any other value excludes the entry.
		   String oql = "select E from JpaEntry E, JpaObjectProperty P, JpaPropertyValue V where "
					   + "E.entryType = 4 and E.project = :project"
					+ " and P.obj = E and P.propertyName = '__erase_cross_project'"
				+ " and V.prop = P and V.propValue = 'true' ";
		   Query query = repmgr.getEntityManager().createQuery(oql);

		   query.setParameter("project", project);

		   List<JpaEntry> ret = query.getResultList();

		   return ret;
   }


	   /**
		 * Find all Entries within this project that are "reclassification entries"
		 * whose reclassified target belongs to another Project.
		 */

	   @SuppressWarnings("unchecked")
	   public List<JpaEntry> getCrossProjectReclassificationRecords(JpaProject project) {

		   String oql = "select E from JpaEntry E where "
			   + "( E.entryType = 2 or E.entryType = 3) and E.project = :project"
			   + " and exists ("
			   + "select R.source from JpaReference R where R.source = E and R.referenceType = "
			   + ReferenceTypeCode.RECLASSIFIES.code
			   + " and R.target.project <> E.project) ";

		   Query query = repmgr.getEntityManager().createQuery(oql);

		   query.setParameter("project", project);

		   List<JpaEntry> ret = query.getResultList();
		   return ret;
	   }


	   /**
	    * Find all "reclassification entries" in any Project whose
	    * reclassified target belongs to another Project.
	    */
	   @SuppressWarnings("unchecked")
	public List<JpaEntry> getCrossProjectReclassificationRecords() {

		   String oql = "select E from JpaEntry E where "
			   + "( E.entryType = 2 or E.entryType = 3)"
			   + " and exists ("
			   + "select R.source from JpaReference R where R.source = E and R.referenceType = "
			   + ReferenceTypeCode.RECLASSIFIES.code
			   + " and R.target.project <> E.project) ";

		   Query query = repmgr.getEntityManager().createQuery(oql);

		   List<JpaEntry> ret = query.getResultList();
		   return ret;
	   }


	public static String userClause(String userId) {
		return QueryStrings.getUserClause(userId);
	}

	public static String userClauseWhere(String userId) {
		return QueryStrings.getUserClauseWhere(userId);
	}

	/**
	 * This is an immutable row for an active thread: its target id, how many posts it has, and the
	 * date of its latest post.
	 */
	public static class ThreadSummary {

		public final String targetId;
		public final int postCount;
		public final Date latestPostDate;

		public ThreadSummary(String targetId, int postCount, Date latestPostDate) {
			this.targetId = targetId;
			this.postCount = postCount;
			this.latestPostDate = latestPostDate;

		}
	}

	public List<ThreadSummary> getActiveThreads(CJournalRequest jreq) {
		ActiveThreadsQueryBuilder builder = QueryBuilderFactory.getActiveThreadsQueryBuilder((JournalRequest_)jreq, repmgr);

		int minResults = jreq.getMinResults();
		Query query = builder.getQuery();

        Debug.jpa.println("ActiveThreadsQuery: ", builder.getQueryString());

		// The builder is passed along so the date range can be widened when too few threads are
		// found.
		List ret = getThreadQueryResults(query, jreq, builder, minResults);

		return ret;
	}


	/**
	 * Each row must be [target id String, count BigDecimal, latest Date] in that order. Any other
	 * column types fail with ClassCastException.
	 */
	protected List<ThreadSummary> toThreadSummaryList(List<Object[]> results) {
		List<ThreadSummary> summary = new ArrayList<ThreadSummary>();
		for (Object [] row : results) {

			String target = (String)row[0];
			BigDecimal count = (BigDecimal)row[1];
			Date latest = (Date)row[2];

			// intValue keeps only the low 32 bits, so counts beyond Integer.MAX_VALUE do not
			// survive.
			int cnt = count.intValue();
			summary.add(new ThreadSummary(target, cnt, latest));
		}
		return summary;
	}

	public List<CalendarCount>  getCalendarCounts(CJournalRequest jrequest) {
		CalendarQueryBuilder builder = QueryBuilderFactory.getCalendarQueryBuilder((JournalRequest_)jrequest, repmgr);
		Query query = builder.getQuery();
        // The calendar query runs without chunking or a minResults retry.
        List results = query.getResultList();
        return toCalendarCountsList(results);
	}

	/**
	 * Each row must be [time-frame String, count BigDecimal]. The count is kept as a long.
	 */
	private List<CalendarCount> toCalendarCountsList(List<Object[]> results){
		List<CalendarCount> summary = new ArrayList<CalendarCount>();
		for (Object [] row : results) {
			String tf = (String)row[0];
			BigDecimal count = (BigDecimal)row[1];
			summary.add(new CalendarCount(tf, count.longValue()));
		}
		return summary;
	}

	public List<Object[]> getEntriesByEmailHeader(String headerName, String headerValue){
		StringBuilder buf = new StringBuilder();
		buf.append("select base_id from tsi_email_header ");
		// The header name is matched without regard to case. The value is matched by CONTAINS,
		// whose score must be positive.
		buf.append("where upper(header_name) = upper(?1) ");
		buf.append("and CONTAINS( header_value, ?2) > 0 ");
		
		Query query = repmgr.getEntityManager().createNativeQuery(buf.toString());
		query.setParameter(1, headerName);
		// Wildcards are replaced first and the result is then wrapped, so the braces enclose the
		// already-converted term.
		query.setParameter(2, escapeChars(QueryManager.replaceWildCardsForQuery(headerValue)));
		
		List results = query.getResultList();
		
		return results;
	}
	

	private String escapeChars(String term){
		// The term is wrapped in braces, for example abc becomes {abc}, before it is passed as the
		// CONTAINS argument.
		StringBuilder buf = new StringBuilder("{").append(term).append("}");
		return buf.toString();
	}
}
