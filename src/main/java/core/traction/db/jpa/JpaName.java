package core.traction.db.jpa;

import com.bralatix.sdk.PageNameOperation;

import core.traction.Engine;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * <p>
 * Names are the fundamental element for identifying pages, labels, and other named entities
 * within the journal.
 * </p>
 * <p>
 * The name record only contains information about the definition of the name, such as its
 * text, its ID, its project and the entries in which it was edited and first defined.
 * </p>
 */
@Entity
@Table(name="TSI_NAME")
@DiscriminatorValue("NAME")
public class JpaName extends JpaTractionObject
  implements Serializable,Comparable<JpaName> {
    @Column(name="name")
    private String                         name;
    @Column(name="name_id")
    private long                           nameId;
    /**
     * Project is required and cannot be changed after insert; persisting the name also persists a
     * new project.
     */
    @ManyToOne(cascade=CascadeType.PERSIST)
    @JoinColumn(name="PROJECT_ID", nullable=false, updatable=false)
    private JpaProject                     project;
    @OneToOne(cascade=CascadeType.PERSIST)
    @JoinColumn(name="EDIT_ENTRY_ID",nullable=true,updatable=true)
    private JpaEntry                       editEntry;
    @OneToOne(cascade=CascadeType.PERSIST)
    @JoinColumn(name="SOURCE_ENTRY_ID",nullable=true,updatable=true)
    private JpaEntry                       sourceEntry;
    /**
     * Inverse side only; setting target here does not write anything to this table.
     */
    @Deprecated
    @OneToOne(mappedBy="name")
    private JpaAssignedName                target;

    /**
     * Mapped to record_time so that the name's creation date is stored there.
     */
    @Column(name="record_time")
    @Temporal(TemporalType.TIMESTAMP)
    private Date                           ncreateDate;
    
    @Column(name="base_id")
    private String                          baseId;

    /**
     * Constructs an uninitialized named instance.
     */
    public JpaName() {
    	// The name has no base, so baseId and the create date stay null until they are set.
    	super("NAME");
    }

    
    public JpaName(JpaBase base) {
        super(base,"NAME");
        this.baseId = base.getBaseId();
        this.ncreateDate = base.getRecordTime();
    }

    
    /**
     * Constructs a blank name entry.
     * @param date the date of the name create so it can be passed to the JpaBase constructor
     * @return a blank JpaName
     */
    public final static JpaName create(Date date) {
        return new JpaName(JpaBase.newBase(date));
    }

    /**
     * Provides read-only access to the project to which the name belongs.
     * @return  The project to which the name belongs.
     */
    public JpaProject getProject() {
        return project;
    }

    /**
     * Assigns the project to which the name belongs.
     * @param project The project to which the name belongs.
     */
    public void setProject(JpaProject project) {
        this.project = project;
    }
    
    /**
     * Provides read-only access to the name of the page.
     * @return	The name of the page.
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Provides modification access to the name of the page.
     * @param name	The name of the page.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Provides read-only access to the unique ID assigned to this name.
     * @return	The unique ID for this name.
     */
    public long getNameId() {
        return nameId;
    }

    /**
     * Provides modification access to the unique ID to which this name
     * relates within the current namespace.
     * @param id	The unique ID for this name.
     */
    public void setNameId(long id) {
        this.nameId = id;
    }
    
    /**
     * Provides the entry in which this entity's name was edited.
     * @return	The entry in which this name was defined.
     */
    public JpaEntry getEditEntry() {
    	return editEntry;
    }

    /**
     * Assigns the primary entries on which this entity's name occurs.
     * @param editEntry	The entry in which this name was defined.
     */
    public void setEditEntry(JpaEntry editEntry) {
    	this.editEntry = editEntry;
    }
    
    /**
     * Provides the original source entry in which the name was first defined.
     * @return The entry in which this name was first defined.
     */
    public JpaEntry getSourceEntry() {
    	return sourceEntry;
    }

    /**
     * Assigns the primary original source entry in which the first name occurred.
     * @param sourceEntry	The entry in which the first name occurred.
     */
    public void setSourceEntry(JpaEntry sourceEntry) {
    	this.sourceEntry = sourceEntry;
    }

    /**
     * Obtains the assigned name entity, if it exists, corresponding to this name.
     * @return The assigned name that references this name.
     */
    public JpaAssignedName getTarget() {
        return target;
    }

    /**
     * Assigns the assigned name that references this name.
     * @param target The assigned name record that references this name.
     */
    public void setTarget(JpaAssignedName target) {
        this.target = target;
    }
    
    /**
     * Returns the action implied by this name.
     * @return <code>ADD</code> for an original name, <code>RENAME</code> for a later version
     *      with a non-empty name, otherwise <code>REMOVE</code>.
     */
    public PageNameOperation.PageNameAction getAction() {
        // The check on isOriginal comes first, so an original name reports ADD even when its text
        // is empty.
        if(this.isOriginal())
            return PageNameOperation.PageNameAction.ADD;
        // Only a later version with null or "" text reports REMOVE.
        if(name != null && ! name.equals(""))
            return PageNameOperation.PageNameAction.RENAME;
        return PageNameOperation.PageNameAction.REMOVE;
    }

    @Override
    public String toString() {
    	return "JpaName[" + this.name + "(" + Engine.atoms.localNameId(nameId) + ")]";
    }
    
    /**
     * Compares two names in a case-insensitive fashion, first based upon the
     * name text and second, upon the name ID.
     * @param other The other name to compare to this name.
     * @return <code>true</code> if both names compare as equal.
     */
    public boolean equals(JpaName other) {
        // An overload, not an override of Object.equals, so hash-based collections do not use it;
        // a null argument gives false, since compareTo returns -1.
        return(compareTo(other) == 0);
    }

    /**
     * Compares the name to another name using a case insensitive comparison. If
     * the names match, then the ID is used to compare the two names.
     * @param other		The other name to use as a basis for comparison.
     */
    @Override
    public int compareTo(JpaName other) {
        // A null argument orders after this name.
        if(other == null) {
            return -1;
        }
        
        if(this.name != null && other.name != null) {
            // Names that differ only in case, such as "Home" and "home", tie here and are then
            // ordered by ID.
            int  ret = String.CASE_INSENSITIVE_ORDER.compare(this.name,other.name);
            if(ret == 0) {
                // With the same text and ID, the object ID breaks the tie, so only the same record
                // compares as 0.
                ret = (this.nameId == other.nameId)
                        ? getObjectId().compareTo(other.getObjectId())
                        : (this.nameId < other.nameId)
                            ? -1
                            : +1;
            }
            
            return ret;
        } 
        
        // Null names are placed before every non-null name, and two null names are equal without
        // any ID tie-break.
        if(this.name == null && other.name == null) {
            return 0;
        } 
        
        if(this.name == null) {
            return -1;
        } 
        
        return +1;
    }
    
    /**
     * Provides read-only access to the create date of this name.
     * @return The creation date of the name.
     */
    public Date getNameCreateDate() {
        return ncreateDate;
    }

    /**
     * Provides modification access to the creation date of this name.
     * @param nameCreateDate    The creation date of the name.
     */
    public void setCreateDate(Date nameCreateDate) {
        this.ncreateDate = nameCreateDate;
    }
    
    @Override
    public void setBase(JpaBase base) {
        super.setBase(base);
        // The base ID is copied into this table's own column; base must not be null.
        this.baseId = base.getBaseId();
    }

    /**
     * Provides read-only access to the base ID of this name.
     * @return The base ID of this name.
     */
    public String getBaseId() {
        return baseId;
    }


    /**
     * Assigns the name base ID.
     * @param nameBaseId The base ID of the name.
     */
    public void setBaseId(String nameBaseId) {
        this.baseId = nameBaseId;
    }
}
