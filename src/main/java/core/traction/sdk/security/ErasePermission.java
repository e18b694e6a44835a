package core.traction.sdk.security;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.admin.Permission;

import core.traction.sdk.util.SecurityExceptionUtil;

import tsi.auth.LoginExceptionUtil;
import tsi.sdk.TractionSecurityManager_;

/**
 * Whether a user may erase entries in a project at all: any entry (ERASE), or only own entries
 * (ERASE_OWN, which ERASE includes). Checks on one entry are made by {@link EraseEntryPermission}.
 */
public final class ErasePermission
{
	private ErasePermission() {}

	public static final boolean checkQ(final TractionSecurityManager_ security, final Project project)
	{
		return security.checkPermissionQ(project, Permission.ERASE);
	}

	public static final void checkX(final TractionSecurityManager_ security, final Project project)
			throws AuthenticationException, MessageException
	{
		if (!checkQ(security, project))
			throw refusal(security, project);
	}

	public static final boolean checkOwnQ(final TractionSecurityManager_ security, final Project project)
	{
		return security.checkPermissionQ(project, Permission.ERASE_OWN) || checkQ(security, project);
	}

	public static final void checkOwnX(final TractionSecurityManager_ security, final Project project)
			throws AuthenticationException, MessageException
	{
		if (!checkOwnQ(security, project))
			throw refusal(security, project);
	}

	private static final AuthenticationException refusal(final TractionSecurityManager_ security, final Project project)
			throws AuthenticationException
	{
		// A project the user cannot see is reported as such, so its permissions are not revealed.
		if (!security.checkAccessQ(project))
			return SecurityExceptionUtil.projectAccessDeniedException(security.getUser());
		return SecurityExceptionUtil.authenticationException(LoginExceptionUtil.eraseNotPermittedInProjectException(
				SecurityExceptionUtil.getDefaultLogin(security.getUser()), project));
	}
}
