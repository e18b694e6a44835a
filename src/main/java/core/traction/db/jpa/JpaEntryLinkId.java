package core.traction.db.jpa;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Embedded identifier of a {@link JpaEntryLink}, made of the entry
 * identifier and the name link identifier.
 */

@Embeddable
public class JpaEntryLinkId implements Serializable
{
   @Column(name="entry_id")
   private String entryId;

   @Column(name="link_id")
   private String nameLinkId;

   public JpaEntryLinkId()
   {
   }

   /**
    * The entry id and name link id together form the key of the link row.
    */
   public JpaEntryLinkId(String entryId,String nameLinkId)
   {
      this.entryId = entryId;
      this.nameLinkId = nameLinkId;
   }

   /**
    * Return the entry identifier.
    */

   public String getEntryId()
   {
      return entryId;
   }

   /**
    * Set the entry identifier.
    * The caller must update the JPA entity if a change is made.
    *
    * @see JpaEntryLink
    */

   public void setEntryId(String entryId)
   {
      // The key changes only in memory until the owning entity is saved again.
      this.entryId = entryId;
   }

   /**
    * Return the name link identifier.
    */

   public String getNameLinkId()
   {
      return nameLinkId;
   }

   /**
    * Set the name link identifier.
    * The caller must update the JPA entity if a change is made.
    *
    * @see JpaEntryLink
    */

   public void setNameLinkId(String nameLinkId)
   {
      // The same applies to the name link part of the key.
      this.nameLinkId = nameLinkId;
   }

   @Override
   public boolean equals(Object other)
   {
      if (this == other)
      {
         return true;
      }
      if (!(other instanceof JpaEntryLinkId))
      {
         return false;
      }
      JpaEntryLinkId that = (JpaEntryLinkId)other;
      return Objects.equals(entryId,that.entryId) && Objects.equals(nameLinkId,that.nameLinkId);
   }

   @Override
   public int hashCode()
   {
      return Objects.hash(entryId,nameLinkId);
   }
}
