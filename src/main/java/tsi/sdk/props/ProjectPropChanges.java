/*
 * Collects pending edits to one project's settings on top of its current ProjectData and saves
 * them as one ProjectSettingsChangeRecord. Five property names are intercepted and held as
 * nullable fields in the inner SpecialProjectChanges, where null means "leave as is"; any other
 * property goes to the inherited changes. Reads of a special property return the pending value if
 * one is set, else the current data. save fills the record with the project id, the merged special
 * values and the local setting changes, hands it to the engine's processor and rethrows any
 * SettingsChangeException the result reports. fireEvents dispatches an edit-settings event, a
 * toggle-active event or both, depending on which kinds of change are pending.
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
import core.traction.sdk.event.ProjectEventDispatcher;

import java.util.Objects;
import java.util.Set;

import tsi.sdk.Context_;

public class ProjectPropChanges
    extends NamedAtomPropChanges<Integer, ProjectData, ProjectSettingsChangeRecord> {

  /**
   * Non-static so it can read the enclosing instance's data; each field stays null until a change
   * is requested.
   */
  public final class SpecialProjectChanges {

    private SpecialProjectChanges() {
    }

    @Override
    public final boolean equals(Object other) {
      // Compares only the four pending values, matching the fields hashed in hashCode, so equal
      // objects hash equally.
      if (other instanceof SpecialProjectChanges otherSpecialChanges) {
        if (Objects.equals(newName, otherSpecialChanges.newName) &&
            Objects.equals(newActiveStatus, otherSpecialChanges.newActiveStatus) &&
            Objects.equals(newReadOnlyStatus, otherSpecialChanges.newReadOnlyStatus) &&
            Objects.equals(moderationEnabled, otherSpecialChanges.moderationEnabled)) {
          return true;
        }
        return false;
      }
      return false;
    }

    @Override
    public final int hashCode() {
      return Objects.hash(newName, newActiveStatus, newReadOnlyStatus, moderationEnabled);
    }

    @Override
    public final String toString() {
      // Fixed text; the pending values are not listed.
      return "special project changes";
    }

    private String newName;
    private Boolean newActiveStatus;
    private Boolean newReadOnlyStatus;
    private Boolean moderationEnabled;

    /**
     * True as soon as any field is set, even to the value the project already has, since nothing
     * is compared with data; setActive(true) on an active project still counts.
     */
    public final boolean hasChanges() {
      if (newName == null && newActiveStatus == null && newReadOnlyStatus == null &&
          moderationEnabled == null) {
        return false;
      } else {
        return true;
      }
    }

    // keep this in sync with "hasActiveStatusChange"
    public final boolean hasChangesOtherThanActiveStatus() {
      if (newName == null && newReadOnlyStatus == null && moderationEnabled == null) {
        return false;
      } else {
        return true;
      }
    }

    // keep this in sync with "hasChangesOtherThanActiveStatus"
    public final boolean hasActiveStatusChange() {
      if (newActiveStatus == null) {
        return false;
      } else {
        return true;
      }
    }

    public final void setActive(boolean newActiveStatus) {
      this.newActiveStatus = newActiveStatus;
    }

    public final void setReadOnly(boolean newReadOnlyStatus) {
      this.newReadOnlyStatus = newReadOnlyStatus;
    }

    /**
     * A null name clears any pending rename without checks. Otherwise, in order: the journal must
     * support renames, the name must be valid, no valid project may already use it, and it must
     * differ from the current name; the first failing check throws and leaves the pending name
     * unchanged.
     */
    public final void setName(String newName) {
      if (newName == null) {
        this.newName = null;
        return;
      }
      if (!Engine.admin.getJournalManager().supportsProjectRename()) {
        throw new UnsupportedOperationException();
      }
      if (!NewProjectRecordProcessor.isValidProjectName(newName)) {
        throw new IllegalArgumentException(
            i18n.core("ssetup_projects_invalid_project_name_message", new String[] { newName }));
      }
      if (Engine.atoms.getProject(newName).isValid()) {
        throw new IllegalArgumentException(
            i18n.core("ssetup_projects_project_already_exists_message", new String[] { newName }));
      }
      if (data.getName().equals(newName)) {
        throw new IllegalArgumentException("You did not change the name of the project.");
      }
      this.newName = newName;
    }

    public final void enableModeration() {
      // moderation can only be switched on here, never off
      if (!data.isModerated()) {
        moderationEnabled = true;
      }
    }

    /**
     * The record always gets all four values: each unset field falls back to the current data.
     * Example: only setActive(false) was called, so the record carries the current name, active =
     * false, the current read-only flag and the current moderation flag. target must be non-null
     * before this runs.
     */
    private final void applyToRecord(ProjectSettingsChangeRecord record) {
      record.target.name = getRecordTargetName();
      record.newActiveStatus = getRecordActiveStatus();
      record.newReadOnlyStatus = getRecordReadOnlyStatus();
      record.enableModeration = getRecordModerationEnabled();
    }

    private final String getRecordTargetName() {
      if (newName == null) {
        return data.getName();
      } else {
        return newName;
      }
    }

    private final boolean getRecordActiveStatus() {
      if (newActiveStatus == null) {
        return data.isActive();
      } else {
        return newActiveStatus;
      }
    }

    private final boolean getRecordReadOnlyStatus() {
      if (newReadOnlyStatus == null) {
        return data.isReadOnly();
      } else {
        return newReadOnlyStatus;
      }
    }

    private final boolean getRecordModerationEnabled() {
      if (moderationEnabled == null) {
        return data.isModerated();
      } else {
        return moderationEnabled;
      }
    }

  }

  /**
   * Must match the branches in getSpecialProperty and putSpecialProperty; "inactive" is an
   * inverted view of the same newActiveStatus as "active".
   */
  private static final Set<String> SPECIAL_PROPERTY_NAMES =
      ImmutableSet.of("name", "active", "inactive", "read_only", "moderation_enabled");

  public static final ProjectPropChanges createReadWrite(ProjectData projectData,
      UserContext adminUserContext) {
    return new ProjectPropChanges(projectData, adminUserContext);
  }

  /**
   * One per instance; it accumulates every special edit until save builds the record from it.
   */
  private final SpecialProjectChanges specialChanges = new SpecialProjectChanges();

  private ProjectPropChanges(ProjectData projectData, UserContext adminUserContext) {
    super(projectData, adminUserContext);
  }

  public final Project_ getProject() {
    // Looks up by id, so the result does not depend on a pending new name.
    return Engine.atoms.getProject(data.getId());
  }

  @Override
  protected final boolean isSpecialPropertyName(String name) {
    return SPECIAL_PROPERTY_NAMES.contains(name);
  }

  @Override
  protected final String getSpecialProperty(String name) {
    // Unknown names fall through every branch and throw at the end.
    if ("name".equals(name)) { return (specialChanges.newName != null) ? specialChanges.newName
        : data.getName(); }
    if ("active".equals(name)) {
      return (specialChanges.newActiveStatus != null)
          ? NativeTypeConversion.booleanToString(specialChanges.newActiveStatus)
          : NativeTypeConversion.booleanToString(data.isActive());
    }
    // Reports the negation: with newActiveStatus pending as false, "inactive" reads as the string
    // for true.
    if ("inactive".equals(name)) {
      return (specialChanges.newActiveStatus != null)
          ? NativeTypeConversion.booleanToString(!specialChanges.newActiveStatus)
          : NativeTypeConversion.booleanToString(!data.isActive());
    }
    if ("read_only".equals(name)) {
      return (specialChanges.newReadOnlyStatus != null)
          ? NativeTypeConversion.booleanToString(specialChanges.newReadOnlyStatus)
          : NativeTypeConversion.booleanToString(data.isReadOnly());
    }
    if ("moderation_enabled".equals(name)) {
      return (specialChanges.moderationEnabled != null)
          ? NativeTypeConversion.booleanToString(specialChanges.moderationEnabled)
          : NativeTypeConversion.booleanToString(data.isModerated());
    }
    throw new IllegalArgumentException(name);
  }

  @Override
  protected final boolean putSpecialProperty(String name, String value) {
    if ("name".equals(name)) {
      specialChanges.setName(value);
      return true;
    }
    if ("active".equals(name)) {
      specialChanges.setActive(NativeTypeConversion.stringToBoolean(value, true));
      return true;
    }
    if ("inactive".equals(name)) {
      // The parsed value is negated, so putting "inactive" as true stores newActiveStatus = false.
      specialChanges.setActive(!NativeTypeConversion.stringToBoolean(value, false));
      return true;
    }
    if ("read_only".equals(name)) {
      specialChanges.setReadOnly(NativeTypeConversion.stringToBoolean(value, false));
      return true;
    }
    if ("moderation_enabled".equals(name)) {
      // Assigns the field directly instead of going through enableModeration, so a false value is
      // stored as well.
      specialChanges.moderationEnabled = NativeTypeConversion.stringToBoolean(value, false);
      return true;
    }
    return false;
  }

  public final SpecialProjectChanges getSpecialChanges() {
    return specialChanges;
  }

  @Override
  protected final boolean hasSpecialChanges() {
    return specialChanges.hasChanges();
  }

  public final boolean hasChangesOtherThanActiveStatus() {
    // Ordinary setting changes and the special non-active changes both count here; only the active
    // flag is left to hasActiveStatusChange.
    if (changes.hasChanges() || specialChanges.hasChangesOtherThanActiveStatus()) {
      return true;
    } else {
      return false;
    }
  }

  public final boolean hasActiveStatusChange() {
    if (specialChanges.hasActiveStatusChange()) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  protected final void save(AdminRecord adminRec) throws SettingsChangeException {
    ProjectSettingsChangeRecord nrec = new ProjectSettingsChangeRecord();
    // The record is built fresh for each save; nothing on this instance is reset afterwards.
    applyAdminUser(nrec);
    // target must exist before applyToRecord, which writes target.name into it.
    nrec.target = new ProjectField();
    nrec.target.id = data.getId();
    specialChanges.applyToRecord(nrec);
    // Ordinary setting changes travel in the same record as the special ones, so both are
    // processed together.
    changes.getLocals().copyTo(nrec.getSettingsChangesForWrite());
    SettingsChangeRecordProcessor.Result result =
        Engine.processors.processProjectSettingsChangeRecord(nrec);
    // The processor reports failure through the result rather than by throwing, so it is rethrown
    // here for the caller.
    if (result.settingsChangeException() != null) {
      Debug.setup.println("Attempt to save changes for project ", getName(), " failed.");
      throw result.settingsChangeException();
    }
    Debug.setup.println("Finished saving changes to project ", getName(), ".");
  }

  @Override
  protected final String specialChangesToString() {
    return specialChanges.toString();
  }

  @Override
  protected final void fireEvents(Context_ ctx) {
    // The two checks are independent: a rename plus a deactivation dispatches EDIT_SETTINGS and
    // then TOGGLE_ACTIVE.
    if (hasChangesOtherThanActiveStatus()) {
      ProjectEventDispatcher.EDIT_SETTINGS.dispatch(ctx, getProject());
    }
    if (hasActiveStatusChange()) {
      ProjectEventDispatcher.TOGGLE_ACTIVE.dispatch(ctx, getProject());
    }
  }

}
