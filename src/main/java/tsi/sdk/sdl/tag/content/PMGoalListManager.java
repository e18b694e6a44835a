/*
 * Boolean tag whose value comes from PMUtil.isGoalListManager for the project found in the scope
 * or journal request. The result is cached in a global scope variable keyed by project, so later
 * evaluations reuse it.
 */
package tsi.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.sdk.tag.ProjectTag;

import core.traction.sdk.util.PMUtil;


public final class PMGoalListManager extends BooleanTag {

  private static final String VAR_MANAGER = "__PM_GOALLIST_MANAGER";
  
  /**
   * Project id 42 gives "__PM_GOALLIST_MANAGER-42"; a null project uses the bare name, shared by
   * all project-less lookups.
   */
  private static final String getVariableName(Project project) {
    if (project == null) {
      return VAR_MANAGER;
    } else {
      return VAR_MANAGER + "-" + project.getId();
    }
  }
  
	public PMGoalListManager(Configuration config) { super(config); }

	@Override
	public final boolean isTrue(Scope scope) {
    Project project = ProjectTag.getProjectFromScopeOrJournalRequestOnly(scope);
    String varName = getVariableName(project);
    Boolean manager = scope.getGlobalVariable(varName, Boolean.class);
    // Only a missing variable triggers the check; a cached false is reused like true.
    if (null == manager) {
      manager = PMUtil.isGoalListManager(scope.getContext(), project);
      scope.setGlobalVariable(varName, manager);
    }
		return manager;
	}

}
