/*
 * Tests, through PMUtil.isGoalListManager, the goal-list manager status for the project found in
 * the scope or journal request. Each answer is cached in a global scope variable so that repeated
 * evaluations skip the lookup.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.ProjectTag;

import core.traction.sdk.util.PMUtil;

import java.io.IOException;

public final class PMGoalListManager extends BooleanTag {

	public PMGoalListManager(Configuration config) {
		super(config);
	}
	private final static String VAR_MANAGER = "__PM_GOALLIST_MANAGER";

	/**
	 * Makes one cache key per project: with no project the key is "__PM_GOALLIST_MANAGER", and
	 * project id 42 gives "__PM_GOALLIST_MANAGER-42", so answers for different projects do not
	 * overwrite each other.
	 */
	private final static String getVariableName(Project p) {
		if (p == null) {
			return VAR_MANAGER;
		} else {
			return VAR_MANAGER + "-" + p.getId();
		}
	}

	public final boolean isTrue(Scope scope) throws IOException {
		Project p = ProjectTag.getProjectFromScopeOrJournalRequestOnly(scope);
		String varName = getVariableName(p);
		Boolean manager = (Boolean)scope.getGlobalVariable(varName);
		if (manager == null) {
			manager = PMUtil.isGoalListManager(scope.getContext(), p);
			scope.setGlobalVariable(varName, manager);
		}
		return manager;
	}
}
