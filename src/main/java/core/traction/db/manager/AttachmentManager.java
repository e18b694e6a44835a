package core.traction.db.manager;

import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.util.log.Debug;

import core.traction.db.jpa.JpaAttachment;
import core.traction.db.jpa.JpaEntry;
import core.traction.journal.atom.Project_;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

/**
 * Attachment manager 
 */
public class AttachmentManager
{
   RepositoryManager repmgr;

   /**
    * Package-private: instances are created by a RepositoryManager in this package.
    */
   AttachmentManager(RepositoryManager repmgr)
   {
      this.repmgr = repmgr;
   }
   
   /**
    * Save attachment in storage and update metaData information to indicate that the attachment 
    * is available
    * 
    * @param attachment JpaAttachment 
    */
   public void saveAttachment(JpaAttachment attachment)
   {
      
   }
   
   /**
    * Create JpaAttachment using the information in project and entry
    * 
    * @param project
    * @param entryId
    * @param entryNumber
    * @param attachName
    * @return the new JpaAttachment
    */
   public JpaAttachment createAttachment(Project_ project, int entryId, int entryNumber, String attachName)
   {
      return null;
   }
   
   /**
    * return a list of JpaAttachment for the corresponding JpaEntry
    * 
    * @param entry JpaEntry
    * @return list of JpaAttachment
    */
   public List<JpaAttachment> getEntryAttachments(JpaEntry entry)
   {
      return null;
   }

   
   /**
    * Get attachment from repository manager
    * 
    * @param tid TractionId
    * @return JpaAttachment of the specified attachment
    */
   public JpaAttachment getAttachment(TractionId tid)
   {
      EntityManager em = repmgr.getEntityManager();
      EntryManager emgr = repmgr.getEntryManager();
      
      JpaEntry entry = emgr.getEntry(tid);
      // An unknown TractionId gives null rather than an exception.
      if(entry == null)
      {
         Debug.jpa.println("getAttachment: no entry found for TractionId: ",tid);
         return null;
      }
      
      // An attachment is found by its entry's base and its own id, so the same attachment id under
      // a different entry does not match.
      String oql = 
         "select A from JpaAttachment as A "
         + " where A.entry.base = :base and A.attachmentId = :attachmentid ";
      
      Query query = em.createQuery(oql);
      query.setParameter("base", entry.getBase());
      query.setParameter("attachmentid", tid.getId());
      List results = query.getResultList();
      // No match gives null; with several matches only the first is returned.
      if(results.size() == 0)
      {
         return null;
      }
      
      return (JpaAttachment)results.get(0);
   }
}
