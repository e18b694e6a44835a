/*
 * Links one labeled base object to one label as a persisted entity keyed by a random UUID string.
 * Identity comes only from that key, so two rows for the same label and item are still distinct.
 */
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

@Entity
@Table(name = "TSI_ITEM_LABEL")
public class JpaObjectLabel implements Serializable {    
    @Id
    @Column(name = "CURRENT_ID")
    private String currentId;
    
    @ManyToOne(cascade = CascadeType.PERSIST)
    @JoinColumn(name = "ITEM_ID", nullable = false, updatable = false)        
    private JpaBase labeled;
    
    @ManyToOne(cascade = CascadeType.PERSIST)
    @JoinColumn(name = "LABEL_ID", nullable = false, updatable = false)    
    private JpaLabel label;
    
    /**
     * Generates a fresh UUID key. Both references cascade persist, so unsaved label or item
     * objects are saved with this row.
     */
    public JpaObjectLabel(JpaLabel label, JpaBase labeled) {
        this.currentId = UUID.randomUUID().toString();
        this.label = label;
        this.labeled = labeled;          
    }
 
    public JpaBase getLabeled(){
        return this.labeled;
    }
    
    public void setLabeled(JpaBase labeled){
        this.labeled = labeled;
    }
   
    public JpaLabel getLabel(){
        return this.label;
    }
    
    public void setLabel(JpaLabel label){
        this.label = label;
    }
    
    /**
     * JPA constructor. currentId stays null until it is loaded or set, and hashCode and equals
     * dereference it.
     */
    public JpaObjectLabel(){
        
    }
        
    public String getCurrentId(){
        return this.currentId;
    }
    
    public void setCurrentId(String currentId){
        this.currentId = currentId;
    }  
    
    /**
     * Hashing uses the key alone. Changing currentId while the object is in a hash set or map
     * leaves it under its old bucket.
     */
    @Override
    public int hashCode(){
        return this.currentId.hashCode();
    }
    
    @Override
    public boolean equals(Object other){
        return (other instanceof JpaObjectLabel) &&
               (this.currentId.equals(((JpaObjectLabel)other).currentId));
    }
    
}
