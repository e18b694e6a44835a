package core.traction.sdk.security;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;

import core.traction.sdk.util.SecurityExceptionUtil;

import tsi.sdk.TractionSecurityManager_;

/**
 * The reason a reclassification was refused; only ALLOWED permits it.
 */
public enum ReclassifyPermissionStatus
{
	ALLOWED,

	/**
	 * The user does not have the RECLASSIFY permission in the given Project.
	 * This is INDEPENDENT of whether or not the project is active.
	 */
	NO_RECLASSIFY_PERMISSION_IN_PROJECT,

	/**
	 * The user does not have the RECLASSIFY permission in any active project.
	 */
	NO_RECLASSIFY_PERMISSION_IN_ANY_ACTIVE_PROJECTS,

	/**
	 * The user may not see labels in the given Project.
	 */
	NO_READ_LABELS_PERMISSION_IN_PROJECT,

	/**
	 * The user may not see labels in any active project.
	 */
	NO_READ_LABELS_PERMISSION_IN_ANY_ACTIVE_PROJECTS,

	/**
	 * A LabelName had a TractionId corresponding to an Entry, but the user does not have the READ permission for this Entry
	 */
	NO_READ_LABELNAME_ENTRY_PERMISSION,

	/**
	 * A LabelName is new and the user may not create new labels in the Project.
	 */
	NO_CREATE_LABEL_PERMISSION_IN_PROJECT,

	/**
	 * The user does not have any access to the Project that the user needs to
	 * reclassify to.
	 */
	INVALID_OR_INVISIBLE_PROJECT,

	/**
	 * The Project to which the entry is to be classified is read-only.
	 */
	READ_ONLY_PROJECT,

	/**
	 * The Project to which the entry is to be classified is inactive.
	 */
	INACTIVE_PROJECT;

	public final boolean isAllowed()
	{
		return this == ALLOWED;
	}

	/**
	 * @param security Must not be null.
	 * @param labelName Can be null.
	 * @param project Can be null, only used in error cases.
	 * @throws AuthenticationException
	 * @throws MessageException
	 */
	public final void throwException( final TractionSecurityManager_ security,
			final LabelName labelName, final Project project) throws AuthenticationException, MessageException
	{
		// ALLOWED and any status not listed return without throwing.
		switch (this) {
		case ALLOWED:
		default:
			return;
		case NO_RECLASSIFY_PERMISSION_IN_PROJECT:
			throw SecurityExceptionUtil.reclassifyNotPermittedInProjectException(security.getUser(), project);
		case NO_RECLASSIFY_PERMISSION_IN_ANY_ACTIVE_PROJECTS:
			throw SecurityExceptionUtil.reclassifyNotPermittedException(security.getUser());
		case NO_READ_LABELS_PERMISSION_IN_PROJECT:
			/* For now don't distinguish between any active projects and a specific project for reading labels. */
			throw SecurityExceptionUtil.accessDeniedException(security.getUser());
		case NO_READ_LABELS_PERMISSION_IN_ANY_ACTIVE_PROJECTS:
			throw SecurityExceptionUtil.accessDeniedException(security.getUser());
		case NO_READ_LABELNAME_ENTRY_PERMISSION:
			throw  SecurityExceptionUtil.accessDeniedException(security.getUser());
		case NO_CREATE_LABEL_PERMISSION_IN_PROJECT:
			throw SecurityExceptionUtil.createNewLabelNameNotPermittedInProjectException(security.getUser(), project);
		case INVALID_OR_INVISIBLE_PROJECT:
			throw SecurityExceptionUtil.accessDeniedException(security.getUser());
		// Not produced by ReclassifyPermission; only thrown if another caller supplies it.
		case READ_ONLY_PROJECT:
			throw SecurityExceptionUtil.genericTargetReadOnlyException(project);
		case INACTIVE_PROJECT:
			throw SecurityExceptionUtil.genericTargetInactiveException(project);

		}
	}
}
