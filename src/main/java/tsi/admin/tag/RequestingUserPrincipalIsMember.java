package tsi.admin.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.Project_;

import tsi.sdk.settings.GroupSelect;

/**
 * To see if the the user principal of the requesting user is a member of group (or possible its descendants) saved in a
 * setting from the journal or project settings.
 * 
 *
 */
public final class RequestingUserPrincipalIsMember extends BooleanTag {

	public RequestingUserPrincipalIsMember(Configuration config) {
		super(config);

	}

	@Override
	public final boolean isTrue(Scope scope) {
		String journalPropName = SimpleProperties.loadString(getConfiguration(), "journal_prop_name", null);
		// The journal setting wins when both names are configured.
		if (null != journalPropName) {
			return GroupSelect.userIsMemberOfJournalSettingValueGroup(scope.getContext(), journalPropName);
		}

		String projectPropName = SimpleProperties.loadString(getConfiguration(), "project_prop_name", null);
		if (null != projectPropName) {
			Project project = scope.getCurrentProject();
			if (null == project) {
				// Falls back to the request's project when no current project is set.
				project = scope.getCurrentJournalRequest().getProject();
			}
			return GroupSelect.userIsMemberOfProjectSettingValueGroup(scope.getContext(), (Project_) project, projectPropName);
		}

		// A misconfigured tag is logged and evaluates false instead of throwing.
		Debug.sdl.print(getName() + " tag does not specify either the journal_prop_name or project_prop_name property.");
		return false;

	}
}
