package core.traction.db.jpa;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * One permission kind, identified by its one-letter code (the codes of an ACL permission string,
 * e.g. 'D'). Principal permissions and the effective permissions refer to it by code.
 */
@Entity
@Table(name = "TSI_PERMISSION")
public class JpaPermission implements Serializable {
    @Id
    @Column(name = "permission_code")
    private char code;

    @Column(name = "name")
    private String name;

    public JpaPermission() {
    }

    public char getCode() {
        return code;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof JpaPermission && ((JpaPermission) obj).code == code;
    }

    @Override
    public int hashCode() {
        return code;
    }

    @Override
    public String toString() {
        return String.valueOf(code);
    }
}
