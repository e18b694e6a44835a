/*
 * Answers whether the current user is a goal list manager for the project taken from the scope or
 * journal request. The first call stores the answer as a global scope variable keyed by project,
 * and later calls read that variable back instead of checking again.
 */
package tsi.sdk.sdl.tag.content;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.sdk.tag.ProjectTag;

import core.traction.sdk.util.PMUtil;

import tsi.sdk.Context_;

public final class PMGoalListManager extends BooleanTag {

  private static final String VAR_MANAGER = "__PM_GOALLIST_MANAGER";

  /**
   * The key is per project, so answers for different projects don't mix. For example, project id
   * 42 gives "__PM_GOALLIST_MANAGER-42", and a null project uses the bare name.
   */
  private static final String getVariableName(final Project project) {
    if (project == null) {
      return VAR_MANAGER;
    } else {
      return VAR_MANAGER + '-' + project.getId();
    }
  }

  public PMGoalListManager() {}

  @Override
  public final boolean isTrue(final Scope scope) {
    final Project project = ProjectTag.getProjectFromScopeOrJournalRequestOnly(scope);
    final String varName = getVariableName(project);
    Boolean manager = scope.getGlobalVariable(varName, Boolean.class);
    // Null means nothing is stored yet. A stored false is a non-null Boolean, so it is reused just
    // like true.
    if (manager == null) {
      manager = PMUtil.isGoalListManager(((Context_) scope.getContext()).getUserContext(), project);
      scope.setGlobalVariable(varName, manager);
    }
    return manager;
  }
}
