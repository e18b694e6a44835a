package tsi.sdk.settings;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.props.GetProperty;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.admin.principal.PrincipalUtil;
import tsi.sdk.admin.principal.TractionGroup;
import tsi.sdk.props.GroupProperty;

/**
 * Membership checks against a group chosen in a journal or project setting. The setting holds
 * the group's local id; a project setting names a group of that project.
 */
public final class GroupSelect {

    private GroupSelect() {
    }

    /**
     * Whether the context's user is a member of the group named by the journal setting. An unset
     * setting names no group, so nobody is a member.
     */
    public static final boolean userIsMemberOfJournalSettingValueGroup(Context context, String journalPropName) {
        final String groupId = getGroupId(context.getJournal().getJournalProperties(), journalPropName);
        return groupId != null && isMember(TractionGroup.getInstance(groupId), context.getUser());
    }

    /**
     * The same check for a user without a request context, against the server's journal.
     */
    public static final boolean userIsMemberOfJournalSettingValueGroup(User user, String journalPropName) {
        final String groupId = getGroupId(Engine.journal.getJournalProperties(), journalPropName);
        return groupId != null && isMember(TractionGroup.getInstance(groupId), user);
    }

    /**
     * Whether the context's user is a member of the project group named by the project setting.
     */
    public static final boolean userIsMemberOfProjectSettingValueGroup(Context context, Project_ project,
                                                                      String projectPropName) {
        final String groupId = getGroupId(project.getSettings(), projectPropName);
        return groupId != null
            && isMember(TractionGroup.getInstance(TractionGroup.tractionProjectGroupLocalId(project.getId(), groupId)),
                        context.getUser());
    }

    /**
     * The project's custom group named by the project setting, or null when the setting is unset or
     * names no group of the project.
     */
    public static final GroupProperty getProjectSettingValueCustomGroup(Project project, String projectPropName) {
        final String groupId = getGroupId(project.getSettings(), projectPropName);
        if (groupId == null) return null;
        for (GroupProperty group : PrincipalUtil.getProjectGroupProperties(project)) {
            if (groupId.equals(group.getId())) return group;
        }
        return null;
    }

    private static final String getGroupId(GetProperty settings, String propName) {
        return StringUtils.trimToNull(settings.getProperty(propName));
    }

    private static final boolean isMember(TractionGroup group, User user) {
        if (user == null) return false;
        // The unchecked principal: membership does not depend on whether the user may see it.
        final Principal principal = ((User_) user).getPrincipalImpl();
        return principal != null && group.contains(principal);
    }
}
