package core.traction.db.jpa;

import com.bralatix.sdk.util.JAXBCodec;

import core.traction.journal.atom.PreviewInfo;
import core.traction.journal.content.token.Token;
import core.traction.journal.content.token.TokenList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

/**
 * A JPA Entity representing a Traction entry.
 *
 */

@Entity
@Table(name="TSI_ENTRY")
@DiscriminatorValue("ENTRY")
public class JpaEntry extends JpaTractionObject
                      implements Serializable
{
   private static final long serialVersionUID = -6508923604590934258L;
   public static final JAXBCodec<TokenList> xml = JAXBCodec.forPackagesAndSchema("core.traction.journal.content.token",null);
   
   @Column(name="ENTRY_TYPE")
   private int entryType;

   @Column(name="published")
   private boolean published;

   @Column(name="hidden")
   private boolean hidden;
   
   @Column(name="erased")
   private boolean erased;
   
   @Column(name="record_time")
   @Temporal(TemporalType.TIMESTAMP)
   private Date entryTime;

   @Column(name="display_time")
   @Temporal(TemporalType.TIMESTAMP)
   private Date displayTime;
   
   @Column(name="base_id")
   private String entryBaseId;
   
   @JoinColumn(name="PROJECT_ID", nullable=false, updatable=false)
   @ManyToOne
   private JpaProject project;
   
   @JoinColumn(name="AUTHOR_ID", nullable=false, updatable=false)
   @ManyToOne
   private JpaUser author;
   
   @OneToMany(mappedBy="entry",
              fetch=FetchType.EAGER,
              cascade={CascadeType.PERSIST,CascadeType.MERGE,CascadeType.REFRESH})
   @OrderBy("itemNumber ASC")
   private List<JpaEntryItem> items;
   
   @OneToMany(mappedBy="target",
              cascade={CascadeType.PERSIST,CascadeType.MERGE,CascadeType.REFRESH})
   private List<JpaAssignedName> names;
   
   @OneToMany(mappedBy="entry",
              cascade={CascadeType.PERSIST})
   @OrderBy("attachmentId ASC")
   private List<JpaAttachment> attachments;
   
   @OneToOne(optional=false,
             cascade={CascadeType.PERSIST,CascadeType.MERGE,CascadeType.REFRESH})
   @JoinColumn(name="OBJECT_ID", nullable=false, updatable=false)
   private JpaTractionId tractionId;
   
   @OneToMany(mappedBy="source")
   private List<JpaReference> referencesFrom;
   
   @OneToMany(mappedBy="target")
   private List<JpaReference> referencesTo;
   
   @Transient
   private JpaEntry previousVersion;
   
   @Transient
   private ArrayList<Token> operationTokens;
   
   @Column(name="operations")
   private String operations;
   
   @Transient
   private PreviewInfo preview;
   
   /**
    * Create a new JpaEntry object.
    */
   public JpaEntry()
   {
      super("ENTRY");
   }
   
   /**
    * Create a new JpaEntry object with the given base and preview info.
    */

   public JpaEntry(JpaBase base,PreviewInfo preview)   {
      super(base,"ENTRY");
      // The base records this new version as its latest, so the object id must already be assigned
      // by the super constructor.
      base.setLatestId(getObjectId());
      this.entryBaseId = base.getBaseId();
      // Copies the record time the super constructor set, keeping the record_time column in step
      // with it.
      this.entryTime = getRecordTime();
      this.preview = preview;
   }

   public void setPreviousVersion(JpaEntry previousVersion) {
	   this.previousVersion = previousVersion;
   }
   
   /**
    * Return the list of items for this entry.
    */

   public List<JpaEntryItem> getEntryItems()
   {
      return items;
   }

   /**
    * Return the item with the given order relationship if one exists.
    */
   
   public JpaEntryItem getEntryItemByNumber(int itemNumber)
   {
      // A negative number is treated as item 0.
      if (itemNumber < 0)
         itemNumber = 0;
      // Walks the items in itemNumber order; returns null when none matches or throws if the item
      // list was never set.
      for (JpaEntryItem eitem:items)
      {
         if (eitem.getItemNumber() == itemNumber)
         {
            return eitem;
         }
      }
      return null;
   }

   /**
    * Return the item with the given identifier if one exists.
    * 
    * @param defaultToTitleItem set this flag to select title item in 
    *    the case that the item with the given id is not found
  
    */

   public JpaItem getItemById(int itemId, boolean defaultToTitleItem)
   {
      JpaEntryItem jpaEntryItem = getEntryItemById(itemId, defaultToTitleItem);
      return jpaEntryItem != null ? 
            jpaEntryItem. getItem() : null;
   }

   /**
    * Return the entry item with the item identifier if one exists.
    * 
    * @param defaultToTitleItem set this flag to select title item in 
    *    the case that the item with the given id is not found
    * 
    */

   public JpaEntryItem getEntryItemById(int itemId, boolean defaultToTitleItem)
   {
      if (itemId < 0)
         itemId = 0;
      JpaEntryItem titleEntryItem = null;
      // Items come in itemNumber order, so the first one seen becomes the title fallback.
      for (JpaEntryItem eitem:items)
      {
         JpaItem item = eitem.getItem();
         if (item.getItemId() == itemId)
         {
            return eitem;
         }
         if (titleEntryItem == null)
            titleEntryItem = eitem;
      }
      // With an empty item list this is null even when the fallback is asked for.
      return defaultToTitleItem ? titleEntryItem : null;
   }

   /**
    * Set the list of items for this entry.
    */

   public void setEntryItems(List<JpaEntryItem> items)
   {
      this.items = items;
   }

   /**
    * Add the given item as the next item.
    * Ensure that it is persistent using the given entity manager.
    */

   public void addItem(JpaItem item, int order, EntityManager em)
   {
      if (items == null)
         items = new ArrayList<JpaEntryItem>();
      // The entry holds the item's new version, merged into the context if it is not already
      // managed, and not the item passed in.
      JpaItem newItem = item.getNewItem();
      if (!em.contains(newItem))
         newItem = em.merge(newItem);
      // The order value is stored as given, so callers keep item numbers unique.
      items.add(new JpaEntryItem(this,newItem,order));
   }

   /**
    * Return the list of items for this entry.
    * This is a convenience method that returns the underlying items
    * without the JpaEntryItem wrappers.
    */

   public List<JpaItem> getItems()
   {
      List<JpaItem> retitems = new ArrayList<JpaItem>();
      for (JpaEntryItem eitem:items)
      {
         retitems.add(eitem.getItem());
      }
      return retitems;
   }

   /**
    * Return the plain text of the title item.
    */
   
   public String getTitleText()
   {
      // Item id 0 with fallback picks item 0 or else the first item by number.
      JpaEntryItem item = getEntryItemById(0, true);
      return item != null ? item.getItem().getFullText() : null;
   }
   
   /**
    * Return the names assigned to this entry.
    */

   public List<JpaAssignedName> getNames()
   {
      return names;
   }

   /**
    * Return a copy of the assigned names list.
    */

   public List<JpaAssignedName> getNamesCopy()
   {
      // Copies only the list, not the names in it; throws if names was never set.
      return new ArrayList<JpaAssignedName>(names);
   }

   /**
    * Set the names of this entry.
    */

   public void setNames(List<JpaAssignedName> names)
   {
      this.names = names;
   }

   /**
    * Add a new name among those referenced by this entry.
    * The caller must merge the modified entry to persistence.
    */

   public void addName(JpaName name)
   {
      if (names == null)
         names = new ArrayList<JpaAssignedName>();
      names.add(new JpaAssignedName(this,name));
   }

   /**
    * Add a new name among those referenced by this entry.
    * The caller must merge the modified entry to persistence.
    */

   public void addName(JpaAssignedName name)
   {
      if (names == null)
         names = new ArrayList<JpaAssignedName>();
      names.add(name);
   }

   /**
    * Add a new attachment to the entry.
    * The caller must merge it to persistence with the entry.
    */

   public void addAttachment(JpaAttachment attachment)
   {
      if (attachments == null)
         attachments = new ArrayList<JpaAttachment>();
      // Attachments take this entry's record time, so set the entry's time before adding them.
      attachment.setRecordTime(getRecordTime());
      attachments.add(attachment);
   }
   
   /**
    * Return the attachments for this entry.
    */

   public List<JpaAttachment> getAttachments()
   {
      return attachments;
   }

   /**
    * Return the Traction identifier for this entity.
    */

   public JpaTractionId getTractionId()
   {
      return tractionId;
   }

   /**
    * Set the Traction identifier for ths entity.
    */

   public void setTractionId(JpaTractionId tractionId)
   {
      this.tractionId = tractionId;
   }

   public int getEntryType()
   {
      int i;
      // Types 6, 7 and 160 are read as 0; the stored column keeps its value until setEntryType
      // writes again.
      switch (this.entryType)
      {
         case 6: // Don't propagate outdated entry types. 
         case 7: 
         case 160: 
            i = 0;
            break;
         default:
            i = this.entryType;
      }
      return i;
   }
   
   /**
    * Set the entry type
    */

   public void setEntryType(int entryType)
   {
      this.entryType = entryType;
   }

   /**
    * Return the project to which this entry belongs.
    */

   public JpaProject getProject()
   {
      return project;
   }

   /**
    * Set the project.
    * The caller must merge both of the objects to the persistence context.
    */

   public void setProject(JpaProject project)
   {
      this.project = project;
   }

   /**
    * Create a new entry.
    */

   public static JpaEntry newEntry()
   {
      return new JpaEntry(JpaBase.newBase(), null);
   }

   /**
    * Create a new preview entry with the given preview info.
    */

   public static JpaEntry newPreviewEntry(PreviewInfo preview)
   {
      return new JpaEntry(JpaBase.newBase(), preview);
   }

   /**
    * Return the author.
    */

   public JpaUser getAuthor()
   {
      return author;
   }

   /**
    * Set the author.
    * The caller must merge both of the objects to the persistence context.
    */

   public void setAuthor(JpaUser author)
   {
      this.author = author;
   }

   /**
    * Return the published flag.
    */

   public boolean getPublished()
   {
      return published;
   }

    public boolean isPublished()
   {
      return published;
   }

    public boolean isDraft()
   {
      return !published;
   }

   /**
    * Set the published flag.
    */

   public void setPublished(boolean published)
   {
      this.published = published;
   }

   /**
    * Return the locked flag.
    */

   public boolean isLocked()
   {
      return getBase().isLocked();
   }
  
   /**
    * Return the hidden flag.
    */

   public boolean getHidden()
   {
      return hidden;
   }

   public boolean isHidden()
   {
      return hidden;
   }

   /**
    * Set the hidden flag.
    */

   public void setHidden(boolean hidden)
   {
      this.hidden = hidden;
      // Clearing the flag also clears it on the base, but setting it leaves the base as it was.
      if (!hidden)
      {
         getBase().setHidden(false);
      }
   }

   /**
    * Return the erased flag.
    */

   public boolean getErased()
   {
      return erased;
   }
   
   public boolean isErased()
   {
      return erased;
   }
   
   /**
    * Set the erased flag.
    */

   public void setErased(boolean erased)
   {
      this.erased = erased;
      // As with hidden, only clearing the flag reaches the base.
      if (!erased)
      {
         getBase().setErased(false);
      }
   }

   public String getIdString()
   {
      // Project name followed by the entry id with no separator; both project and tractionId must
      // be set.
      return project.getName()+tractionId.getEntryId();
   }
   
   
   @Override
   public String toString()
   {
      return "JpaEntry["+getTractionId()+"]";
   }

   /**
    * Returns {@code true} if the base of this entry has email headers.
    */

   public boolean hasEmailHeaders()
   {
      boolean hasEmailHeaders = !getBase().getEmailHeaders()
            .isEmpty();
      return hasEmailHeaders;
   }

   public List<JpaEmailHeader> getEmailHeaders()
   {
      return getBase().getEmailHeaders();
   }

   @Override
   public boolean equals(Object other)
   {
      if (other instanceof JpaEntry) {
         JpaEntry e = (JpaEntry)other;
         
         // Identity rests only on the object id, so two versions of one base are different
         // entries.
         if (Objects.equals(getObjectId(), e.getObjectId()))
            return true;
         
         return false;
      }

      return false;
   }
    
   @Override
   public int hashCode()
   {
      // Throws if the object id has not been assigned yet.
      return getObjectId().hashCode();
   }

    public List<JpaReference> getReferencesFrom() {
        return referencesFrom;
    }

    public void setReferencesFrom(List<JpaReference> referencesFrom) {
        this.referencesFrom = referencesFrom;
    }

    public List<JpaReference> getReferencesTo() {
        return referencesTo;
    }

    public void setReferencesTo(List<JpaReference> referencesTo) {
        this.referencesTo = referencesTo;
    }

	public void setNextItemId(int nextItemId) {
		getBase().setNextItemId(nextItemId);
	}

	public int getNextItemId() {
		return getBase().getNextItemId();
	}

	public void setNextAttachmentId(int nextAttachmentId) {
		getBase().setNextAttachmentId(nextAttachmentId);
	}

	public int getNextAttachmentId() {
		return getBase().getNextAttachmentId();
	}

    public String getEntryBaseId() {
        return entryBaseId;
    }

    public void setEntryBaseId(String entryBaseId) {
        this.entryBaseId = entryBaseId;
    }
    
    @Override
    public void setBase(JpaBase base) {
    	// Keeps the base_id column in step with the base whenever the base is replaced.
    	super.setBase(base);
        this.entryBaseId = base.getBaseId();
    }
    
    public String getOperations() {
        return operations;
    }

    public void setOperations(String operations) {
        this.operations = operations;
    }
    
    public void copyOperationTokens(JpaEntry fromEntry) {
        // Copies only the stored XML; the unstored token list is left unchanged.
        this.operations = fromEntry.operations;
    }
    
    public void addOperationToken(Token token) {
        if(operationTokens == null) {
        	operationTokens = new ArrayList<Token>();
        }
        operationTokens.add(token);
    }
    
    public void storeOperationTokens() {
        // Serialises the pending tokens into the operations column; with no tokens added it stores
        // null.
        setOperationTokens(operationTokens);
    }
    
    public List<Token> getUnstoredOperationTokens() {
        // A copy, so callers cannot change the pending list.
        return operationTokens == null ? new ArrayList<Token>(0) : new ArrayList<Token>(operationTokens);
    }
    
    private List< ? extends Token> getOperationTokensList() {
        if(operations == null) {
            return Collections.emptyList();
        }
        // Each call parses the XML again, so the tokens returned are not cached.
        TokenList tokenList = xml.load(operations);
        if(tokenList == null){
            return Collections.emptyList();
        } 
        return tokenList.getTokens();
    }
    
    public Iterator< ? extends Token> getOperationTokens() {
        return getOperationTokensList().iterator();
    }
    
    // Returns null if no operations exist (getOperationTokens returns an empty iterator instead)
    public List< ? extends Token> getOperationTokensAsList() {
        if(operations == null) {
            return null;
        }
        TokenList tokenList = xml.load(operations);
        if(tokenList == null){
            return null;
        } 
        return tokenList.getTokens();
    }
    
    public void setOperationTokens(ArrayList<Token> tokens) {
        if(tokens != null) {
            this.operations  = xml.save(new TokenList(tokens));
        }
        else  {
        	this.operations  = null;
        }       
    }
    
    public boolean hasLatestPublished() {
        return(getBase().getLatestPubId() != null);
    }
    
    public boolean hasLatestDraft() {
        return(getBase().getLatestDraftId() != null);
    }

    public boolean isLatestPublished() {
        String latestId = getBase().getLatestPubId();
        return latestId != null && latestId.equals(getObjectId());
    }
    
    public boolean isLatestDraft() {
        String latestId = getBase().getLatestDraftId();
        return latestId != null && latestId.equals(getObjectId());
    }

    /**
     * Whether this is the visible version depends on a draft existing: with a draft the draft
     * wins, otherwise the published version.
     */
    public boolean isLatestVisible() {
        return hasLatestDraft() ?
                isLatestDraft() :
                isLatestPublished();
    }

    public Date getDisplayTime() {
        return displayTime;
    }
    
    public void setDisplayTime(Date displayTime) {
        this.displayTime = displayTime;
    }
    
    @Override
    public void setRecordTime(Date entryTime) {
    	// Sets both this column and the inherited record time so they never differ.
    	this.entryTime = entryTime;
    	super.setRecordTime(entryTime);
    }

	public JpaEntry getPreviousVersion() {
		return previousVersion;
	}

	public PreviewInfo getPreviewInfo() {
		return preview;
	}

	public boolean hasItemId(int itemId) {
		// Item 0 counts as present even with no items.
		if(itemId==0) {
			return true;
		}
		return items.stream().map(JpaEntryItem::getItem).anyMatch(jpaItem -> jpaItem.getItemId() == itemId);
	}
}
