package core.traction.db.jpa;

import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.view.Heading;

import core.traction.db.manager.RepositoryManager;
import core.traction.db.manager.VersionManager;
import core.traction.db.sdk.DbEntry;
import core.traction.journal.content.token.Token;
import core.traction.journal.content.token.TokenList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

/**
 * Stores a single content item, or a version of an item, from the journal.
 * <p>
 * The <code>JpaItem</code> instance contains the tokenized content of a journal item
 * at a particular time stamp.
 * </p>
 */
@Entity
@Table(name="TSI_ITEM")
@DiscriminatorValue("ITEM")
public class JpaItem extends JpaTractionObject
  implements Serializable {
    
    /**
     * Ordered by item number, so the first element is the one getEntry() treats as the owning
     * entry.
     */
    @OneToMany(mappedBy="item")
    @OrderBy("itemNumber ASC")
    private List<JpaEntryItem>              entries;
    @Basic(fetch=FetchType.LAZY)
    @Lob
    @Column(name="FULL_TEXT")
    private String                          fullText;
    /**
     * Holds the token list as serialized XML; it is not lazy, so it loads with the item even
     * though the full text does not.
     */
    @Lob
    @Column(name="tokens")
    private String                          tokenString;
    @Column(name="item_id")
    private int                             itemId;
    @Column(name="record_time")
    @Temporal(TemporalType.TIMESTAMP)
    private Date                            recordTime;
    @Column(name="base_id")
    private String                          baseId;
    
    /**
     * Not persisted; it is set only when this item was made as a new version within this session,
     * and is used by getNewItem().
     */
    @Transient
    protected JpaItem                       previousVersion;
    

    /**
     * Constructs a blank journal item.
     */
    public JpaItem() {
    	// A blank item has no base, so baseId and recordTime stay null until setBase or
    	// setRecordTime is called.
    	super("ITEM");
    }
    
    private JpaItem(JpaBase base) {
        super(base,"ITEM");
        this.baseId = base.getBaseId();
        // Kept in this table's own column so that items can be queried by time without joining the
        // base.
        this.recordTime = base.getRecordTime();
    }
    
    /**
     * Provides read-only access to the content tokens of this item, as a string.
     * @return The internal token string representation of this item's content.
     */
    public String getTokenString() {
        return tokenString;
    }

    /**
     * Provides write access to the content tokens of this item, as a string.
     * @param tokenString The internal token string representation of this item's content.
     */
    public void setTokenString(String tokenString) {
        this.tokenString = tokenString;
    }

    /**
     * Assigns the array list of tokens to the content of this string as a String representation.
     * @param tokens A list of tokens that represent the content tokens of this item. 
     */
    public void setContentTokens(ArrayList<Token> tokens) {
        // Tokens are saved through the shared serializer on JpaEntry; getContentTokensList() reads
        // them back with the same serializer.
        setTokenString(JpaEntry.xml.save(new TokenList(tokens)));
    }
    
    /**
     * Returns the list of tokens parsed from the token string.
     * @return The list of tokens contained within this item, or an empty list if there are none.
     */
    private List<? extends Token> getContentTokensList() {
        if(tokenString == null)
            return Collections.emptyList();
        
        // The token list is parsed again on every call, so repeated iteration costs one XML load
        // each time.
        TokenList tokenList = JpaEntry.xml.load(tokenString);
        // A string that loads to null is treated the same as no tokens, giving an empty list.
        if(tokenList == null)
            return Collections.emptyList();
        
        return tokenList.getTokens();
    }
    
    /**
     * Provides access to the tokens contained within this journal item.
     * @return An iterator over the items in the token list.
     */
    public Iterator<? extends Token> getContentTokens() {
        return getContentTokensList().iterator();
    }
    
    /**
     * Copies the content tokens from an existing item into the content tokens of this item.
     * @param fromItem The item whose token string is to be copied into this item.
     */
    public void copyContentTokens(JpaItem fromItem) {
        // Copies only the serialized tokens; the item ID, full text and entries are left as they
        // are.
        this.tokenString = fromItem.tokenString;
    }
    
    /**
     * Provides access to the entries that reference this item
     * @return The list of entries that reference this item.
     */
    public List<JpaEntryItem> getEntries() {
        return entries;
    }

    /**
     * Obtains the primary entry that is the reference entry for this item.
     * @return The owning entry for this item, or <code>null</code> if there is none.
     */
    public JpaEntry getEntry() {
        // Empty or unset entries give null rather than an exception.
        return entries != null && entries.size() > 0
          ? entries.get(0).getEntry()
          : null;
    }
    
    /**
     * Assigns the list of entries that reference this item.
     * @param entries The list of entries that reference this journal item.
     */
    public void setEntries(List<JpaEntryItem> entries) {
        this.entries = entries;
    }
    
    /**
     * Creates an item for the entry; a negative item ID yields an original item,
     * otherwise a new version of the entry's previous item with that ID.
     */
    public static JpaItem newItem(JpaEntry entry,int itemId,RepositoryManager rm) {
        JpaItem ret;
        // Any negative ID means an original item, and the item ID is then left at its default of
        // 0.
        if(itemId < 0) {
            ret = createOriginalVersionItem();
        } else {
            ret = createNewVersionOfItem(entry,itemId,rm);
        }
        
        // The item takes the entry's record time, overriding the time of the newly created base.
        ret.setRecordTime(entry.getRecordTime());
        return ret;
    }

    private final static JpaItem createOriginalVersionItem() {
        return new JpaItem(JpaBase.newBase());
    }
    
    private final static JpaItem createNewVersionOfItem(JpaEntry entry,int itemId,RepositoryManager rm) {
        JpaItem previousVersion = getPreviousItemVersion(entry,itemId);
        
        JpaItem ret;
        // If the entry has no previous version, or that version has no item with this ID, a fresh
        // original item is made that still gets the requested ID.
        if(previousVersion == null) {
            ret = createOriginalVersionItem();
        } else {
            ret = VersionManager.newVersion(previousVersion,JpaItem.class,rm.getEntityManager());
            // Remembered so that getNewItem() can fall back to the previous version when the
            // content is unchanged.
            ret.previousVersion = previousVersion;
        }
        
        ret.setItemId(itemId);
        return ret;
    }
    
    private final static JpaItem getPreviousItemVersion(JpaEntry entry,int itemId) {
        if(entry.getPreviousVersion() == null)
            return null;
        
        return entry.getPreviousVersion().getItemById(itemId,false);
    }
    
    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    /**
     * Returns the previous version when it has the same content, otherwise this item.
     */
    protected JpaItem getNewItem() {
        // Lets callers reuse an unchanged previous version instead of storing a duplicate item.
        return previousVersion != null && this.isSameAs(previousVersion)
                ? previousVersion
                : this;
    }
    
    public boolean isSameAs(JpaItem other) {
        // Both token strings are compared; two null token strings count as the same content.
        return(other != null)
                && this.itemId == other.itemId
                && Objects.equals(this.tokenString, other.tokenString);
    }

    public String getFullText() {
        return fullText;
    }

    public void setFullText(String fullText) {
        this.fullText = fullText;
    }

    public String getBaseId() {
        return baseId;
    }
 
    @Override
    public void setBase(JpaBase base) {
        super.setBase(base);
        // The base ID is copied into this table's own column; base must not be null.
        this.baseId = base.getBaseId();
    }

    public void setBaseId(String itemBaseId) {
        this.baseId = itemBaseId;
    }

    @Override
    public Date getRecordTime() {
        return recordTime;
    }

    @Override
    public void setRecordTime(Date recordTime) {
        super.setRecordTime(recordTime);
        // Both the inherited record time and this table's column are set so the two always agree.
        this.recordTime = recordTime;
    }
    
    @Override
    public String toString() {
        JpaEntry e = getEntry();
        StringBuilder sb = new StringBuilder();
        
        if(e == null)
            sb.append('?');
        else
            sb.append(e.getTractionId().toTractionId().toString());
        
        // The output looks like "<traction id>.0<item id> [<object id>]", with '?' in place of a
        // missing entry or a negative item ID.
        sb.append(".0");
        if(itemId < 0)
            sb.append('?');
        else
            sb.append(itemId);
        
        sb.append(" [");
        sb.append(this.getObjectId());
        sb.append(']');
        
        return sb.toString();
        
    }

	public Heading getHeading(DbEntry entry, int minimumLevel, int maximumLevel) {
		throw new NotQuiteImplementedException();
	}
}
