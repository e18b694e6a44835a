package tsi.admin.tag;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.Project_;

import tsi.sdk.settings.GroupSelect;

/**
 * Returns true if and only if the requesting user's principal is a member of the group whose name is specified
 * in the setting named by the {@code journal_prop_name} or {@code project_prop_name} property.
 * This tag accepts and interprets the property name of a group setting value
 * instead of accepting the actual group name or direct principal text encoding.
 *
 */
public final class RequestingUserPrincipalIsMember extends BooleanTag { 

    @Override public final boolean isTrue(Scope s) {
        // The journal setting is checked first; when set, project_prop_name is ignored.
        String journalPropName = SimpleProperties.loadString(getConfiguration(), "journal_prop_name", null);
        if (journalPropName!=null) {
            return GroupSelect.userIsMemberOfJournalSettingValueGroup(s.getContext(), journalPropName);
        }
        String projectPropName = SimpleProperties.loadString(getConfiguration(), "project_prop_name", null);
        if (projectPropName!=null) {
            Project project = s.getCurrentProject();
            // Falls back to the request's project when scope has none; the cast assumes a
            // Project_.
            if (project==null) {
                project = s.getCurrentJournalRequest().getProject();
            }
            return GroupSelect.userIsMemberOfProjectSettingValueGroup(s.getContext(), (Project_)project, projectPropName);
        }
        // Neither property set is logged and treated as not a member.
        Debug.sdl.print(this.getName() + " tag does not specify either the journal_prop_name or project_prop_name property.");
        return false;
    }
    
}
