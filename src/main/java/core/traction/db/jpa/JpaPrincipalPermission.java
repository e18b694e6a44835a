/*
 * Records, as a persisted entity, whether a principal is allowed or denied one permission within
 * one project, keyed by a random UUID. Each of the three references is a one-to-one join, fixed at
 * insert. A row counts as allowed unless denied is set.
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
@Table(name = "TSI_PRINCIPAL_PERMISSION")
public class JpaPrincipalPermission implements Serializable {
    @Id
    @Column(name = "PRINPERM_ID")
    private String principalPermissionId;
    
    @Column(name = "deny")
    private boolean denied;
    
    @OneToOne(cascade = CascadeType.PERSIST)
    @JoinColumn(name = "PRINCIPAL_ID", nullable = false, updatable = false)                
    private JpaPrincipal principal;
    
    @OneToOne(cascade = CascadeType.PERSIST)
    @JoinColumn(name = "permission_code", nullable = false, updatable = false)                
    private JpaPermission permission;
       
    @OneToOne(cascade = CascadeType.PERSIST)
    @JoinColumn(name = "PROJECT_ID", nullable = false, updatable = false)    
    private JpaProject project;
    
    public JpaPrincipalPermission(JpaProject project, JpaPrincipal principal, JpaPermission permission) {
        this.principalPermissionId = UUID.randomUUID().toString();
        this.principal = principal;
        this.project = project;
        this.permission = permission;        
    }
    
    /**
     * Delegates for the id and references, then sets the flag. The three-argument form leaves
     * denied false, meaning allow.
     */
    public JpaPrincipalPermission(JpaProject project, JpaPrincipal principal, JpaPermission permission, boolean denied){
        this(project, principal, permission);
        this.denied = denied;
    }
    
    public JpaProject getProject(){
        return this.project;
    }
    
    public void setProject(JpaProject p){
        this.project = p;
    }
    
    public JpaPrincipalPermission(){
        
    }
        
    public String getPrincipalPermissionId(){
        return this.principalPermissionId;
    }
    
    public void setPrincipalPermissionId(String id){
        this.principalPermissionId = id;
    } 
    
    public boolean getDenied(){
        return isDenied();
    }
    
    public void setDenied(boolean denied){
        this.denied = denied;
    }
    
    public boolean isDenied(){
        return this.denied;
    }
 
    public JpaPrincipal getPrincipal(){
        return this.principal;
    }
    
    public void setPrincipal(JpaPrincipal principal){
        this.principal = principal;
    }
 
    public JpaPermission getPermission(){
        return this.permission;
    }
    
    public void setPermission(JpaPermission permission){
        this.permission = permission;
    }
    
    /**
     * Matches on permission, principal and project using their equals, and ignores denied. An
     * allow and a deny for the same triple therefore both match. A null other returns false, but
     * all three fields on this must be non-null.
     */
    public boolean isEquivalentOrOpposite(JpaPrincipalPermission other){
      if (other == null)return false;
      if (!permission.equals(other.permission)) return false;
      if (!principal.equals(other.principal)) return false;
      if (!project.equals(other.project)) return false;
      return true; 
    }
    
    @Override
    public String toString(){
      return "{" + project + " " + principal + " " + permission + " " + ((denied)?"D":"A") + "}";
    }
}
