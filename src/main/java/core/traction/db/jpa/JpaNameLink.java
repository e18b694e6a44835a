package core.traction.db.jpa;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * <p>Defines a namelink entity within the traction journal. The namelink
 * records a name within a particular scope (the <code>JpaProject</code>),
 * the target name it resolves to and the entry whose edit produced it.
 * </p>
 * <p>
 * A namelink without a target name is a forward link.
 * </p>
 */
@Entity
@Table(name="TSI_NAME_LINK")
@DiscriminatorValue("NAMELINK")
public class JpaNameLink extends JpaTractionObject
  implements Serializable {
    
    @Column(name="name")
    private String                          name;
    /**
     * Normally equal to name, but setNameText can change it on its own.
     */
    @Column(name="name_text")
    private String                          nameText;
    @ManyToOne(cascade={CascadeType.PERSIST,CascadeType.MERGE,CascadeType.REFRESH})
    @JoinColumn(name="PROJECT_ID", nullable=false, updatable=false)
    private JpaProject                      project;
    /**
     * Declared as not optional, yet a null target stands for a forward link; whether null is
     * allowed depends on the schema and the provider.
     */
    @ManyToOne(optional=false,cascade={CascadeType.PERSIST,CascadeType.MERGE,CascadeType.REFRESH})
    @JoinColumn(name="name_ID",updatable=false)
    private JpaName                         targetName;
    @ManyToOne(optional=false,cascade={CascadeType.PERSIST,CascadeType.MERGE,CascadeType.REFRESH})
    @JoinColumn(name="edit_entry_ID",updatable=false)
    private JpaEntry                        editEntry;
    @Column(name="record_time")
    @Temporal(TemporalType.TIMESTAMP)
    private Date                            recordTime;
    
    @Column(name="base_id")
    private String                          baseId;
    
    /**
     * Constructs a blank d/b object.
     */
    public JpaNameLink() {
    	super("NAMELINK");
    }
    
    public JpaNameLink(JpaBase base) {
        super(base,"NAMELINK");
        
        this.baseId = base.getBaseId();
        this.recordTime = base.getRecordTime();
    }
    
    public final static JpaNameLink create(Date createDate, String name, JpaProject project) {
        // Name and project are the only fields set; the target and the edit entry are left for the
        // caller to assign.
        JpaNameLink ret = new JpaNameLink(JpaBase.newBase(createDate));
        ret.setName(name);
        ret.setProject(project);
        return ret;
    }


    @Override
    public void setBase(JpaBase base) {
        super.setBase(base);
        this.baseId = base.getBaseId();
    }

    /**
     * Provides read-only access to the project to which this namelink belongs.
     * @return The project for the namelink.
     */
    public JpaProject getProject() {
        return project;
    }

    /**
     * Assigns the project to which this namelink belongs.
     * @param project The project for the namelink.
     */
    public void setProject(JpaProject project) {
        this.project = project;
    }

    /**
     * Provides read-only access to the name defined by this namelink.
     * @return The name of the namelink.
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Assigns the name of the namelink, also using it as the name text.
     * @param name  The name defined by this namelink.
     */
    public void setName(String name) {
        this.name = name;
        // Also overwrites any separately assigned name text.
        this.nameText = name;
    }
    
    /**
     * Assigns only the name text of the namelink.
     * @param name  The name text of this namelink.
     */
    public void setNameText(String name) {
        this.nameText = name;
    }

    /**
     * Returns a boolean indication of whether (<code>true</code>) or not (<code>false</code>)
     * the namelink is a forward link, that is, one without a target name.
     * @return <code>true</code> if the link is a forward definition; otherwise, <code>false</code>.
     */
    public boolean isForwardLink() {
        return targetName == null;
    }

    /**
     * Provides read-only access to the edit entry responsible for this namelink.
     * @return The entry that was responsible for the edit.
     */
    public JpaEntry getEditEntry() {
        return editEntry;
    }

    /**
     * Assigns the edit entry responsible for this namelink, taking over its record time.
     * @param editEntry The entry that generated the edit.
     */
    public void setEditEntry(JpaEntry editEntry) {
        this.editEntry = editEntry;
        // The link takes the entry's record time, and editEntry must not be null.
        this.setRecordTime(editEntry.getRecordTime());
    }

    /**
     * Obtains the target name implied by this namelink.
     * @return The target name of this namelink, or <code>null</code> for a forward link.
     */
    public JpaName getTargetName() {
        return targetName;
    }

    /**
     * Assigns the target name for this namelink. If this is a forward definition,
     * then this parameter is <code>null</code>.
     * @param targetName The target name of this namelink.
     */
    public void setTargetName(JpaName targetName) {
        this.targetName = targetName;
    }

    /**
     * Copies the namelink into the session of the destination entity manager,
     * merging referenced entities that the manager does not yet contain.
     * @param em    The destination entity manager into which the target namelink should be copied.
     * @param orig  The object to copy.
     */
    public void copyFrom(EntityManager em,JpaNameLink orig) {
        // The name text is not copied, so it keeps whatever value this instance already held.
        this.name = orig.name;
        this.project = orig.project;
        this.targetName = orig.targetName;
        this.editEntry = orig.editEntry;
        // The record time is copied from the original, but baseId and the locally stored
        // recordTime field only change if the superclass setter does that.
        this.setRecordTime(orig.getRecordTime());

        // References from another persistence context are merged so that this link points to
        // instances managed by em; merge returns the managed copy, which replaces the reference.
        if(this.editEntry != null && ! em.contains(this.editEntry)) {
            this.editEntry = em.merge(this.editEntry);
        }
        
        if(this.project != null && ! em.contains(this.project)) {
            this.project = em.merge(this.project);
        }
        
        if(this.targetName != null && ! em.contains(this.targetName)) {
            this.targetName = em.merge(this.targetName);
        }
    }

    @Override
    public String toString() {
    	return "JpaNameLink[" + this.name + "]";
    }
}
