/*
 * Binds a unique-properties tracker to one target atom and one settings change record, so the
 * settings processor can reserve and release with argument-free start and finish calls. The
 * factories look up the target user or project by the record's target id and pair it with the
 * matching tracker. A null tracker turns both calls into no-ops.
 */
package core.traction.journal.record.processor;

import com.bralatix.sdk.admin.SettingsChangeException;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;
import core.traction.journal.record.ProjectSettingsChangeRecord;
import core.traction.journal.record.SettingsChangeRecord;
import core.traction.journal.record.UserSettingsChangeRecord;

public final class SettingsChangeUniquePropertiesTrackerWrapper<T, S extends SettingsChangeRecord>
{
    public static final SettingsChangeUniquePropertiesTrackerWrapper<User_, UserSettingsChangeRecord> forUserSettingsChange(UserSettingsChangeRecord record)
    {
        return new SettingsChangeUniquePropertiesTrackerWrapper<>(
            UniqueUserPropertiesTracker.forUserSettingsChange(),
            Engine.atoms.getUser(record.target.id),
            record
        );
    }

    public static final SettingsChangeUniquePropertiesTrackerWrapper<Project_, ProjectSettingsChangeRecord> forProjectSettingsChange(ProjectSettingsChangeRecord record)
    {
        return new SettingsChangeUniquePropertiesTrackerWrapper<>(
            UniqueProjectPropertiesTracker.forProjectSettingsChange(),
            Engine.atoms.getProject(record.target.id),
            record
        );
    }

    private final UniquePropertiesTracker<T, S, SettingsChangeException> tracker;
    private final T target;
    private final S record;

    public SettingsChangeUniquePropertiesTrackerWrapper(UniquePropertiesTracker<T, S, SettingsChangeException> tracker, T target, S record)
    {
        this.tracker = tracker;
        this.target = target;
        this.record = record;
    }

    public void start() throws SettingsChangeException
    {
        // Any SettingsChangeException from the tracker propagates to the caller, for example a
        // project name collision.
        if (tracker != null)
            tracker.ensureAndReserveUniquePropertiesX(target, record);
    }

    public void finish()
    {
        // Should follow a successful start on the same wrapper, since the tracker releases using
        // the same target and record.
        if (tracker != null)
            tracker.done(target, record);
    }
}
