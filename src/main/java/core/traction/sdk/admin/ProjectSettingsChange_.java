/*
 * Collects pending project property changes and routes the project-specific ones (active flag,
 * name and moderation) into the change set's special changes. Project admin rights are required,
 * and general settings handling comes from NamedAtomSettingsChange.
 */
package core.traction.sdk.admin;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.admin.ProjectSettingsChange;
import com.bralatix.sdk.props.PropStore;

import core.traction.Engine;

import tsi.sdk.Context_;
import tsi.sdk.props.MasterPropStore;
import tsi.sdk.props.ProjectPropChanges;

public final class ProjectSettingsChange_ 
  extends NamedAtomSettingsChange<ProjectPropChanges> 
  implements ProjectSettingsChange {

  public static final ProjectSettingsChange_ getInstance(
      final Context_ ctx, 
      final ProjectPropChanges projectPropStore) {
    
    // the defaults locator is expected to point at the same property store as the changes
    return new ProjectSettingsChange_(
        ctx, 
        projectPropStore, 
        MasterPropStore.getLocatorForProjectDefaults(projectPropStore));
  }

  private ProjectSettingsChange_(
      final Context_ ctx, 
      final ProjectPropChanges projectPropStore, 
      final PropStore propStoreWithDefaults) {
    super(ctx, projectPropStore, propStoreWithDefaults);
  }

  @Override
  public final Project getProject() {
    return propStore.getProject();
  }

  @Override
  public final void setActive(boolean active) {
    // Each setter runs checkNotSubmittedOrCancelledX before touching the special changes.
    checkNotSubmittedOrCancelledX();
    propStore.getSpecialChanges().setActive(active);
  }

  @Override
  public final boolean supportsRename(){
    // Rename support is a journal-wide capability and does not depend on this project; setName
    // below only records the new name in the special changes.
    return Engine.admin.getJournalManager().supportsProjectRename();
  }

  @Override
  public final void setName(String newName)
      throws UnsupportedOperationException, IllegalArgumentException {
    checkNotSubmittedOrCancelledX();
    propStore.getSpecialChanges().setName(newName);
  }

  @Override
  public final void enableModeration() {
    checkNotSubmittedOrCancelledX();
    propStore.getSpecialChanges().enableModeration();
  }

  /**
   * Right now just an admin check.
   */
  @Override
  protected final void checkPermissionsX() throws AuthenticationException {
    // Requires admin rights on this change set's own project, whereas server settings need
    // server-wide admin rights.
    ctx.getSecurityManager().checkAdminX(propStore.getProject());
  }

}
