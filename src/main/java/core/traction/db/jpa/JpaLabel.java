package core.traction.db.jpa;

import com.bralatix.sdk.LabelType;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * <p>Stores label content placed on journal entries and other elements
 * within the journal itself. Labels are used to classify the content
 * and to tie together rapid selectors that are used to collate related
 * content within the journal.
 * </p>
 * <p>Labels have the following major persistent elements:
 * <ul>
 * <li><code>String name</code>:     identifies the name of the label.</li>
 * <li><code>JpaProject project</code>: identifies the project to which
 *      the label belongs.</li>
 * </ul>
 * </p>
 */
@Entity
@Table(name="TSI_LABEL")
@DiscriminatorValue("LABEL")
public class JpaLabel extends JpaTractionObject implements Serializable {
    public static final String DESCRIPTION = "description";
    public static final String ICON_FILE   = "icon_file";
    
    /**
     * A statically defined case-insensitive comparator for ordering names by case insensitive alphabetical order.
     */
    public static final Comparator<JpaLabel> CASE_INSENSITIVE_NAME_ORDER = Comparator.comparing(JpaLabel::getName, String.CASE_INSENSITIVE_ORDER);
            
    @Column(name="name")
    private String                              name;
    /**
     * A label must belong to a project, and the project cannot be changed in the database after
     * insert; persisting the label also persists a new project.
     */
    @ManyToOne(optional=false,cascade=CascadeType.PERSIST)
    @JoinColumn(name="project_id",nullable=false,updatable=false)
    private JpaProject                          project;
    
    @Column(name="label_id")
    private long                                labelId;
    
    /**
     * Package-private and a primitive, so a new label starts inactive.
     */
    @Column( name="active" )
    boolean active;
    
    @Column(name="label_type")
    private int labelTypeCode;
    
    /**
     * The blank constructor is provided as a minimum to perform other assignments.
     */
    public JpaLabel() {
    }

    private JpaLabel(JpaProject project,String name) {
        // Uses the current time as the base creation time.
        this(JpaBase.newBase(new Date()),project,name);
    }
    
    private JpaLabel(JpaBase base,JpaProject project,String name) {
        super(base,"LABEL");
        this.name = name;
        this.project = project;
        // No label type is given here, so it defaults to TOPIC.
        this.labelTypeCode = LabelType.TOPIC.getCode();
    }

    private JpaLabel(JpaProject project,String name,LabelType labelType) {
        // This constructor does not delegate to the base constructor, so the type given here is
        // the one that stays.
        super(JpaBase.newBase(new Date()),"LABEL");
        this.name = name;
        this.project = project;
        this.labelTypeCode = labelType.getCode();
    }

    /**
     * Provides read-only access to the name of the label.
     * @return  The name of the label.
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Provides modification access to the name of the label.
     * @param name  The name of the label.
     */
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * Returns the text format that activates this name when embedded in a rapid selector.
     * @return The text used to create a rapid selector with this name.
     */
    public String getRapidSelectorFormat() {
        return "::" + this.project.getName() + ":" + this.getName();
    }
    
    /**
     * Provides read-only access to the project within which the label is located.
     * @return The project within which the label is found.
     */
    public JpaProject getProject() {
        return project;
    }

    /**
     * Provides modification access to the project that identifies the label.
     * @param project   The project within which the label is found.
     */
    public void setProject(JpaProject project) {
        this.project = project;
    }
    
    /**
     * Creates a new label given a project and the name of the label
     * within that project. 
     * @param proj  The project within which the label is located.
     * @param name  The name of the label.
     * @return The new label.
     */
    public static JpaLabel newLabel(JpaProject proj,String name) {
        return new JpaLabel(proj,name);
    }
    
    public static JpaLabel newLabel(JpaBase base,JpaProject proj,String name) {
        return new JpaLabel(base,proj,name);
    }

    /**
     * Creates a new traction label of the given label type.
     * @param proj The project to which this label belongs.
     * @param name The name of the label.
     * @param labelType The type of the label.
     * @return The new label.
     */
    public static JpaLabel newLabel(JpaProject proj,String name, LabelType labelType) {
        return new JpaLabel(proj, name, labelType);
    }
    
    public boolean getActive() {
        return active;
    }

    public void setActive( boolean active ) {
        this.active = active;
    }
    
    public boolean isSystem() {
        // A label counts as a system label purely from a prefix on its name, whatever its stored
        // type code says.
        return LabelType.hasSystemTypePrefix( this.name );
    }
    public long getLabelId() {
        return labelId;
    }

    public void setLabelId( long labelId ) {
        this.labelId = labelId;
    }

    public int getLabelTypeCode() {
        return this.labelTypeCode;
    }

    public void setLabelType(LabelType labelType) {
        this.labelTypeCode = labelType.getCode();
    }
    
    public LabelType getLabelType() {
        // Converts the stored integer code back to the enum; a code that LabelType does not
        // recognise is resolved however fromCode handles it.
        return LabelType.fromCode(this.labelTypeCode);
    }
    
    public void setLabelTypeCode(int labelTypeCode) {
        this.labelTypeCode = labelTypeCode; 
    }    
}
