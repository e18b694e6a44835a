package core.traction.db.jpa;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * A user account. Each account is bound to one user principal, through which it joins groups and
 * gets permissions. The built-in accounts (visitor, owner, superuser) have negative user ids.
 */
@Entity
@Table(name = "TSI_USER")
@DiscriminatorValue("USER")
public class JpaUser extends JpaTractionObject implements Serializable {
    @Column(name = "user_id")
    private int userId;

    @Column(name = "name")
    private String name;

    @Column(name = "active")
    private boolean isActive;

    @Column(name = "password_hash")
    private String passwordHash;

    @Column(name = "password_hash_version")
    private int passwordHashVersion;

    /**
     * Persisting a new user also persists its new principal.
     */
    @OneToOne(cascade = { CascadeType.PERSIST, CascadeType.MERGE })
    @JoinColumn(name = "principal_id")
    private JpaPrincipal principal;

    /**
     * Only for use by JPA.
     */
    public JpaUser() {
        super();
    }

    /**
     * Creates a new, active account with the given name; the numeric id and the principal are set
     * by the caller.
     */
    public JpaUser(String name) {
        this(JpaBase.newBase(new Date()));
        this.name = name;
    }

    /**
     * Creates a new, active account on the given base (e.g. one carrying a recorded uuid and
     * date); name, numeric id and principal are set by the caller.
     */
    public JpaUser(JpaBase base) {
        super(base, "USER");
        this.isActive = true;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getIsActive() {
        return isActive;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    public String getPasswordHash() {
        return passwordHash;
    }

    public void setPasswordHash(String passwordHash) {
        this.passwordHash = passwordHash;
    }

    public int getPasswordHashVersion() {
        return passwordHashVersion;
    }

    public void setPasswordHashVersion(int passwordHashVersion) {
        this.passwordHashVersion = passwordHashVersion;
    }

    public JpaPrincipal getPrincipal() {
        return principal;
    }

    public void setPrincipal(JpaPrincipal principal) {
        this.principal = principal;
    }

    /**
     * False for the built-in accounts, which have negative ids.
     */
    public boolean isNamed() {
        return userId >= 0 && name != null;
    }

    @Override
    public String toString() {
        return name;
    }
}
