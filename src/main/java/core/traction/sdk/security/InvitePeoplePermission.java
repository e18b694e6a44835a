package core.traction.sdk.security;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.admin.Permission;

import core.traction.journal.atom.Project_;
import core.traction.sdk.util.SecurityExceptionUtil;

import java.util.Set;

import tsi.sdk.TractionSecurityManager_;

/**
 * Whether a user may invite people: the user needs the INVITE permission, and to invite into a
 * project also access to it and every permission the project sets as minimum for inviting.
 */
public final class InvitePeoplePermission
{
	private InvitePeoplePermission() {}

	/**
	 * @return true if the user may invite people into at least one of the projects
	 */
	public static final boolean checkQ(final TractionSecurityManager_ security, final Set<? extends Project> projects)
	{
		for (final Project project : projects)
		{
			if (checkQ(security, project))
				return true;
		}
		return false;
	}

	public static final void checkX(final TractionSecurityManager_ security, final Set<? extends Project> projects)
			throws AuthenticationException, MessageException
	{
		if (!checkQ(security, projects))
			throw SecurityExceptionUtil.invitationNotPermitted(security.getUser());
	}

	/**
	 * A null project needs only the INVITE permission.
	 */
	public static final boolean checkQ(final TractionSecurityManager_ security, final Project project)
	{
		if (!security.checkPermissionQ(Permission.INVITE))
			return false;
		if (project == null)
			return true;
		if (!project.isValid() || !project.isActive())
			return false;
		if (!security.checkAccessQ(project))
			return false;
		for (final Permission perm : ((Project_) project).getProjectDataInterpreter().getMinimumPermissionsForInvitations())
		{
			if (!security.checkPermissionQ(project, perm))
				return false;
		}
		return true;
	}

	public static final void checkX(final TractionSecurityManager_ security, final Project project)
			throws AuthenticationException
	{
		if (!security.checkPermissionQ(Permission.INVITE))
			throw SecurityExceptionUtil.invitationNotPermitted(security.getUser());
		if (project == null)
			return;
		if (!security.checkAccessQ(project))
			throw SecurityExceptionUtil.operationNotPermittedException(security.getUser());
		// Access is checked before the active state, so an inaccessible project is reported as not
		// permitted rather than inactive.
		if (!project.isActive())
			throw SecurityExceptionUtil.genericTargetInactiveException(project);
		for (final Permission perm : ((Project_) project).getProjectDataInterpreter().getMinimumPermissionsForInvitations())
		{
			if (!security.checkPermissionQ(project, perm))
				throw SecurityExceptionUtil.invitationNotPermitted(security.getUser(), project);
		}
	}
}
