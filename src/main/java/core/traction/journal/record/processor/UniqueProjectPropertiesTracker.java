/*
 * Keeps project names unique while records that create or rename projects are in flight. A name is
 * accepted only if no valid existing project has it and no other in-flight record has reserved it.
 * Accepted names stay in a shared set until done releases them. The new-project and
 * settings-change trackers share one instance's set and lock, so a rename and a creation cannot
 * claim the same name at once.
 */
package core.traction.journal.record.processor;

import com.bralatix.sdk.admin.ProjectCreationException;
import com.bralatix.sdk.admin.ProjectNameCollisionException;
import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.i18n;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.record.NewProjectRecord;
import core.traction.journal.record.ProjectSettingsChangeRecord;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public final class UniqueProjectPropertiesTracker
{
    /**
     * Single shared instance, so every caller reserves against the same set.
     */
    private static final UniqueProjectPropertiesTracker instance = new UniqueProjectPropertiesTracker();

    public static final UniquePropertiesTracker<Void, NewProjectRecord, ProjectCreationException> forNewProject()
    {
        return instance.forNewProject;
    }

    public static final UniquePropertiesTracker<Project_, ProjectSettingsChangeRecord, SettingsChangeException> forProjectSettingsChange()
    {
        return instance.forProjectSettings;
    }

    /**
     * lock on 'this' when accessing this set.
     */
    private final Set<String> inProgressReservedNames = new HashSet<>();

    private final UniquePropertiesTracker<Void, NewProjectRecord, ProjectCreationException> forNewProject = new UniquePropertiesTracker<Void, NewProjectRecord, ProjectCreationException>() {
        @Override
        public final void ensureAndReserveUniquePropertiesX(Void project, NewProjectRecord record) throws ProjectCreationException
        {
            // The check and the reservation happen under one lock on the outer instance. Two
            // records therefore cannot both pass the check for the same name before either
            // reserves it.
            synchronized (UniqueProjectPropertiesTracker.this) {
                ensureAndReserveUniquePropertiesX_(record);
            }
        }

        private final void ensureAndReserveUniquePropertiesX_(NewProjectRecord record) throws ProjectCreationException
        {
            if (!checkUniqueProjectNameQ(record.newProject.name))
                throw projectNameCollisionException(record.newProject.name);
            // The reservation stays until done is called with the same record, which releases the
            // same name.
            reserveName(record.newProject.name);
        }

        @Override
        public final void done(Void project, NewProjectRecord record)
        {
            synchronized (UniqueProjectPropertiesTracker.this) {
                done_(record);
            }
        }

        private final void done_(NewProjectRecord record)
        {
            unreserveName(record.newProject.name);
        }
    };

    private final UniquePropertiesTracker<Project_, ProjectSettingsChangeRecord, SettingsChangeException> forProjectSettings = new UniquePropertiesTracker<Project_, ProjectSettingsChangeRecord, SettingsChangeException>() {
        @Override
        public final void ensureAndReserveUniquePropertiesX(Project_ project, ProjectSettingsChangeRecord record) throws SettingsChangeException
        {
            synchronized (UniqueProjectPropertiesTracker.this) {
                ensureAndReserveUniquePropertiesX_(project, record);
            }
        }

        private final void ensureAndReserveUniquePropertiesX_(Project_ project, ProjectSettingsChangeRecord record) throws SettingsChangeException
        {
            // A blank target name means the record does not rename the project, so nothing is
            // checked or reserved.
            if (StringUtils.isNotBlank(record.target.name)) {
                // Example: renaming project Alpha to ALPHA passes through the case-insensitive
                // match with its own name, and ALPHA is still reserved as alpha until done.
                if (!checkUniqueProjectNameQ(project, record.target.name))
                    throw projectNameChangeException(record.target.name);
                reserveName(record.target.name);
            }
        }

        @Override
        public final void done(Project_ project, ProjectSettingsChangeRecord record)
        {
            synchronized (UniqueProjectPropertiesTracker.this) {
                done_(project, record);
            }
        }

        private final void done_(Project_ project, ProjectSettingsChangeRecord record)
        {
            // Mirrors the reservation rule: every non-blank target name was reserved, so it is
            // released here.
            if (StringUtils.isNotBlank(record.target.name))
                unreserveName(record.target.name);
        }
    };

    private final void reserveName(String name)
    {
        // Names are stored lower-cased, so Alpha and ALPHA count as the same reservation.
        this.inProgressReservedNames.add(name.toLowerCase());
    }

    private final void unreserveName(String name)
    {
        this.inProgressReservedNames.remove(name.toLowerCase());
    }

    /**
     * The caller must hold the lock on this instance, since this reads the shared set.
     */
    private final boolean checkUniqueProjectNameQ(String name)
    {
        Project_ existing = Engine.atoms.getProject(name);
        // A project found by this name that is not valid does not block reuse of the name.
        if (existing != null && existing.isValid())
            return false;
        if (inProgressReservedNames.contains(name.toLowerCase()))
            return false;
        return true;
    }

    private final boolean checkUniqueProjectNameQ(Project_ project, String name)
    {
        // A project keeping its own name, in any letter case, is not a collision with itself.
        if (project.getName().equalsIgnoreCase(name))
            return true;
        return checkUniqueProjectNameQ(name);
    }

    private static final ProjectNameCollisionException projectNameCollisionException(String name)
    {
        return new ProjectNameCollisionException(i18n.core("ssetup_projects_project_already_exists_message", new String[]{name}), 3);
    }

    private static final SettingsChangeException projectNameChangeException(String name)
    {
        return new SettingsChangeException(i18n.core("ssetup_projects_project_already_exists_message", new String[]{name}), 3);
    }
}
