package core.traction.sdk.security;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.BasicEntryMetadata;
import core.traction.journal.ReclassificationInfo;
import core.traction.journal.atom.TractionId_;
import core.traction.sdk.util.SecurityExceptionUtil;

import java.util.HashSet;
import java.util.List;

import tsi.sdk.TractionSecurityManager_;

/**
 * Decides whether one entry may be read by the current user, as a single status or as a thrown
 * exception. Instances are built per check and hold only the inputs.
 */
public final class ReadEntryPermission
{
	private final TractionSecurityManager_ security;
	private final TractionId id;

	private final PermissionsTestModerationMode mode;

	/** Tag change entries whose check is under way on this thread, so a cycle of them ends. */
	private static final ThreadLocal<HashSet<Long>> MRECAT_IN_CHECK = ThreadLocal.withInitial(HashSet::new);

	/**
	 * Determine if the entry indicated by the specified TractionId is visible
	 * to the user, whether it is a draft or a published entry.
	 * This is equivalent to {@code getInstance(security, id, mode).checkQ()}.
	 *
	 * @param security
	 * @param id
	 * @param mode
	 * @return true if visible
	 */
	public static final boolean checkQ(final TractionSecurityManager_ security,
			final TractionId id, final PermissionsTestModerationMode mode)
	{
		return getInstance(security, id, mode).checkQ();
	}

	/**
	 * Determine if the entry indicated by the specified TractionId is visible
	 * to the user and, if not, throw a {@link AuthenticationException}.
	 * This is equivalent to {@code getInstance(security, id, mode).checkX()}.
	 *
	 * @param security
	 * @param id
	 * @param mode
	 */
	public static final void checkX(final TractionSecurityManager_ security,
			final TractionId id, final PermissionsTestModerationMode mode) throws AuthenticationException
	{
		getInstance(security, id, mode).checkX();
	}

	/**
	 * Determine if the entry indicated by the specified fqmessid is visible to
	 * the user. The entry may be newly created but not yet
	 * published. Security rules for project access and label visibility still apply.
	 *
	 * @param fqmessid
	 * @param security
	 * @return the read permission status
	 */
	public static final ReadEntryPermissionStatus checkEntryVisibleToUser(
			final long fqmessid, final TractionSecurityManager_ security,
			final PermissionsTestModerationMode mode)
	{
		return checkEntryVisibleToUser(fqmessid, true, security, -1, false, mode);
	}

	/**
	 * Determine if the entry indicated by the specified fqmessid is visible to
	 * the user. The entry may be newly created but not yet
	 * published. Security rules for project access and label visibility still apply.
	 *
	 * If the entry is within the current project, then the project is considered
	 * readable exactly when {@code projGranted} is set.
	 *
	 * @param fqmessid
	 * @param useUpdatedVersion - If the value of {@code useUpdatedVersion} is {@code true} we check the permission with the updated entry, else with the original entry.
	 * @param security
	 * @param curProjId
	 * @param projGranted If the user has read permission to the current project space.
	 * @return the read permission status
	 */
	public static final ReadEntryPermissionStatus checkEntryVisibleToUser(
			final long fqmessid, final boolean useUpdatedVersion, final TractionSecurityManager_ security,
			final int curProjId, final boolean projGranted, final PermissionsTestModerationMode mode)
	{
		try {
			// When the project is readable, only the draft question remains. Otherwise a published
			// entry can still be reached through its author, a cross-label or a tag-change
			// operation.
			if (userCanReadProject(Engine.atoms.projectId(fqmessid), security, curProjId, projGranted)) {
				return check_is_draft_visible(fqmessid, useUpdatedVersion, security, true, mode);
			}

			/* Next, check if this is a published message. */
			ReadEntryPermissionStatus ret = check_is_draft_visible(fqmessid, useUpdatedVersion, security, false, mode);
			if (ret.isAllowed()) {
				final BasicEntryMetadata msg = Engine.meta.getBasicEntryMetadata(fqmessid, useUpdatedVersion, security.getRequestModerationParameters());
				// The metadata is loaded a second time here with the same arguments as the draft
				// check.
				return check_entry_visible_expensive(msg, security, curProjId, projGranted, mode);
			}
			return ret;
		} catch (final Exception e) {
			Debug.logInfo(Debug.sdk, e, "Denying permission to read "+fqmessid+" due to an unexpected error");
			return ReadEntryPermissionStatus.DENIED_XCP;
		}
	}

	public static final ReadEntryPermissionStatus checkEntryVisibleToUser(
			final BasicEntryMetadata msg,
			final TractionSecurityManager_ security, final int curProjId,
			final boolean projGranted, final PermissionsTestModerationMode mode)
	{
		try {
			if (userCanReadProject(msg.getProjectId(), security, curProjId, projGranted)) {
				return check_is_draft_visible(msg, security, true, mode);
			}

			/* Next, check if this is a published message. */
			ReadEntryPermissionStatus ret = check_is_draft_visible(msg, security, false, mode);
			if (ret.isAllowed()) {
				ret = check_entry_visible_expensive(msg, security, curProjId, projGranted, mode);
				return ret;
			}
			return ret;
		} catch (final Exception e) {
			Debug.logInfo(Debug.sdk, e, "Denying permission to read "+msg+" due to an unexpected error");
			return ReadEntryPermissionStatus.DENIED_XCP;
		}
	}

	private static final boolean is_author(final BasicEntryMetadata msg, final User user)
	{
		// A visitor never counts as author, even when the ids match.
		return msg.getAuthorId() == user.getId() && !user.isVisitor();
	}

	private static final boolean is_author(final long fqmessid, final User user)
	{
		try {
			// A missing entry makes the user not its author, rather than failing the check.
			return !user.isVisitor() && (Engine.meta.getAuthorId(fqmessid) == user.getId());
		} catch (final EntryOutOfRangeException e) {
			return false;
		}
	}

	private static final boolean is_author_of_latest_edit(final long fqmessid, final User user, final boolean isCorrectionsApplied)
	{
		long checkfqid = fqmessid;
		// When the metadata is warped to the latest version, authorship is taken from the latest
		// edit, so the last editor counts as owner of the draft.
		if (isCorrectionsApplied) {
			/*
			 * If the message passed does not have the latest edits, check the user
			 * against the users who made the latest edits.
			 */
			checkfqid = Engine.meta.getLatest(fqmessid);
		}
		return is_author(checkfqid, user);
	}


	private static final ReadEntryPermissionStatus check_is_draft_visible(
			final BasicEntryMetadata msg, final TractionSecurityManager_ security, final boolean hasRead,
			final PermissionsTestModerationMode mode) {
		boolean isDraft = false;
		// A warped entry counts as a draft only if no version of it was ever published. Otherwise
		// it is a draft when it is unpublished or not visible.
		if (msg.isWarpedToLatest()) {
			isDraft = !msg.hasPublishedVersion();
		} else {
			isDraft = !msg.isPublished() || !msg.isVisible();
		}
		if (isDraft) {
			/* Question to be answered, can the user see their own draft. */
			if (is_author_of_latest_edit(msg.getFqid(), security.getUser(), msg.isWarpedToLatest())) {
				boolean allowReadDrafts = true;
				// In REQUESTED_MODE the author sees their own draft only in draft preview mode; in
				// other modes the author sees it by default.
				if (mode == PermissionsTestModerationMode.REQUESTED_MODE) {
					allowReadDrafts = security.getRequestModerationParameters().isDraftPreviewMode();
				}
				// Project read already covers the author. Without it, READ_OWN in the entry's
				// project is still required.
				allowReadDrafts &= hasRead || security.checkReadOwnQ(Engine.atoms.getProject(msg.getProjectId()));
				// A refusal is DENIED_DRAFT only when the project is readable, meaning the entry
				// exists but is hidden as a draft; otherwise it is DENIED_READ.
				return allowReadDrafts ? ReadEntryPermissionStatus.ALLOWED_READ_OWN : hasRead ? ReadEntryPermissionStatus.DENIED_DRAFT : ReadEntryPermissionStatus.DENIED_READ;
			}
			/* Question to be answered, can the user see other drafts. */
			final Project msgProject = Engine.atoms.getProject(msg.getProjectId());
			final boolean allowReadDrafts;
			if (mode == PermissionsTestModerationMode.REQUESTED_MODE) {
				allowReadDrafts = security.getRequestModerationParameters().isDraftPreviewMode(msgProject, null);
			} else if (msgProject.isDraftPublishEnabled()) {
				allowReadDrafts = security.checkReadDraftsQ(msgProject);
			} else {
				allowReadDrafts = security.checkReadQ(msgProject);
			}

			return allowReadDrafts ? ReadEntryPermissionStatus.ALLOWED_READ_DRAFTS : hasRead ? ReadEntryPermissionStatus.DENIED_DRAFT : ReadEntryPermissionStatus.DENIED_READ;
		}
		// ALLOWED_SO_FAR is positive, so the caller has to run the later checks before trusting
		// it.
		return hasRead ? ReadEntryPermissionStatus.ALLOWED_READ : ReadEntryPermissionStatus.ALLOWED_SO_FAR;
	}

	private static final ReadEntryPermissionStatus check_is_draft_visible(
			final long fqmessid, final boolean useUpdatedVersion,
			final TractionSecurityManager_ security, final boolean hasRead, final PermissionsTestModerationMode mode)
	{
		try {
			return check_is_draft_visible(Engine.meta.getBasicEntryMetadata(fqmessid, useUpdatedVersion, security.getRequestModerationParameters()), security, hasRead, mode);
		} catch (final EntryOutOfRangeException eore) {
			return ReadEntryPermissionStatus.DENIED_XCP;
		}
	}

	/**
	 * Checked in order of cost: authorship with READ_OWN, then project access plus a visible
	 * cross-label, then, for type 3 only, the targets and labels of the operation.
	 */
	private static final ReadEntryPermissionStatus check_entry_visible_expensive(
			final BasicEntryMetadata msg, final TractionSecurityManager_ security,
			final int curProjId, final boolean projGranted, final PermissionsTestModerationMode mode)
	{
		ReadEntryPermissionStatus ret = ReadEntryPermissionStatus.DENIED_READ;

		/* The author may read the entry with READ_OWN in its project. */
		if (is_author(msg, security.getUser()) && security.checkPermissionQ(Engine.atoms.getProject(msg.getProjectId()), Permission.READ_OWN)) {
			ret = ReadEntryPermissionStatus.ALLOWED_READ_OWN;
		}
		if (!ret.isAllowed()) {
			/* Check if the user should be able to see this entry. */
			ret = checkEntryVisibleToUser_checkCategories(msg, security, msg.getProjectId(), mode);
			if (!ret.isAllowed()) {
				/* Entry type 3 is a multiple-entry tag change operation. */
				if (msg.getType() == 3) {
					ret = check_mrecat_visible(msg, security, curProjId, projGranted);
				}
			}
		}
		return ret;
	}

	private static final ReadEntryPermissionStatus check_mrecat_visible(final BasicEntryMetadata msg, final TractionSecurityManager_ security,
			final int curProjId, final boolean projGranted)
	{
		// An entry already under check further up (a cycle of tag changes) gives no permission.
		if (!MRECAT_IN_CHECK.get().add(msg.getFqid()))
			return ReadEntryPermissionStatus.DENIED_READ;
		try {
			// Targets are checked in PERMISSION mode whatever mode the outer call used.
			final PermissionsTestModerationMode mode = PermissionsTestModerationMode.PERMISSION;

			// Seeded with the entry's own id so a target pointing back at this entry is skipped
			// and cannot recurse into the same check.
			final HashSet<Long> checked = new HashSet<>();
			checked.add(msg.getFqid());

			boolean canSeeLabels = false;
			boolean canSeeTargets = false;
			final List<? extends ReclassificationInfo> recatInfo = msg.getReclassificationInfo();
			// An operation with no reclassification info is treated as unreadable.
			if (recatInfo == null)
				return ReadEntryPermissionStatus.DENIED_READ;

			for (final ReclassificationInfo r : recatInfo) {
				if (!canSeeTargets) {
					final long targetFqid = r.getTargetFqid();
					if (!checked.contains(targetFqid)) {
						checked.add(targetFqid);
						ReadEntryPermissionStatus perm = checkEntryVisibleToUser(targetFqid, true, security, curProjId, projGranted, mode);
						if (perm.isAllowed()) {
							canSeeTargets = true;
						}
					}
				}
				if (!canSeeLabels) {
					final LabelName labelname = Engine.atoms.getLabelName(r.getLabelId());
					if (!labelname.isSystem() && userCanReadProject(labelname.getProject().getId(), security, curProjId, projGranted)) {
						canSeeLabels = true;
					}
				}
				// Both conditions may be met by different records; the loop stops as soon as both
				// hold.
				if (canSeeTargets && canSeeLabels) {
					return ReadEntryPermissionStatus.ALLOWED_MRECAT;
				}
			}

			return ReadEntryPermissionStatus.DENIED_READ;
		} catch (final Exception e) {
			Debug.logWarning(Debug.sdk, e, "Failed to check permissions for multiple tag change operation");
			return ReadEntryPermissionStatus.DENIED_XCP;
		} finally {
			MRECAT_IN_CHECK.get().remove(msg.getFqid());
		}
	}

	/**
	 * When the entry is in the current project, the caller's projGranted is used and no lookup
	 * happens; any other project is asked of the security manager.
	 */
	private static final boolean userCanReadProject(final int entryProjectId,
			final TractionSecurityManager_ security, final int curProjId,
			final boolean canReadCurProj)
	{
		final int quick = quickProjectCheck(entryProjectId, curProjId, canReadCurProj);
		if (quick == -1) {
			return security.checkReadQ(Engine.atoms.getProject(entryProjectId));
		}
		if (quick == 1) {
			return true;
		}
		return false;
	}

	private static final boolean userCanAccessProject(final int entryProjectId,
			final TractionSecurityManager_ security)
	{
		return security.checkAccessQ(Engine.atoms.getProject(entryProjectId));
	}

	/**
	 * Returns 1 when the current project is readable, 0 when it is the current project but not
	 * readable, and -1 when the entry is in another project.
	 */
	private static final int quickProjectCheck(final int entryProjectId,
			final int curProjId, final boolean canReadCurProj)
	{
		if (entryProjectId == curProjId) {
			if (canReadCurProj) {
				return 1;
			}
			return 0;
		}
		return -1;
	}

	private static final ReadEntryPermissionStatus checkEntryVisibleToUser_checkCategories(final BasicEntryMetadata msg,
			final TractionSecurityManager_ security, final int entryProjId,
			final PermissionsTestModerationMode mode)
	{
		// Having no access to the project at all gives DENIED_ACCESS, which is reported
		// differently from a plain read denial.
		if (!userCanAccessProject(msg.getProjectId(), security))
			return ReadEntryPermissionStatus.DENIED_ACCESS;

		if (msg.isVisiblyCrossLabeled(security))
			return ReadEntryPermissionStatus.ALLOWED_LABEL;
		return ReadEntryPermissionStatus.DENIED_READ;
	}


	private ReadEntryPermission(final TractionSecurityManager_ security, final TractionId id, final PermissionsTestModerationMode mode)
	{
		this.security = security;
		this.id = id;
		this.mode = mode;
	}

	private final ReadEntryPermissionStatus getReadEntryPermissionStatus()
	{
		// This assumes every TractionId passed in is a TractionId_.
		return checkEntryVisibleToUser(((TractionId_) id).fqid(), security, mode);
	}

	private static final ReadEntryPermission getInstance(final TractionSecurityManager_ security,
			final TractionId id, final PermissionsTestModerationMode mode)
	{
		return new ReadEntryPermission(security, id, mode);
	}

	private final boolean checkQ()
	{
		// A null id is tested as plain read with no project.
		if (id == null) {
			/* Without an id there is no project, so read is tested without one. */
			return security.checkReadQ((Project)null);
		}
		if (id.isValid()) {
			return getReadEntryPermissionStatus().isAllowed();
		}
		return false;
	}

	private final void checkX() throws AuthenticationException
	{
		if (id == null) {
			/* Without an id there is no project, so read is tested without one. */
			security.checkReadX((Project)null);
			return;
		}
		// An invalid id is reported as a project access denial, not as an entry denial.
		if (!id.isValid()) {

			throw SecurityExceptionUtil.projectAccessDeniedException(security.getUser());
		}
		getReadEntryPermissionStatus().enforceSecurityOnly(security.getUser(), id);
	}
}
