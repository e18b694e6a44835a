package core.traction.db.jpa;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * JPA entity used to join an entry to a particular incarnation of
 * a name link.
 */

@Entity
@Table(name="TSI_ENTRY_LINK")
public class JpaEntryLink implements Serializable
{
   private static final long serialVersionUID = 1L;

   @EmbeddedId
   private JpaEntryLinkId id;
   
   public JpaEntryLink()
   {
      // Starts with an empty id so JPA can fill in both columns.
      id = new JpaEntryLinkId();
   }

   public JpaEntryLink(JpaEntry entry,JpaNameLink nameLink)
   {
      // Links to the name link's base, not its version, so the entry follows every version of that
      // link.
      id = new JpaEntryLinkId(entry.getObjectId(),nameLink.getBase().getBaseId());
   }

   public JpaEntryLink(JpaEntry entry,JpaBase nameLinkBase)
   {
      id = new JpaEntryLinkId(entry.getObjectId(), nameLinkBase.getBaseId());
   }

   /**
    * Return the entry identifier.
    */

   public String getEntryId()
   {
      return id.getEntryId();
   }

   /**
    * Return the name link identifier.
    */

   public String getNameLinkId()
   {
      return id.getNameLinkId();
   }
}
