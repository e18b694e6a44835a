package core.traction.db.jpa;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A JPA Entity representing an item in an entry.
 *
 */

@Entity
@Table(name="TSI_ENTRY_ITEM")
public class JpaEntryItem implements Serializable
{
   @Id
   @Column(name="entry_item_id")
   private String entryItemId;
   
   @ManyToOne(optional=false,
              cascade={CascadeType.PERSIST,CascadeType.MERGE,CascadeType.REFRESH})
   @JoinColumn(name="entry_id", nullable=false, updatable=false)
   private JpaEntry entry;

   @Column(name="entry_proj_id")
   private String entryProjId;
   
   
   @ManyToOne(optional=false, cascade={CascadeType.PERSIST})
   @JoinColumn(name="item_id", nullable=false, updatable=false)
   private JpaItem item;

   @Column(name="ITEM_NUMBER")
   private int itemNumber;

   @Column(name="item_base_id")
   private String itemBaseId;

   @Column(name="entry_base_id")
   private String entryBaseId;
   
   
   /**
    * Construct an empty entry item relationship.
    * This exists to support JPA.
    */
   
   public JpaEntryItem()
   {
      
   }

   /**
    * Construct an entry item relationship with the given values.
    */

   public JpaEntryItem(JpaEntry entry,JpaItem item,int number)
   {
      this.entry = entry;
      this.item = item;
      this.itemNumber = number;
      // Every new relationship gets a fresh random id.
      entryItemId = UUID.randomUUID().toString();
      this.itemBaseId = item.getBase().getBaseId();
      // The entry must already have a project and a base, or this throws.
      this.entryProjId = entry.getProject().getObjectId();
      this.entryBaseId = entry.getBase().getBaseId();
   }
   
   /**
    * Return the item number.
    */

   public int getItemNumber()
   {
      return itemNumber;
   }

   /**
    * Set the item number.
    */

   public void setItemNumber(int itemNumber)
   {
      this.itemNumber = itemNumber;
   }

   /**
    * Return the item.
    */

   public JpaItem getItem()
   {
      return item;
   }

   /**
    * Return the entry.
    */

   public JpaEntry getEntry()
   {
      return entry;
   }

   /**
    * Set the associated entry.
    */

   public void setEntry(JpaEntry entry)
   {
      this.entry = entry;
      // The project and base ids are copied again so they follow the new entry; a null entry or
      // project throws.
      this.entryProjId = entry.getProject().getObjectId();
      this.entryBaseId = entry.getBase().getBaseId(); 
      
   }

   /**
    * Set the associated item.
    */

   public void setItem(JpaItem item)
   {
      this.item = item;
      // The item base id is copied again so it follows the new item.
      this.itemBaseId = item.getBase().getBaseId();
   }

   /**
    * Return the identifier of this entry item.
    */

   public String getEntryItemId()
   {
      return entryItemId;
   }

   /**
    * Set the identifier of this entry item.
    */

   public void setEntryItemId(String entryItemId)
   {
      this.entryItemId = entryItemId;
   }

   public void setEntryProjId(String id)   {
	   this.entryProjId = id;
   }
   
   public String getEntryProjId() {
		return entryProjId;
	}
}
