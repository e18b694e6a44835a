/*
 * Queries and creates reference records that link entries, using a JPA EntityManager obtained from
 * the RepositoryManager. The repository must be set, through the constructor or the setter, before
 * any other method runs. Lookups use JPQL on JpaReference by object id or base, or native SQL
 * whose ids are then loaded one by one with find. Name-link lookups join entries to current name
 * links and collapse the matches to their originals through the VersionManager. Comment visibility
 * is checked with native SQL built by QueryStrings from the user's comment reference types.
 */
package core.traction.db.manager;

import com.bralatix.sdk.PageName;
import com.bralatix.sdk.ReferenceTypeCode;
import com.bralatix.sdk.TractionId;

import core.traction.db.jpa.JpaEntry;
import core.traction.db.jpa.JpaName;
import core.traction.db.jpa.JpaNameLink;
import core.traction.db.jpa.JpaReference;
import core.traction.db.jpa.JpaTractionId;
import core.traction.journal.atom.User_;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.Query;

import tsi.sdk.JournalRequest_;

public class ReferenceManager
{
  /**
   * Stays null after the no-argument constructor, so every query method dereferences it and throws
   * NullPointerException until it is set.
   */
  private RepositoryManager repmgr;

  public ReferenceManager()
  {
  }
  
  public ReferenceManager(RepositoryManager repmgr)
  {
    this.repmgr = repmgr;
  }

  public RepositoryManager getRepositoryManager()
  {
    return repmgr;
  }
  
  public void setRepositoryManager(RepositoryManager repmgr)
  {
    this.repmgr = repmgr;
  }
  
  /**
   * The TractionId is mapped to a single version's object id, and references are matched where
   * that id is either the source or the target.
   */
  public List<JpaReference> getReferencesForEntry(TractionId id)
  {
    String objectId = repmgr.getIdManager().getObjectId(id);
    String oql = "select j from JpaReference j where j.target.objectId = :target or j.source.objectId = :source";
    EntityManager em = repmgr.getEntityManager();
    Query query = em.createQuery(oql);
    query.setParameter("target", objectId);
    query.setParameter("source", objectId);
    List<JpaReference> fromReferences = query.getResultList();
    return fromReferences;
   }
  
  public List<JpaReference> getReferencesFromEntry(JpaEntry entry)
  {
    return getReferencesFromEntry(entry.getObjectId());
  }
  
  public List<JpaReference> getReferencesFromEntry(JpaTractionId id)
  {
    return getReferencesFromEntry(id.getObjectId());
  }
  
  /**
   * Matches on the exact version's object id, so references from other versions of the same base
   * are not returned.
   */
  private List<JpaReference> getReferencesFromEntry(String objectId)
  {
    String oql = "select j from JpaReference j where j.source.objectId = :source ";
    EntityManager em = repmgr.getEntityManager();
    Query query = em.createQuery(oql);
    query.setParameter("source", objectId);
    List<JpaReference> fromReferences = query.getResultList();
    return fromReferences;
  }
  /**
   * Internal means the source and the target share a base, for example links between versions of
   * the same page.
   */
  public List<JpaReference> getInternalReferencesToEntry(JpaEntry entry)
  {
    String oql = "Select J from JpaReference J where J.target.base = :base and J.source.base = J.target.base ";
    Query query = repmgr.getEntityManager().createQuery(oql);
    query.setParameter("base",entry.getBase());
    return query.getResultList();
  }
  
  /**
   * A source counts only if it is the latest published version of its base, or the latest
   * unpublished version with no newer published one, and it is not rejected. Example: published v1
   * at time 10 and draft v2 at time 20 both qualify. If published v3 at 30 follows, v2 drops out
   * because a newer published version exists.
   */
  public List<JpaReference> getExternalReferencesToEntry(JpaEntry entry)
  {
    String oql = "Select J from JpaReference J where " +
    		"J.target.base = :base and J.target.base <> J.source.base and ((" +
     " J.source.published = 1 and J.source.displayTime =       (select max(X.displayTime) from JpaEntry X where X.published = 1 and X.base = J.source.base)" +
    		") or (J.source.published = 0 and J.source.displayTime =       (select max(Y.displayTime) from JpaEntry Y where Y.published = 0 and Y.base = J.source.base " +
    		"       and not exists (select Z from JpaEntry Z where Z.published = 1 and Z.base = Y.base " +
    		"                          and Z.displayTime > Y.displayTime)" +
    		"        )" +
    		"  ) ) " + 
    		" and J.source.rejected = 0 ";
    Query query = repmgr.getEntityManager().createQuery(oql);
    query.setParameter("base",entry.getBase());
    return query.getResultList();
  }
  
  /**
   * The native query returns only reference ids, and toJpaReferences then loads each id as an
   * entity.
   */
  public List<JpaReference> getReferencesToEntryNative(JpaEntry entry)
  {
    String sql = "select object_id from tsi_reference where target_base_id = ?1 ";
    Query query = repmgr.getEntityManager().createNativeQuery(sql);
    query.setParameter(1, entry.getBase().getBaseId());
    List<String> refIds = query.getResultList();
    return toJpaReferences(refIds);
  }
  
  /**
   * An empty input returns the shared immutable empty list. Otherwise there is one find per id,
   * and find returns null for an id it cannot load.
   */
  private List<JpaReference> toJpaReferences(List<String> ids)
  {
    if (ids.size() == 0)
      return Collections.emptyList();
    
    ArrayList<JpaReference> jpas = new ArrayList<JpaReference>();
    for (String id : ids) {
      JpaReference ref = repmgr.getEntityManager().find(JpaReference.class, id);
      jpas.add(ref);
    }
    
    return jpas;
  }
  
  /**
   * JPQL form of the native base-id lookup, matching every version of the target's base.
   */
  public List<JpaReference> getReferencesToEntry(JpaEntry entry)
  {
    String oql = "select j from JpaReference j where j.target.base.baseId = " +
            ":target ";
    EntityManager em = repmgr.getEntityManager();
    Query query = em.createQuery(oql);
    query.setParameter("target", entry.getBase().getBaseId());
    List<JpaReference> fromReferences = query.getResultList();
    return fromReferences;
   }
  
  public List<JpaReference> getReferencesToName(PageName pagename)
  {
    return null;
  }
  
  /**
   * PAGENAME_REFERENCES references carry a via_name_id property, and it is matched against the
   * name's base id. The type code is concatenated into the query text.
   */
  public List<JpaReference> getReferencesByName(JpaName name)
  {
    String oql = 
        "select R from JpaReference R, JpaObjectProperty P, JpaPropertyValue V where " +
        "R.referenceType = " + ReferenceTypeCode.PAGENAME_REFERENCES.code +
        " and P.obj = R and P.propertyName = 'via_name_id' and V.prop = P and V.propValue = :nameid";
    Query query = repmgr.getEntityManager().createQuery(oql);
    query.setParameter("nameid", name.getBase().getBaseId());
    return query.getResultList();
  }

  /**
   * Identifies all entries that contain links targeting this name. An entry
   * qualifies if its base's latest draft id or latest published id is its
   * entry id. Only current name links are queried, and the distinct original
   * versions of the matching entries are returned.
   */
  public List<JpaEntry> getNameReferencesTo(JpaName name) 
  {
    String oql = 
        "select E from JpaEntry E, JpaEntryLink EL, JpaNameLink NL where " + 
            "E.objectId = EL.id.entryId and NL.base.baseId = EL.id.nameLinkId and " +
            "NL.objectId = NL.base.latestId and NL.targetName = :name and " + 
        "(E.base.latestDraftId = E.objectId or E.base.latestPubId = E.objectId)";
    Query query = repmgr.getEntityManager().createQuery(oql);
    query.setParameter("name", name);
    List<JpaEntry> results = query.getResultList();
    VersionManager vm = repmgr.getVersionManager();
    ArrayList<JpaEntry> ret = new ArrayList<JpaEntry>();
    // contains relies on equals with a linear scan, so duplicates are removed while the order of
    // first appearance is kept.
    for (JpaEntry result : results) {
      JpaEntry original = vm.getOriginal(result, JpaEntry.class);
      if (!ret.contains(original))
        ret.add(original);
    }
    return ret;
   
  }

  /**
   * Returns the edit entry for the name referenced by the given name link, or
   * null if the target name is null.
   */
  public JpaEntry getNameReferenceFrom(JpaNameLink link) 
  {
    JpaEntry ret = null;
    JpaName name = link.getTargetName();
    if (name != null) {
      ret = name.getEditEntry();
    }
    return ret;
  }
  
  /**
   * The new reference is stored, and the merged copy that updateObject returns replaces the local
   * target. Both entries are then registered with refreshObjectOnCommit.
   */
  public JpaReference createReference(JpaEntry source, ReferenceTypeCode type, JpaEntry target, int targetId)
  {
    JpaReference ref = JpaReference.create(source, type, target, targetId);
    repmgr.storeObject(ref);
    target = repmgr.updateObject(target);
    repmgr.refreshObjectOnCommit(target);
    repmgr.refreshObjectOnCommit(source);
    return ref;
  }
  
  /**
   * The native query is built from all of the user's comment reference types and the user's uuid.
   * One row gives true, no row gives false, and several rows also give true because any match
   * suffices. An exception from getEntry propagates before true is returned.
   */
  public boolean hasVisibleCommentTarget(JournalRequest_ jreq, String sourceEntryId)
  {
    JpaEntry entry = null;
    List<String> commentTypes = jreq.ctx.user().getUserDataInterpreter().getAllCommentReferenceTypes();
    String commentTypesString = getCommentRefTypesString(commentTypes);
    User_ user = (User_)jreq.getUser();
    String sql = QueryStrings.visibleCommentTarget(commentTypesString, sourceEntryId, user.getUuid().toString());
    Query query = repmgr.getEntityManager().createNativeQuery(sql);
    String id = null;
    
    try {
      id = (String)query.getSingleResult();
      entry = repmgr.getEntryManager().getEntry(id);
      return true;
    } catch (NoResultException ex) {
      return false;
    } catch (NonUniqueResultException ex) {
      // not unique but result was found
      return true;
    }
   
  }
  
  /**
   * Quotes each name and joins them with commas, so ["a","b"] gives "'a','b'" and an empty list
   * gives an empty string.
   */
  private String getCommentRefTypesString(List<String> commentTypes) 
  {
    StringBuffer buf = new StringBuffer();
    int idx = 1;
    for (String name : commentTypes) {
      buf.append("'").append(name).append("'");
      if (idx != commentTypes.size())
        buf.append(",");
      idx++;
    }
    
    return buf.toString();
  }
}
