/*
 * Collects pending edits to one project's settings before they are written as a single journal
 * record. Ordinary properties go into the inherited change set (this.changes). The name,
 * active/inactive, read-only and moderation flags are special properties held in an inner
 * SpecialProjectChanges, where null means "no change requested". getSpecialProperty reports a
 * pending value or falls back to the current ProjectData, and putSpecialProperty parses strings
 * into those fields. save fills a ProjectSettingsChangeRecord from both sources and passes it to
 * the engine's processor. fireEvents then sends an edit-settings notification, a toggle-active
 * notification, or both, depending on which kinds of change are pending.
 */
package tsi.sdk.props;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.admin.AdminRecord;
import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.data.ProjectData;
import core.traction.journal.record.ProjectField;
import core.traction.journal.record.ProjectSettingsChangeRecord;
import core.traction.journal.record.processor.NewProjectRecordProcessor;
import core.traction.journal.record.processor.SettingsChangeRecordProcessor;
import core.traction.sdk.UserContext;

import java.util.Objects;
import java.util.Set;

import tsi.sdk.Context_;

public class ProjectPropChanges 
extends NamedAtomPropChanges<Integer, ProjectData, ProjectSettingsChangeRecord>
{
    /**
     * Non-static inner class, so its methods read the enclosing object's data for validation and
     * fallback values.
     */
    public final class SpecialProjectChanges
    {
        /**
         * Each of these four fields stays null until a change is requested for it.
         */
        private String  newName;
        private Boolean newActiveStatus;
        private Boolean newReadOnlyStatus;
        private Boolean moderationEnabled;

        private SpecialProjectChanges()
        {
        }

        /**
         * Equality and the hash in hashCode cover only the four pending values, so two fresh
         * instances are equal.
         */
        @Override
        public final boolean equals(Object other)
        {
            final SpecialProjectChanges otherSpecialChanges;
            if (other instanceof SpecialProjectChanges)
                otherSpecialChanges = (SpecialProjectChanges) other;
            else
                return (false);  // punt

            return (Objects.equals(this.newName, otherSpecialChanges.newName)
                    &&
                    Objects.equals(this.newActiveStatus, otherSpecialChanges.newActiveStatus)
                    &&
                    Objects.equals(this.newReadOnlyStatus, otherSpecialChanges.newReadOnlyStatus)
                    &&
                    Objects.equals(this.moderationEnabled, otherSpecialChanges.moderationEnabled));
        }

        @Override
        public final int hashCode()
        {
            return Objects.hash(this.newName, this.newActiveStatus, this.newReadOnlyStatus, this.moderationEnabled);
        }

        /**
         * A fixed label; it does not include the pending values.
         */
        @Override
        public final String toString()
        {
            return ("special project changes");
        }

        public final boolean hasChanges()
        {
            return (this.newName != null || this.newActiveStatus != null || this.newReadOnlyStatus != null || this.moderationEnabled != null);
        }

        /**
         * Active status is left out so that fireEvents can tell a plain activate/deactivate apart
         * from other edits.
         */
        public final boolean hasChangesOtherThanActiveStatus()
        {
        	return (newName != null || newReadOnlyStatus != null || moderationEnabled != null);
        }
        
        public final boolean hasActiveStatusChange()
        {
        	return (newActiveStatus!=null);
        }
        
        public final void setActive(boolean newActiveStatus)
        {
            this.newActiveStatus = newActiveStatus;
        }
        
        public final void setReadOnly(boolean newReadOnlyStatus)
        {
            this.newReadOnlyStatus = newReadOnlyStatus;
        }

        /**
         * A null name clears any pending rename. Otherwise the checks run in this order: the
         * journal must support renames, the name must be valid, no valid project may already use
         * it, and it must differ from the current name. Any failure throws and leaves the previous
         * pending name unchanged.
         */
        public final void setName(String newName)
        {
            if (newName == null) {
                // Just clear any change to the project name.
                //
                this.newName = null;
                return;
            }

            if (!Engine.admin.getJournalManager().supportsProjectRename())
                throw (new UnsupportedOperationException());

            if (!NewProjectRecordProcessor.isValidProjectName(newName)) {
                throw (new IllegalArgumentException(i18n.core("ssetup_projects_invalid_project_name_message", new String[]{newName})));
            }

            final Project_ existingProject;
            existingProject = Engine.atoms.getProject(newName);
            // A valid project under the requested name means the name is taken.
            if (existingProject.isValid()) {
                throw (new IllegalArgumentException(i18n.core("ssetup_projects_project_already_exists_message", new String[]{newName})));
            }

            if (data.getName().equals(newName)) {
                throw (new IllegalArgumentException("You did not change the name of the project."));
            }

            this.newName = newName;
            return;
        }

        /**
         * This method can only turn moderation on. For a project that is already moderated it
         * records nothing, so hasChanges() is not affected.
         */
        public final void enableModeration()
        {
            if (!data.isModerated())
                this.moderationEnabled = Boolean.TRUE;  // but do nothing if it's already true
        }
        /**
         * Writes all four values, including unchanged ones taken from data, so the record carries
         * the full state of these flags. record.target must already exist, because the name is
         * written into it; save creates it first.
         */
        private final void applyToRecord(ProjectSettingsChangeRecord record)
        {
            record.target.name = getRecordTargetName();
            record.newActiveStatus = getRecordActiveStatus();
            record.newReadOnlyStatus = getRecordReadOnlyStatus();
            record.enableModeration = getRecordModerationEnabled();

            return;
        }

        /**
         * This getter and the three below return the pending value if one is set and the current
         * value from data if not.
         */
        private final String getRecordTargetName()
        {
            if (this.newName == null)
                return (data.getName());
            else
                return (this.newName);
        }

        private final boolean getRecordActiveStatus()
        {
            if (this.newActiveStatus == null)
                return (data.isActive());
            else
                return (this.newActiveStatus);
        }

        private final boolean getRecordReadOnlyStatus()
        {
            if (this.newReadOnlyStatus == null)
                return (data.isReadOnly());
            else
                return (this.newReadOnlyStatus);
        }

        private final boolean getRecordModerationEnabled()
        {
            if (this.moderationEnabled == null)
                return (data.isModerated());
            else
                return (this.moderationEnabled);
        }
    }

    /**
     * Both "active" and "inactive" map to the one newActiveStatus field; "inactive" is stored
     * inverted.
     */
    private static final Set<String> SPECIAL_PROPERTY_NAMES = ImmutableSet.of("name", "active", "inactive", "read_only", "moderation_enabled");
    /**
     * Created once per changes object; putSpecialProperty and the public setters mutate this same
     * instance.
     */
    private final SpecialProjectChanges specialChanges = new SpecialProjectChanges();

    /**
     * The only way to construct this class, because the constructor is private.
     */
    public static final ProjectPropChanges createReadWrite(ProjectData projectData, UserContext adminUserContext)
    {
        return (new ProjectPropChanges(projectData, adminUserContext));
    }

    private ProjectPropChanges(ProjectData projectData, UserContext adminUserContext)
    {
        super(projectData, adminUserContext);
    }

    /**
     * Looks the live project up by the numeric id in data, not by name.
     */
    public final Project_ getProject()
    {
        return (Engine.atoms.getProject(this.data.getId().intValue()));
    }

    @Override
    protected final boolean isSpecialPropertyName(String name)
    {
        return (SPECIAL_PROPERTY_NAMES.contains(name));
    }

    /**
     * Example: after "inactive" is put with a value that parses to true, newActiveStatus is false.
     * Reading "active" then yields booleanToString(false) and reading "inactive" yields
     * booleanToString(true). Any unlisted name throws IllegalArgumentException.
     */
    @Override
    protected final String getSpecialProperty(String name)
    {
        if ("name".equals(name)) {
            if (this.specialChanges.newName != null)
                return (this.specialChanges.newName);
            else
                return (this.data.getName());
        } else if ("active".equals(name)) {
            if (this.specialChanges.newActiveStatus != null)
                return (NativeTypeConversion.booleanToString(this.specialChanges.newActiveStatus));
            else
                return (NativeTypeConversion.booleanToString(this.data.isActive()));
        } else if ("inactive".equals(name)) {
            if (this.specialChanges.newActiveStatus != null)
                return (NativeTypeConversion.booleanToString(!this.specialChanges.newActiveStatus));
            else
                return (NativeTypeConversion.booleanToString(!this.data.isActive()));
        } else if ("read_only".equals(name)) {
                if (this.specialChanges.newReadOnlyStatus != null)
                    return (NativeTypeConversion.booleanToString(this.specialChanges.newReadOnlyStatus));
                else
                    return (NativeTypeConversion.booleanToString(this.data.isReadOnly()));
        } else if ("moderation_enabled".equals(name)) {
            if (this.specialChanges.moderationEnabled != null)
                return (NativeTypeConversion.booleanToString(this.specialChanges.moderationEnabled));
            else
                return (NativeTypeConversion.booleanToString(this.data.isModerated()));
        } else
            throw (new IllegalArgumentException(name));
    }

    @Override
    protected final boolean putSpecialProperty(String name, String value)
    {
        // Returns true for the five special names and false for anything else. "active" is parsed
        // with true as the second argument to stringToBoolean, and the other flags with false.
        if ("name".equals(name)) {
            // Goes through setName, so its validation exceptions reach the caller, and a null
            // value clears the pending rename.
            this.specialChanges.setName(value);
            return (true);
        } else if ("active".equals(name)) {
            this.specialChanges.setActive(NativeTypeConversion.stringToBoolean(value, true));
            return (true);
        } else if ("inactive".equals(name)) {
            this.specialChanges.setActive(!NativeTypeConversion.stringToBoolean(value, false));
            return (true);
        } else if ("read_only".equals(name)) {
            this.specialChanges.setReadOnly(NativeTypeConversion.stringToBoolean(value, false));
            return (true);
        } else if ("moderation_enabled".equals(name)) {
            // Writes the field directly, unlike enableModeration(). It can therefore record false,
            // and it records a value even when that value equals the current one.
            this.specialChanges.moderationEnabled = NativeTypeConversion.stringToBoolean(value, false);
            return (true);
        }

        return (false);
    }

    /**
     * Returns the live inner object, so changes made through it are what save() writes.
     */
    public final SpecialProjectChanges getSpecialChanges()
    {
        return (this.specialChanges);
    }

    @Override
    protected final boolean hasSpecialChanges()
    {
        return (this.specialChanges.hasChanges());
    }
    
    /**
     * True if any ordinary property changed, or any special field other than active status.
     */
    public final boolean hasChangesOtherThanActiveStatus()
    {
    	return (this.changes.hasChanges() || this.specialChanges.hasChangesOtherThanActiveStatus());
    }

    public final boolean hasActiveStatusChange()
    {
    	return (this.specialChanges.hasActiveStatusChange());
    }
    
    @Override
    protected final void save(AdminRecord adminRec)
    throws SettingsChangeException
    {
        // The target must be assigned before applyToRecord, which writes record.target.name.
        final ProjectSettingsChangeRecord record;
        record = new ProjectSettingsChangeRecord();

        applyAdminUser(record);
        record.target = new ProjectField();
        record.target.id = this.data.getId().intValue();
        
        this.specialChanges.applyToRecord(record);
        // Copies the ordinary pending property changes into the record's settings map.
        this.changes.getLocals().copyTo(record.getSettingsChangesForWrite());
        final SettingsChangeRecordProcessor.Result result;
        result = Engine.processors.processProjectSettingsChangeRecord(record);
        // When the processor reports a failure, it is logged and rethrown as is.
        if (result.settingsChangeException() != null) {
            Debug.setup.println("Attempt to save changes for project ", this.getName(), " failed.");
            throw (result.settingsChangeException());
        }

        Debug.setup.println("Finished saving changes to project ", this.getName(), ".");
        return;
    }

    @Override
    protected final String specialChangesToString()
    {
        return (this.specialChanges.toString());
    }

    /**
     * With a null context nothing is sent. When both kinds of change are pending, both
     * notifications fire.
     */
    @Override
    protected final void fireEvents(Context_ ctx)
    {
        if (ctx != null) {
        	if (hasChangesOtherThanActiveStatus())
        		ctx.getNotifier().editProjectSettings().notify(ctx, this.getProject());
        	if (hasActiveStatusChange())
        		ctx.getNotifier().toggleProjectActive().notify(ctx, this.getProject());
        }
        return;
    }
}
