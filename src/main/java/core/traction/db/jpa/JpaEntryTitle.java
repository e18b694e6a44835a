package core.traction.db.jpa;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * A JPA Entity which stores a title name associated with an entry.
 *
 */

@Entity
@Table(name="ENTRY_TITLE")
public class JpaEntryTitle implements Serializable
{
   @Id
   @Column(name="title_id")
   private String titleId;
    
   
   @OneToOne(cascade=CascadeType.PERSIST)
   @JoinColumn(name="OBJECT_ID", nullable=false, updatable=false)
   private JpaEntry entry;

   @OneToOne(cascade=CascadeType.PERSIST)
   @JoinColumn(name="NAME_ID", nullable=false, updatable=false)
   private JpaName name;
   
   
   /**
    * Construct an empty title record.
    * This exists to support JPA.
    */
   
   public JpaEntryTitle()
   {
      // Even the JPA constructor draws a random id; JPA then replaces it with the stored id when
      // it loads a row.
      titleId = UUID.randomUUID().toString();
   }
   
   /**
    * Construct a title relationship with the given values.
    */
   
   public JpaEntryTitle(JpaEntry entry,JpaName name)
   {
      // Both ends are required columns that cannot change after insert, so set them before
      // persisting.
      this.entry = entry;
      this.name = name;
      // A new random id is drawn for each title record.
      titleId = UUID.randomUUID().toString();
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
   }
   
   /**
    * Return the title name.
    */
   
   public JpaName getName()
   {
      return name;
   }
   
   /**
    * Set the associated name.
    */

   public void setName(JpaName name)
   {
      this.name = name;
   }
   
   /**
    * Return the identifier of this record.
    */

   public String getTitleId()
   {
      return titleId;
   }

   /**
    * Set the identifier of this record.
    */

   public void setTitleId(String titleId)
   {
      this.titleId = titleId;
   }
}
