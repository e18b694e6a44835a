package core.traction.db.jpa;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A row of tsi_schema: the version of one installed database schema, keyed by schema name (the
 * core schema is "tsi.core").
 */
@Entity
@Table(name = "TSI_SCHEMA")
public class JpaSchema implements Serializable {
    @Id
    @Column(name = "name")
    private String name;

    @Column(name = "major_version")
    private int majorVersion;

    @Column(name = "minor_version")
    private int minorVersion;

    public JpaSchema() {
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }
}
