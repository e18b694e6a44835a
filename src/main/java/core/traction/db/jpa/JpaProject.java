package core.traction.db.jpa;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A project of the journal. The numeric project id is the one shown in traction ids; the object id
 * is what other tables point to (for example tsi_entry.project_id). The project named "*GLOBAL*"
 * (id -126) holds server-wide settings, permissions and id counters.
 */
@Entity
@Table(name = "TSI_PROJECT")
@DiscriminatorValue("PROJECT")
public class JpaProject extends JpaTractionObject implements Serializable {
    @Column(name = "project_id")
    private int projectId;

    @Column(name = "name")
    private String name;

    @Column(name = "display_name")
    private String displayName;

    @Column(name = "active")
    private boolean isActive;

    /**
     * Only for use by JPA. Call {@link #newProject(String, int)} instead.
     */
    public JpaProject() {
        super();
    }

    private JpaProject(String name, int projectId) {
        this(name, projectId, JpaBase.newBase(new Date()));
    }

    /**
     * Creates a new, active project on the given base (e.g. one carrying a recorded uuid and date).
     */
    public JpaProject(String name, int projectId, JpaBase base) {
        super(base, "PROJECT");
        this.name = name;
        this.displayName = name;
        this.projectId = projectId;
        this.isActive = true;
    }

    /**
     * Creates a new, active project whose display name is its name. Nothing is stored here.
     */
    public static JpaProject newProject(String name, int projectId) {
        return new JpaProject(name, projectId);
    }

    public int getProjectId() {
        return projectId;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean getIsActive() {
        return isActive;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    /**
     * False for the built-in projects, such as "*GLOBAL*", which have negative ids and are no
     * projects a user works in.
     */
    public boolean isNamed() {
        return projectId >= 0 && name != null;
    }

    @Override
    public String toString() {
        return name;
    }
}
