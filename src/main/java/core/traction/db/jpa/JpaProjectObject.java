package core.traction.db.jpa;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A composite key for a join table,
 * one that prevents having to have an arbitrary, "unnecessary"
 * key ID column.
 * @see JpaProjectObjectId
 *
 */

@Entity
@Table(name="TSI_PROJECT_OBJECT")
public class JpaProjectObject implements Serializable {

    /**
     * The project and object ids together form the primary key, so each pair can appear only once.
     */
    @EmbeddedId
    private JpaProjectObjectId id;

    public JpaProjectObject() {
        this.id = new JpaProjectObjectId();
    }

    /**
     * The key is built from the two object ids at construction, so both objects must already have
     * ids.
     */
    public JpaProjectObject(JpaProject proj, JpaTractionObject obj) {
        this.id = new JpaProjectObjectId(proj.getObjectId(), obj.getObjectId());
    }

    public String getProjectId() {
        return id.getProjectId();
    }

    public String getObjectId() {
        return id.getObjectId();
    }

}
