/*
 * Records, as a persisted entity, the name that a traction object currently has within a project.
 * The row is keyed by a random UUID. Each of the three references is a one-to-one join whose
 * column is not updatable.
 */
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

@Entity
@Table(name = "TSI_CURRENT_NAME")
public class JpaObjectName implements Serializable {
    @Id
    @Column(name = "CURRENT_ID")
    private String currentId;
    
    /**
     * Cascade persist saves an unsaved named object with this row.
     */
    @OneToOne(cascade = CascadeType.PERSIST)
    @JoinColumn(name = "OBJECT_ID", nullable = false, updatable = false)            
    private JpaTractionObject named;
    
    @OneToOne(cascade = CascadeType.PERSIST)
    @JoinColumn(name = "NAME_ID", nullable = false, updatable = false)
    private JpaName name;
    
    @OneToOne(cascade = CascadeType.PERSIST)
    @JoinColumn(name = "PROJECT_ID", nullable = false, updatable = false)
    private JpaProject project;
    
    /**
     * Creates the key from a random UUID. This differs from some other entities here, which use a
     * JDBC or JPA id helper.
     */
    public JpaObjectName(JpaProject project, JpaName name, JpaTractionObject named) {
        this.currentId = UUID.randomUUID().toString();
        this.name = name;
        this.project = project;
        this.named = named;
    }
    
    public JpaTractionObject getNamed(){
        return this.named;
    }
    
    /**
     * Because the join columns are not updatable, changing this, setName or setProject on an
     * already stored row alters only the in-memory object, and JPA will not write the new
     * reference.
     */
    public void setNamed(JpaTractionObject namedObject){
        this.named = namedObject;
    }
        
    public JpaName getName(){
        return this.name;
    }
    
    public void setName(JpaName name){
        this.name = name;
    }
    
    public JpaProject getProject(){
        return this.project;
    }
    
    public void setProject(JpaProject project){
        this.project = project;
    }
        
    /**
     * JPA constructor, which leaves currentId null until the row is loaded.
     */
    public JpaObjectName(){
        
    }
        
    public String getCurrentId(){
        return this.currentId;
    }
    
    public void setCurrentId(String currentId){
        this.currentId = currentId;
    } 
}
