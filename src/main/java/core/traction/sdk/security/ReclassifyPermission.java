package core.traction.sdk.security;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.admin.Permission;

import java.util.Objects;

import tsi.sdk.TractionSecurityManager_;

/**
 * Determines whether the current user can reclassify entries to a particular
 * label or in a particular project.
 * <p>
 * Reclassify involves: <br>
 * <ul>
 * <li>check for the {@link Permission#RECLASSIFY} in the project
 * <li>check for the permission to see labels in the project.
 * <li>check that the project is active.
 * <li>If a LabelName is being set, check for read permission for the {@link LabelName#getTractionId() Entry} associated with the LabelName.
 * <li>If the supplied LabelName is new ({@link LabelName#isNew()}), check for the permission to create new labels in the project.
 * </ul>
 *
 * @see ReclassifyPermissionStatus
 */
public final class ReclassifyPermission
{
	/**
	 * Required; the constructor rejects null.
	 */
	private final TractionSecurityManager_ security; /* !null */

	private final LabelName labelName; /* Can be null, irrelevant if null. */
	private final Project project; /* Can be null, then any active project is considered. */


	/**
	 * Returns true if reclassification is ALLOWED for the given {@link LabelName}
	 * in the project of the LabelName.
	 *
	 * @param security Non-null TractionSecurityManager.
	 * @param labelName A LabelName, or null.
	 * @return Whether or not reclassification is allowed in the project referenced by this label.
	 */
	public static final boolean checkForLabelNameQ(final TractionSecurityManager_ security,
			final LabelName labelName)
	{
		return getInstance(security, labelName, getProject(labelName)).checkQ();
	}

	/**
	 * Performs the check implied by {@link #checkForLabelNameQ(TractionSecurityManager_, LabelName)}
	 * but throws a {@link MessageException} or {@link AuthenticationException} as appropriate.
	 *
	 * @param security
	 * @param labelName
	 * @throws AuthenticationException
	 * @throws MessageException
	 */
	public static final void checkForLabelNameX(final TractionSecurityManager_ security,
			final LabelName labelName) throws AuthenticationException, MessageException
	{
		getInstance(security, labelName, getProject(labelName)).checkX();
	}

	/**
	 * Returns true if reclassification is ALLOWED for the given {@link Project}.
	 *
	 * @param security Non-null TractionSecurityManager.
	 * @param project A Project, or null for any active project.
	 * @return Whether or not reclassification is allowed in the project.
	 */
	public static final boolean checkForProjectQ(final TractionSecurityManager_ security,
			final Project project)
	{
		return getInstance(security, null, project).checkQ();
	}

	/**
	 * Performs the check implied by {@link #checkForProjectQ(TractionSecurityManager_, Project)}
	 * but throws a {@link MessageException} or{@link AuthenticationException} as appropriate.
	 *
	 * @param security
	 * @param project
	 * @throws AuthenticationException
	 * @throws MessageException
	 */
	public static final void checkForProjectX(final TractionSecurityManager_ security,
			final Project project) throws AuthenticationException, MessageException
	{
		getInstance(security, null, project).checkX();
	}

	/**
	 * Returns null if the given label is null, otherwise returns the project associated with the label.
	 *
	 * @param labelName A {@link LabelName}, or null.
	 * @return The {@link Project} associated with the label, or null if there is no label.
	 */
	private static final Project getProject(final LabelName labelName)
	{
		if (labelName == null)
			return null;
		return labelName.getProject();
	}


	private static final ReclassifyPermission getInstance(
			final TractionSecurityManager_ security,
			final LabelName labelName, final Project project)
	{
		return new ReclassifyPermission(security, labelName, project);
	}


	private ReclassifyPermission(final TractionSecurityManager_ security,
			final LabelName labelName, final Project project)
	{
		// Fails with a NullPointerException named "security manager" instead of failing later
		// inside a check.
		Objects.requireNonNull(security, "security manager");
		this.security = security;

		this.labelName = labelName;
		this.project = project;
	}

	private final boolean checkQ()
	{
		return getStatus().isAllowed();
	}

	private final void checkX() throws AuthenticationException, MessageException
	{
		getStatus().throwException(security, labelName, project);
	}


	private final ReclassifyPermissionStatus getStatus()
	{
		return getStatusForLabelNameOrProject();
	}

	/**
	 * @return
	 *   The status for the project, further restricted if {@link #labelName} is not
	 *   null and its entry is not readable or it is {@link LabelName#isNew() new}
	 *   and may not be created.
	 */
	private final ReclassifyPermissionStatus getStatusForLabelNameOrProject()
	{
		final ReclassifyPermissionStatus forProject = getStatusForProject();
		// The label checks run only when the project check already allowed it, so a project denial
		// always wins over a label denial.
		if (labelName != null && forProject.isAllowed()) {
			final TractionId labelNameEntry = labelName.getTractionId();
			// A label without an entry skips the entry read check.
			if (labelNameEntry != null && !security.checkReadQ(labelNameEntry, PermissionsTestModerationMode.PERMISSION)) {
				return ReclassifyPermissionStatus.NO_READ_LABELNAME_ENTRY_PERMISSION;
			}

			// The create check uses the given project, which may be null when called from a
			// project-only path.
			if (labelName.isNew() && !security.checkCreateNewLabelsQ(project)) {
				return ReclassifyPermissionStatus.NO_CREATE_LABEL_PERMISSION_IN_PROJECT;
			}

			return forProject;
		}
		return forProject;
	}

	/**
	 * Determines whether the current user can reclassify entries in the
	 * project, or in any active project if there is none.
	 *
	 * @return The status.
	 */
	private final ReclassifyPermissionStatus getStatusForProject()
	{
		if (project == null) {
			return getStatusForNoProject();
		}

		// Access to the project decides between "no permission here" and "invalid or invisible
		// project", so a user without access is not told that the project exists.
		if (!security.checkPermissionQ(project, Permission.RECLASSIFY)) {
			if (security.checkAccessQ(project)) {
				return ReclassifyPermissionStatus.NO_RECLASSIFY_PERMISSION_IN_PROJECT;
			} else {
				return ReclassifyPermissionStatus.INVALID_OR_INVISIBLE_PROJECT;
			}
		}
		if (!security.checkSeeLabelsQ(project)) {
			if (security.checkAccessQ(project)) {
				return ReclassifyPermissionStatus.NO_READ_LABELS_PERMISSION_IN_PROJECT;
			} else {
				return ReclassifyPermissionStatus.INVALID_OR_INVISIBLE_PROJECT;
			}
		}

		// Active status is checked last, so a user lacking permissions gets a permission status
		// even when the project is inactive.
		if (!project.isActive())
			return ReclassifyPermissionStatus.INACTIVE_PROJECT;

		return ReclassifyPermissionStatus.ALLOWED;
	}

	private final ReclassifyPermissionStatus getStatusForNoProject()
	{
		/*
		 * Without a project, the user needs the permission in at least one active project.
		 */
		if (!security.getPermissions().hasActiveProject(Permission.RECLASSIFY)) {
			/* Not allowed to reclassify in any active project. */
			return ReclassifyPermissionStatus.NO_RECLASSIFY_PERMISSION_IN_ANY_ACTIVE_PROJECTS;
		}
		// Label visibility is checked without a project.
		if (!security.checkSeeLabelsQ((Project)null)) {
			return ReclassifyPermissionStatus.NO_READ_LABELS_PERMISSION_IN_ANY_ACTIVE_PROJECTS;
		}
		return ReclassifyPermissionStatus.ALLOWED;
	}


}
