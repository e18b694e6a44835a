package core.traction.db.jpa;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Composite key of {@link JpaProjectObject}: the object ids of the project and of the object.
 */
@Embeddable
public class JpaProjectObjectId implements Serializable {
    @Column(name = "PROJECT_ID")
    private String projectId;

    @Column(name = "OBJECT_ID")
    private String objectId;

    public JpaProjectObjectId() {
    }

    public JpaProjectObjectId(String projectId, String objectId) {
        this.projectId = projectId;
        this.objectId = objectId;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getObjectId() {
        return objectId;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof JpaProjectObjectId))
            return false;
        JpaProjectObjectId other = (JpaProjectObjectId) obj;
        return projectId.equals(other.projectId) && objectId.equals(other.objectId);
    }

    @Override
    public int hashCode() {
        return projectId.hashCode() + objectId.hashCode();
    }
}
