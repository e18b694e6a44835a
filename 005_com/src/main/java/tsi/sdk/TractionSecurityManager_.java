/*
 * Answers allow-or-deny questions about what one user may do on the server, its projects, entries,
 * labels, files and accounts. Each check comes in two forms: a Q method that returns a boolean and
 * an X method that throws an exception chosen to match how much the user may see. Simple checks go
 * through checkPermissionQ to a Permissions object, which is loaded again from the user directory
 * on every call. ACCESS results are cached per project id for the life of this instance.
 * Entry-level rules are handed to helper permission classes, which receive this manager so they
 * can call back into its checks.
 */
package tsi.sdk;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserContext;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.Permissions;
import com.bralatix.sdk.admin.PermissionsManager;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.edit.NamingCollisionException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.mail.MailConfigurationException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.DocumentType;
import com.bralatix.sdk.util.RequestTask;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.search.AttachmentType;
import com.bralatix.search.EntryType;
import com.bralatix.search.FileType;
import com.bralatix.search.ProjectShareType;
import com.tractionsoftware.commons.util.function.FunctionsUtil;

import core.traction.Engine;
import core.traction.journal.EntryInfo;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;
import core.traction.sdk.AbstractJournal;
import core.traction.sdk.ViewGenUtil_;
import core.traction.sdk.security.AuthorPermission;
import core.traction.sdk.security.CommentPermission;
import core.traction.sdk.security.EditEntryPermission;
import core.traction.sdk.security.EditExactEntryPermission;
import core.traction.sdk.security.FilePermission;
import core.traction.sdk.security.ModerateEntryPermission;
import core.traction.sdk.security.MovePermission;
import core.traction.sdk.security.ReadEntryPermission;
import core.traction.sdk.security.UserAdminPermission;
import core.traction.sdk.util.PermissionsUtil;
import core.traction.sdk.util.SecurityExceptionUtil;
import core.traction.util.task.RequestTaskService;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import tsi.admin.ServerAdmin;
import tsi.admin.UserAdmin;
import tsi.auth.AuthProvider;
import tsi.auth.pluggable.OwnerPermissions;
import tsi.file.webdav.slide.MigrateFilesToWebdav;
import tsi.http.TsiServletRequest;
import tsi.sdk.admin.principal.Owner;
import tsi.sdk.admin.principal.Superuser;
import tsi.sdk.admin.principal.TractionGroup;
import tsi.util.ThreadLocalData_;
import tsi.view.EntryPermission;

/**
 * Bound to one UserContext. Two instances are equal when they serve the same user, whatever their
 * contexts.
 */
public class TractionSecurityManager_ extends TractionSecurityManager
{
	/**
	 * Supplies the user for every check. It also decides whether a request is at hand: a Context_
	 * carries one, and any other context falls back to the thread-local request.
	 */
	private final UserContext userContext;
	/**
	 * Read once from the user at construction. Later permission loads and the principal-details
	 * check use this copy, not the user's current principal.
	 */
	private final Principal principal;

	/**
	 * A fresh array is returned on each call, so a caller that changes it cannot affect later
	 * checks. With a null entry id, holding any of these in an active project counts as being able
	 * to edit.
	 */
	private final static Permission[] editPermissions()
	{
		return new Permission[] { Permission.EDIT_LOCKED, Permission.EDIT, Permission.EDIT_OWN };
	}

	/**
	 * Holding any one of these permissions on the project is enough to manage page names, as long
	 * as the license also permits writes.
	 */
	public final static Permission[] manageNamesPermissions()
	{
		return new Permission[] { Permission.AUTHOR, Permission.EDIT_OWN, Permission.EDIT };
	}

	/**
	 * A broad set of permissions: any role that reads, comments, authors, edits or reclassifies in
	 * a project may see its labels.
	 */
	protected final static Permission[] seeLabelsPermissions()
	{
		return new Permission[] { Permission.READ_OWN, Permission.READ, Permission.COMMENT, Permission.AUTHOR, Permission.AUTHOR_EMAIL,
				Permission.EDIT_OWN, Permission.EDIT, Permission.RECLASSIFY };
	}

	/**
	 * A narrower set than seeLabelsPermissions: only the two read permissions count for reading
	 * labels.
	 */
	protected final static Permission[] readLabelPermissions()
	{
		return new Permission[] { Permission.READ_OWN, Permission.READ };
	}

	/**
	 * Used by publish and unpublish when this manager's context is a Context_. The
	 * unpublished-parent test runs directly against that context's request.
	 */
	private final static class CurrentUserUnpublishedParentCheck implements Predicate<EntryInfo<?, ?, ?, ?, ?, ?, ?>>
	{
		private final Context_ ctx;

		private CurrentUserUnpublishedParentCheck(Context_ ctx)
		{
			this.ctx = ctx;
		}

		/**
		 * @see java.util.function.Predicate#test(java.lang.Object)
		 */
		@Override
		public final boolean test(EntryInfo<?, ?, ?, ?, ?, ?, ?> entryInfo)
		{
			// The request is read at test time, so the predicate reflects the context's current
			// request.
			return entryInfo.hasUnpublishedParent(ctx.jreq());
		}
	}

	/**
	 * Used when the context has no request of its own. Each test forks a RequestTask as the given
	 * user and reads back the flag the task wrote.
	 */
	private final static class OtherUserUnpublishedParentCheck
			implements Predicate<EntryInfo<?, ?, ?, ?, ?, ?, ?>>, RequestTask
	{
		private final User_ asUser;
		/**
		 * Starts true, and execute overwrites it only after a successful entry lookup. If the
		 * lookup throws EntryOutOfRangeException, the value already held is kept, which is true on
		 * a first call.
		 */
		private volatile boolean fail = true;
		/**
		 * Carries the entry id from test into execute, which takes no arguments of its own.
		 */
		private volatile long fqid;

		private OtherUserUnpublishedParentCheck(User_ asUser)
		{
			this.asUser = asUser;
		}

		/**
		 * @see java.util.function.Predicate#test(java.lang.Object)
		 */
		@Override
		public final boolean test(EntryInfo<?, ?, ?, ?, ?, ?, ?> entryInfo)
		{
			this.fqid = entryInfo.getFqid();

			// The entry lookup runs inside a task forked as asUser, so it gets that user's default
			// journal request.
			RequestTaskService.forkAsUser(this, asUser);

			// Returns whatever execute has stored by the time forkAsUser returns.
			return this.fail;
		}

		@Override
		public final void execute(Context context)
		{
			try
			{
				// Looks up the entry again by fqid and asks whether any parent is unpublished,
				// using the forked context's default journal request.
				fail = Engine.meta.getEntryInfo(fqid)
						.hasUnpublishedParent(
								(JournalRequest_) context.getDefaultJournalRequest());
			}
			catch (EntryOutOfRangeException e)
			{
				Debug.logError(e, "Failed to check for unpublished parent entry");
			}
		}

		@Override
		public final void onError(Exception e)
		{
			Debug.logError(e, "Failed to check for unpublished parent entry");
		}

		@Override
		public final void onSuccessfulCompletion()
		{
		}

		@Override
		public final String getId()
		{
			// Prefixes the current thread's name so the forked task can be told apart per calling
			// thread.
			return Thread.currentThread().getName() + "-OtherUserUnpublishedParentCheck-";
		}
	}

	// cache of the can/cannot ACCESS lookups per project id for this user
	private final class AccessPermissionTestCache
	{
		/**
		 * Each project id lands in at most one of these sets. Once a result is cached it is never
		 * looked up again for this instance, so later permission changes are not seen here.
		 */
		private final Set<Short> can_access_by_projid = new HashSet<Short>();
		private final Set<Short> cannot_access_by_projid = new HashSet<Short>();

		/**
		 * Checks both caches first and calls checkPermissionQ only when the id is in neither. The
		 * result is then stored in the matching set. Example: the first call for project 7 does
		 * the permission lookup, and a second call answers from a set.
		 */
		public final boolean checkAccessPROJID(short projectId)
		{
			Short pid = projectId;

			if (can_access_by_projid.contains(pid))
				return true;

			if (cannot_access_by_projid.contains(pid))
				return false;

			// Goes through the outer manager's permission lookup. The boolean is only ever stored
			// in the sets; no exception is cached.
			boolean access = checkPermissionQ(Engine.atoms.getProject(projectId), Permission.ACCESS);

			if (access)
				can_access_by_projid.add(pid);
			else
				cannot_access_by_projid.add(pid);

			return access;
		}
	}

	/**
	 * One cache per manager instance, so cached results are tied to this manager's user.
	 */
	private final AccessPermissionTestCache accessPermTestCache = new AccessPermissionTestCache();

	public TractionSecurityManager_(UserContext userContext)
	{
		this.userContext = userContext;
		// Reads the principal eagerly, so the user must already be set on the context when this
		// manager is built.
		this.principal = userContext.getUser().getPrincipal();
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object other)
	{
		// Compares only the users, matching hashCode below, which also uses only the user.
		if (other instanceof TractionSecurityManager_)
		{
			return this.user().equals(((TractionSecurityManager_) other).user());
		}

		return false;
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		// Derived from the user alone, so equal managers always give equal hash codes.
		return 31 * this.user().hashCode();
	}

	@Override
	public final User getUser()
	{
		return user();
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return "TractionSecurityManager [" + getClass().getName() + "] for " + user();
	}

	@Override
	public Permissions getPermissions()
	{
		// Nothing is stored: each permission check rebuilds or fetches the Permissions from the
		// user directory.
		return getPermissionsFromUserDirectoryPermissionsManager();
	}

	@Override
	public final boolean checkPermissionQ(Permission permission)
	{
		// A null permission is treated as granted here. The project overload below does the
		// opposite: it logs a warning and denies.
		if (permission == null)
			return true;

		// A project-scoped permission asked without a project becomes a question about any active
		// project, through the null-project branch below.
		if (permission.isProjectPermission())
			return checkPermissionQ((Project) null, permission);

		return getPermissions().hasPermission(permission);
	}

	@Override
	public final void checkPermissionX(Permission permission)
			throws AuthenticationException
	{
		if (!checkPermissionQ(permission))
			throw SecurityExceptionUtil.accessDeniedException(getUser());
	}

	@Override
	public final boolean checkPermissionQ(Project project, Permission permission)
	{
		// Here a missing permission denies. This differs from the server-level overload above,
		// which treats null as granted.
		if (permission == null)
		{
			Debug.logWarning("No permission supplied for call to checkPermissionQ.");
			return false;
		}

		// A server permission ignores the project and goes back to the server-level check.
		if (permission.isServerPermission())
			return checkPermissionQ(permission);
		else if (isInvalid(project))
			return false;
		else
		{
			// A null project asks whether the permission holds in at least one active project.
			// Example: READ with project null is true when the user can read any one active
			// project.
			if (project != null)
				return getPermissions().hasPermission(project, permission);
			else
				return getPermissions().hasActiveProject(permission);
		}
	}

	@Override
	public final void checkPermissionX(Project project, Permission permission)
			throws AuthenticationException
	{
		if (!checkPermissionQ(project, permission))
			throw SecurityExceptionUtil.accessDeniedException(getUser());
	}

	@Override
	public final boolean checkAnyPermissionQ(Project project, Permission[] permissions)
	{
		// As with single permissions, a null project means any active project, here with any one
		// of the listed permissions.
		if (project != null)
			return getPermissions().hasAnyPermission(project, permissions);
		else
			return hasAnyActiveProjectQ(permissions);
	}

	@Override
	public final void checkAnyPermissionX(Project project, Permission[] permissions)
			throws AuthenticationException
	{
		if (!checkAnyPermissionQ(project, permissions))
			throw SecurityExceptionUtil.accessDeniedException(getUser());
	}

	@Override
	public final boolean hasActiveProjectQ(Permission permission)
	{
		return getPermissions().hasActiveProject(permission);
	}

	@Override
	public final void hasActiveProjectX(Permission permission)
			throws AuthenticationException
	{
		if (!hasActiveProjectQ(permission))
			throw SecurityExceptionUtil.accessDeniedException(getUser());
	}

	@Override
	public final void hasAnyActiveProjectX(Permission[] permissions)
			throws AuthenticationException
	{
		if (!hasAnyActiveProjectQ(permissions))
			throw SecurityExceptionUtil.accessDeniedException(getUser());
	}

	@Override
	public final boolean hasAnyActiveProjectQ(Permission[] permissions)
	{
		return getPermissions().hasAnyActiveProject(permissions);
	}

	@Override
	public final boolean checkBrowserIdQ(Context context)
	{
		// Compares the request's browserid URL parameter with the value held by the context.
		// Passing a context that is not a Context_ fails the cast.
		return ((Context_) context).browserIdMatches(context.getUrl().getParameter("browserid"));
	}

	@Override
	public final void checkBrowserIdX(Context context)
			throws TractionRuntimeException
	{
		if (checkBrowserIdQ(context))
			return;

		// Logs the mismatch before throwing a friendly, localized invalid-condition exception
		// instead of an access-denied one.
		Debug.log
				.println("FAILED to match BrowserID cookie with browserid form field. Possible CSRF attack.");
		throw SecurityExceptionUtil.customInvalidConditionFriendlyException(i18n
				.core("TSM_browserid_verification_failure"));
	}

	@Override
	public final void checkNamedAccountX()
			throws AuthenticationException
	{
		// Throws for any user that is not a named account.
		if (!getUser().isNamedAccount())
			throw SecurityExceptionUtil.accessDeniedException(getUser());
	}

	@Override
	public final boolean checkReadQ(TractionId id)
	{
		// The single-argument read checks use CheckDraft.MODE for draft handling. Label checks
		// further down pass CheckDraft.PERMISSION instead.
		return checkReadQ(id, CheckDraft.MODE);
	}

	@Override
	public final void checkReadX(TractionId id)
			throws AuthenticationException
	{
		checkReadX(id, CheckDraft.MODE);
	}

	@Override
	public final boolean checkReadQ(Project target)
	{
		return checkPermissionQ(target, Permission.READ);
	}

	@Override
	public final boolean checkReadQ(String documentId)
	{
		// Parses the document id into a search document type and sends it to the matching read
		// check. An unknown type or an unmatched subclass denies.
		DocumentType type = AbstractJournal.getDocumentType(documentId);

		if (type == null)
		{
			return false;
		}
		else if (type instanceof EntryType)
		{
			return checkReadQ(((EntryType) type).getTractionId(documentId));
		}
		else if (type instanceof AttachmentType)
		{
			// An attachment is readable only when the entry that owns it is readable, and its id
			// must parse and be valid.
			TractionId entryId = AttachmentType.getTractionId(documentId);
			if (entryId == null || !entryId.isValid())
				return false;

			return checkReadQ(entryId);
		}
		else if (type instanceof ProjectShareType)
		{
			// Shared project documents need SHARE_READ on the project named in the id, not READ.
			return checkPermissionQ(Engine.atoms.getProject(type.getProjectId(documentId)),
					Permission.SHARE_READ);
		}
		else if (type instanceof FileType)
		{
			String url = FileType.getUrl(documentId);

			if (url == null)
				return false;

			// File documents are checked by URL through checkFileQ, which also honours the
			// migration shortcut.
			return checkFileQ(url, Permission.READ);
		}
		return false;
	}

	@Override
	public final void checkReadX(Project target)
			throws AuthenticationException
	{
		// A null project asks for READ in any active project and throws the generic denial. A real
		// project that fails throws the project-specific exception.
		if (target == null)
		{
			this.checkPermissionX((Project) null, Permission.READ);
		}
		else if (!checkReadQ(target))
			throw SecurityExceptionUtil.projectAccessDeniedException(user());
	}

	@Override
	public final boolean checkReadOwnQ(Project target)
	{
		return checkPermissionQ(target, Permission.READ_OWN);
	}

	@Override
	public final void checkReadOwnX(Project target)
			throws AuthenticationException
	{
		checkPermissionX(target, Permission.READ_OWN);
	}

	@Override
	public final boolean checkReadHistoryQ(TractionId id)
	{
		// Checked in order: a valid id, then entry visibility with draft handling by permission,
		// then READ_HISTORY on the project. Only when all of these fail to grant does the author
		// path below run.
		if (id == null || !id.isValid())
			return false;
		else if (!EntryPermission.checkEntryVisibleToUser(id.getFqid(), this,
				CheckDraft.PERMISSION).isAllowed())
			return false;
		else if (checkPermissionQ(id.getProject(), Permission.READ_HISTORY))
			return true;

		try
		{
			// Authors may read their own entry's history with EDIT_OWN even without READ_HISTORY.
			// An entry that cannot be found denies.
			int authorId = Engine.meta.getAuthorId(id.getFqid());
			if (authorId != getUser().getId())
				return false;
			else if (!checkPermissionQ(id.getProject(), Permission.EDIT_OWN))
				return false;

			return true;
		}
		catch (EntryOutOfRangeException e)
		{
			return false;
		}
	}

	@Override
	public final void checkReadHistoryX(TractionId id)
			throws AuthenticationException
	{
		// throw different exceptions depending on the level of access
		if (id == null)
		{
			// checkReadHistoryQ returns false for a null id, so this branch always ends in the
			// generic access-denied exception.
			if (checkReadHistoryQ((TractionId) null))
				return;
			throw SecurityExceptionUtil.accessDeniedException(getUser());
		}

		if (checkReadHistoryQ(id))
			return;

		// Exceptions get more specific with how much the user may see: history denied if the entry
		// is readable, entry denied if the project is accessible, otherwise a generic denial.
		if (checkReadQ(id))
		{
			throw SecurityExceptionUtil.entryHistoryAccessDeniedException(getUser(), id);
		}

		if (checkAccessQ(id.getProject()))
		{
			throw SecurityExceptionUtil.entryAccessDeniedException(getUser(), id);
		}

		throw SecurityExceptionUtil.accessDeniedException(getUser());
	}

	@Override
	public final boolean checkSeeLabelsQ(Project project)
	{
		// Each call builds its own array, and any one permission from it is enough. A null project
		// means any active project.
		return checkAnyPermissionQ(project, seeLabelsPermissions());
	}

	@Override
	public final boolean checkReadLabelsQ(Project project)
	{
		return checkAnyPermissionQ(project, readLabelPermissions());
	}

	@Override
	public final boolean checkReadDraftQ(TractionId id)
	{
		if (id == null)
			return false;

		// READ_DRAFTS on the project reads any draft. Without it, the user must be the author of
		// the entry's latest version and hold READ_OWN.
		Project project = id.getProject();
		if (checkPermissionQ(project, Permission.READ_DRAFTS))
			return true;

		try
		{
			// Authorship is taken from the latest version of the entry, not from the fqid that was
			// passed in.
			long latestfqid = Engine.meta.getLatest(id.getFqid());
			boolean isAuthor = Engine.meta.getAuthorId(latestfqid) == getUser().getId();

			if (!isAuthor)
				return false;

			if (!checkReadOwnQ(project))
				return false;

			return true;

		}
		catch (EntryOutOfRangeException e)
		{
			return false;
		}
	}

	@Override
	public final void checkReadDraftX(TractionId id)
			throws AuthenticationException
	{
		if (!this.checkReadDraftQ(id))
			throw SecurityExceptionUtil.accessDeniedException(getUser());
	}

	@Override
	public final boolean checkReadDraftsQ(Project project)
	{
		return checkPermissionQ(project, Permission.READ_DRAFTS);
	}

	@Override
	public final void checkReadDraftsX(Project project)
			throws AuthenticationException
	{
		if (!this.checkReadDraftsQ(project))
			throw SecurityExceptionUtil.accessDeniedException(getUser());
	}

	@Override
	public final boolean checkAuthorQ(Project target)
	{
		return AuthorPermission.checkQ(this, target);
	}

	@Override
	public final void checkAuthorX(Project target)
			throws AuthenticationException
	{
		AuthorPermission.checkX(this, target);
	}

	@Override
	public final boolean checkEditQ(TractionId id)
	{
		if (id == null)
		{
			// A null id asks whether the user holds EDIT_LOCKED, EDIT or EDIT_OWN in any active
			// project.
			return hasAnyActiveProjectQ(editPermissions());
		}

		return EditEntryPermission.checkQ(this, id);
	}

	@Override
	public final void checkEditX(TractionId id)
			throws AuthenticationException, LicenseException, MessageException
	{
		if (id == null)
		{
			this.hasAnyActiveProjectX(editPermissions());
		} else
			EditEntryPermission.checkX(this, id);
	}

	@Override
	public final boolean checkEditQ(Project project)
	{
		// A valid but inactive project denies. An invalid one falls through and is denied by
		// checkPermissionQ.
		return checkSimpleActiveAndPermissionQ(project, Permission.EDIT);
	}

	@Override
	public final void checkEditX(Project target)
			throws AuthenticationException, LicenseException, MessageException
	{
		// Hands off to the private checkEditX below, which also checks project access and the
		// write license.
		checkEditX(target, Permission.EDIT);
	}

	@Override
	public final boolean checkEditExactQ(TractionId id)
	{
		if (id == null)
			return hasAnyActiveProjectQ(editPermissions());
		else
			return EditExactEntryPermission.checkQ(this, id);
	}

	@Override
	public final void checkEditExactX(TractionId id)
			throws AuthenticationException, LicenseException, MessageException
	{
		if (id == null)
			hasAnyActiveProjectX(editPermissions());
		else
			EditExactEntryPermission.checkX(this, id);
	}

	@Override
	public final boolean checkEditLockedQ(Project project)
	{
		return checkPermissionQ(project, Permission.EDIT_LOCKED);
	}

	@Override
	public final void checkEditLockedX(Project target)
			throws AuthenticationException, LicenseException, MessageException
	{
		// Uses the same private path as checkEditX, only with EDIT_LOCKED as the permission.
		checkEditX(target, Permission.EDIT_LOCKED);
	}

	@Override
	public final boolean checkCommentQ(TractionId target, Project destination)
	{
		return CommentPermission.checkForEntryQ(this, target, destination, false);
	}

	@Override
	public final void checkCommentX(TractionId target, Project destination)
			throws AuthenticationException
	{
		CommentPermission.checkForEntryX(this, target, destination, false);
	}

	@Override
	public final boolean checkPostCommentQ(Project target)
	{
		// Posting to a project passes no entry and publishOnSubmit false.
		return CommentPermission.checkForProjectQ(this, target, null, false);
	}

	@Override
	public final void checkPostCommentX(Project target, Collection<Project> destprojs)
			throws AuthenticationException
	{
		CommentPermission.checkForProjectX(this, target, null, false, destprojs);
	}

	@Override
	public final boolean checkCommentQ(TractionId target, Project destination, boolean publishOnSubmit)
	{
		return CommentPermission.checkForEntryQ(this, target, destination, publishOnSubmit);
	}

	@Override
	public final void checkCommentX(TractionId target, Project destination, boolean publishOnSubmit)
			throws AuthenticationException
	{
		CommentPermission.checkForEntryX(this, target, destination, publishOnSubmit);
	}

	@Override
	public final boolean checkReclassifyQ(LabelName label)
	{
		// A null label becomes the project-less form, meaning reclassify rights in any active
		// project.
		if (label == null)
			return checkReclassifyQ((Project) null);

		Project project = label.getProject();
		if (!this.checkReclassifyQ(project))
			return false;

		TractionId labelNameEntry = label.getTractionId();
		// A label backed by an entry also needs that entry to be readable.
		if (labelNameEntry != null)
		{
			if (!checkReadQ(labelNameEntry))
				return false;
		}

		// A label that does not exist yet also needs CREATELABEL in its project.
		if (label.isNew() && !checkCreateNewLabelsQ(project))
			return false;

		return true;
	}

	@Override
	public final void checkReclassifyX(LabelName label)
			throws AuthenticationException
	{
		if (label == null)
		{
			this.checkReclassifyX((Project) null);
			return;
		}

		Project project = label.getProject();
		this.checkReclassifyX(project);

		TractionId labelNameEntry = label.getTractionId();
		if (labelNameEntry != null)
		{
			checkReadX(labelNameEntry);
		}

		if (label.isNew() && !checkCreateNewLabelsQ(project))
			throw SecurityExceptionUtil.createNewLabelNameNotPermittedInProjectException(getUser(),
					project);
	}

	/**
	 * A project needs RECLASSIFY and read-labels rights. With no project, AUTHOR or RECLASSIFY in
	 * any active project is enough.
	 */
	@Override
	public final boolean checkReclassifyQ(Project project)
	{
		// standard access and read labels
		if (project != null)
			return checkPermissionQ(project, Permission.RECLASSIFY) && checkReadLabelsQ(project);

		// project == null means: 'can we reclassify in any active project'
		return getPermissions().hasAnyActiveProject(new Permission[] { Permission.AUTHOR, Permission.RECLASSIFY });
	}

	@Override
	public final void checkReclassifyX(Project project)
			throws AuthenticationException
	{
		if (project == null)
		{
			if (!checkReclassifyQ((Project) null))
				throw SecurityExceptionUtil.reclassifyNotPermittedException(getUser());

			return;
		}

		// An invalid project skips the active and accessible test. It is then rejected by
		// checkAccessQ below, which denies invalid projects.
		if (isValid(project))
			checkActiveAccessibleProjectX(project);

		if (!checkAccessQ(project))
			throw SecurityExceptionUtil.accessDeniedException(getUser());

		if (!checkReclassifyQ(project))
			throw SecurityExceptionUtil.reclassifyNotPermittedInProjectException(getUser(),
					project);
	}

	@Override
	public final boolean checkCreateNewLabelsQ(Project project)
	{
		return checkPermissionQ(project, Permission.CREATELABEL);
	}

	/**
	 * Test if the given entry can be erased by this user: either ERASE in its (active) project,
	 * or ERASE_OWN when the user is the entry's author.
	 */
	@Override
	public final boolean checkEraseQ(TractionId id)
	{
		// The order matters: a valid id is needed before getProject, and an inactive project
		// denies even a user holding ERASE.
		if (id == null)
			return false;

		if (!id.isValid())
			return false;

		Project project = id.getProject();
		if (!project.isActive())
			return false;

		if (checkPermissionQ(project, Permission.ERASE))
			return true;
		else
		{
			try
			{
				// Only the author of this exact version may use ERASE_OWN. An unknown entry denies
				// instead of throwing.
				int authorId = Engine.meta.getAuthorId(id.getFqid());
				if (authorId != getUser().getId())
					return false;
				else
					return checkPermissionQ(project, Permission.ERASE_OWN);
			}
			catch (EntryOutOfRangeException e)
			{
				return false;
			}
		}
	}

	/**
	 * Check if entry can be erased (either all entries, or entries authored by the current user).
	 */
	@Override
	public final void checkEraseX(TractionId id)
			throws AuthenticationException
	{
		if (id == null)
			throw SecurityExceptionUtil.genericNoTargetException();

		// Unlike the Q form, this also requires the project to be accessible, not just active. A
		// missing entry throws no-such-entry instead of a denial.
		if (!id.isValid())
			throw SecurityExceptionUtil.operationNotPermittedException(getUser());

		Project project = id.getProject();

		checkActiveAccessibleProjectX(project);

		if (checkPermissionQ(project, Permission.ERASE))
			return;
		else
		{
			try
			{
				int authorId = Engine.meta.getAuthorId(id.getFqid());
				if (authorId == getUser().getId())
				{
					if (checkPermissionQ(project, Permission.ERASE_OWN))
						return;
				}
			}
			catch (EntryOutOfRangeException e)
			{
				throw SecurityExceptionUtil.noSuchEntryException(id);
			}
		}

		throw SecurityExceptionUtil.operationNotPermittedException(getUser());
	}

	@Override
	public final boolean checkMoveQ(TractionId sourceEntryId, Project destinationProject)
	{
		if (sourceEntryId == null)
			return false;

		return MovePermission.checkQ(this, sourceEntryId, destinationProject);
	}

	@Override
	public final void checkMoveX(TractionId sourceEntryId, Project destinationProject)
			throws AuthenticationException, MessageException, LicenseException
	{
		if (sourceEntryId == null)
			throw SecurityExceptionUtil.genericNoTargetException();

		MovePermission.checkX(this, sourceEntryId, destinationProject);
	}

	@Override
	public final boolean checkCreateNamedPageQ(PageName pageName)
	{
		// Denies when the user cannot manage names, or when the name is already assigned. The X
		// form reports the second case as a naming collision.
		if (checkManageNamesQ(pageName.getProject()))
		{
			if (!pageName.isAssigned())
				return true;
		}
		return false;
	}

	@Override
	public final void checkCreateNamedPageX(PageName pageName)
			throws AuthenticationException, NamingCollisionException, MessageException, LicenseException
	{
		Project nameProject = pageName.getProject();

		// check they are allowed to manage names at all
		checkManageNamesX(nameProject);

		// check if the name already exists
		if (pageName.isAssigned())
		{
			// A null project means a global name, so the message names no project.
			if (nameProject == null)
			{
				throw new NamingCollisionException(i18n.core(
						"editentry_name_already_exists_add_global",
						new String[] { pageName.getCurrentName() }));
			}
			else
			{
				throw new NamingCollisionException(i18n.core(
						"editentry_name_already_exists_add_project", new String[] {
								nameProject.getDisplayName(), pageName.getCurrentName() }));
			}
		}
	}

	@Override
	public final boolean checkManageNamesQ(Project project)
	{
		// Both the permission and the write license must pass. The X form checks them in the same
		// order and throws for whichever fails first.
		return checkAnyPermissionQ(project, manageNamesPermissions()) && ViewGenUtil_.staticCheckLicensePermitsWriteQ();
	}

	@Override
	public final void checkManageNamesX(Project project)
			throws AuthenticationException, LicenseException
	{
		if (!checkAnyPermissionQ(project, manageNamesPermissions()))
			throw SecurityExceptionUtil.operationNotPermittedException(getUser());

		ViewGenUtil_.staticCheckLicensePermitsWriteX();
	}

	@Override
	public final boolean checkPublishQ(TractionId id)
	{
		// Publish and unpublish both require the unpublished-parent predicate; hiding below passes
		// false and skips it.
		return checkModerateQ(id, true);
	}

	@Override
	public final void checkPublishX(TractionId id)
			throws AuthenticationException
	{
		checkModerateX(id, true);
	}

	@Override
	public final boolean checkUnpublishQ(TractionId id)
	{
		return checkModerateQ(id, true);
	}

	@Override
	public final void checkUnpublishX(TractionId id)
			throws AuthenticationException
	{
		checkModerateX(id, true);
	}

	@Override
	public final boolean checkPublishQ(Project project)
	{
		return checkPublishQ(project, Permission.PUBLISH);
	}

	@Override
	public final void checkPublishX(Project project)
			throws AuthenticationException, LicenseException, MessageException
	{
		checkPublishX(project, Permission.PUBLISH);
	}

	@Override
	public final boolean checkHideQ(TractionId id)
	{
		return checkModerateQ(id, false);
	}

	@Override
	public final void checkHideX(TractionId id)
			throws AuthenticationException
	{
		checkModerateX(id, false);
	}

	@Override
	public final boolean checkPublishOwnQ(Project project)
	{
		return checkPublishQ(project, Permission.PUBLISH_OWN);
	}

	@Override
	public final void checkPublishOwnX(Project project)
			throws AuthenticationException, LicenseException, MessageException
	{
		checkPublishX(project, Permission.PUBLISH_OWN);
	}

	@Override
	public final boolean checkLockQ(Project project)
	{
		return checkSimpleActiveAndPermissionQ(project, Permission.LOCK);
	}

	@Override
	public final void checkLockX(Project project)
			throws AuthenticationException, LicenseException, MessageException
	{
		checkSimpleActiveAndPermissionX(project, Permission.LOCK);
	}

	@Override
	public final boolean checkUsePingQ(TractionId target)
	{
		// Ping needs AUTHOR on the entry's project and edit rights on the entry itself.
		if (target == null || !target.isValid())
			return false;

		if (!checkAuthorQ(target.getProject()))
			return false;

		if (!checkEditQ(target))
			return false;

		return true;
	}

	@Override
	public final void checkUsePingX(TractionId target)
			throws AuthenticationException, LicenseException, MessageException
	{
		// Without braces, each else binds to the nearest if. So an unreadable entry throws
		// entry-denied when its project is accessible, and not-permitted otherwise.
		if (target == null)
			throw SecurityExceptionUtil.genericNoTargetException();
		else if (!target.isValid())
			throw SecurityExceptionUtil.operationNotPermittedException(getUser());
		else if (!checkReadQ(target))
			if (checkAccessQ(target.getProject()))
				throw SecurityExceptionUtil.entryAccessDeniedException(getUser(), target);
			else
				throw SecurityExceptionUtil.operationNotPermittedException(getUser());
		// Authentication failures from the author and edit checks all become not-permitted.
		// License and message exceptions from checkEditX pass through unchanged.
		try
		{
			checkAuthorX(target.getProject());
			checkEditX(target);
		}
		catch (AuthenticationException e)
		{
			throw SecurityExceptionUtil.operationNotPermittedException(getUser());
		}
	}

	/**
	 * Either AUTHOR or EDIT on the project is enough here. The X variant also requires
	 * ADD_ATTACHMENTS and, when neither check passes, throws from the author check.
	 */
	@Override
	public final boolean checkCreateNewAttachmentQ(Project project)
	{
		if (!(checkAuthorQ(project) || checkEditQ(project)))
			return false;

		return true;
	}

	@Override
	public final void checkCreateNewAttachmentX(Project project)
			throws AuthenticationException
	{
		// no project: allowed if any project accepting attachments permits authoring or editing
		if (project == null)
		{
			// With no project, the user needs AUTHOR or edit rights in at least one project listed
			// by the context as accepting attachments. An empty list throws.
			for (Project p : userContext.getProjects().getAddAttachments())
			{
				if (checkAuthorQ(p) || checkEditQ(p))
				{
					return;
				}
			}

			throw SecurityExceptionUtil.operationNotPermittedException(getUser());
		}

		// ADD_ATTACHMENTS is checked first, so its denial takes priority over the author and edit
		// messages.
		checkPermissionX(project, Permission.ADD_ATTACHMENTS);

		// When either passes the X checks are skipped; otherwise the author check supplies the
		// exception.
		if (checkAuthorQ(project) || checkEditQ(project))
		{
			return;
		}

		checkAuthorX(project);
		checkEditX(project);
	}

	@Override
	public final boolean checkEmailOutQ()
	{
		// Three conditions must all hold: the EMAIL_OUT server permission, the visitor rule, and
		// outgoing mail being available on the server.
		if (!checkPermissionQ(Permission.EMAIL_OUT))
			return false;

		if (emailOutProhibitedForUser())
			return false;

		if (!Server_.getInstance().checkOutgoingEmailAvailableQ())
			return false;

		return true;
	}

	@Override
	public final void checkEmailOutX()
			throws AuthenticationException, MailConfigurationException
	{
		this.checkPermissionX(Permission.EMAIL_OUT);

		if (this.emailOutProhibitedForUser())
			throw SecurityExceptionUtil.visitorEmailOutNotPermittedException(getUser());

		Server_.getInstance().checkOutgoingEmailAvailableX(userContext);
	}

	/**
	 * While files are being migrated to WebDAV, every file check passes without consulting
	 * FilePermission; the X form below does the same.
	 */
	@Override
	public final boolean checkFileQ(String url, Permission permission)
	{
		// Shortcut for Migrator
		if (MigrateFilesToWebdav.inMigration())
		{
			return true;
		}

		return FilePermission.checkQ(this, url, permission);
	}

	@Override
	public final void checkFileX(String uri, Permission permission)
			throws AuthenticationException
	{
		// Shortcut for migrator
		if (MigrateFilesToWebdav.inMigration())
		{
			return;
		}

		FilePermission.checkX(this, uri, permission);
	}

	@Override
	public final boolean checkAdminQ(Project project)
	{
		if (isInvalid(project))
			return false;

		// When the server-wide override flag is set, server admins administer every valid project
		// without needing ADMINISTER.
		if (ServerAdmin.SERVER_ADMIN_OVERRIDES_PROJECT_ADMIN && checkServerAdminQ())
			return true;

		return checkPermissionQ(project, Permission.ADMINISTER);
	}

	@Override
	public final void checkAdminX(Project project)
			throws AuthenticationException
	{
		if (!checkAdminQ(project))
		{
			throw SecurityExceptionUtil.accessDeniedException(getUser());
		}
	}

	@Override
	public final boolean checkUserAdminQ(User user)
	{
		return UserAdminPermission.checkQ(this, 	user);
	}

	@Override
	public final void checkUserAdminX(User user)
			throws AuthenticationException, MessageException
	{
		UserAdminPermission.checkX(this, user);
	}

	@Override
	public final boolean checkServerAdminQ()
	{
		return getPermissions().isServerAdmin();
	}

	@Override
	public final void checkServerAdminX()
			throws AuthenticationException
	{
		if (!checkServerAdminQ())
			throw SecurityExceptionUtil.accessDeniedException(getUser());
	}

	@Override
	public final boolean checkPersonalDraftQ()
	{
		if (getUser().isNamedAccount()) // Visitor is never a personal draft
			return true;
		else
			return false;
	}

	@Override
	public final void checkPersonalDraftX()
			throws AuthenticationException
	{
		if (!checkPersonalDraftQ())
			throw SecurityExceptionUtil.operationNotPermittedException(getUser());
	}

	@Override
	public final boolean checkCreateNewUserQ()
	{
		// All three must hold: the license allows more active accounts, account creation is not
		// disabled by the auth provider, and the user is a server admin.
		return UserAdmin.licenseAllowsMoreActiveAccounts() &&
				!AuthProvider.getDisableCreateUser() &&
				checkServerAdminQ();
	}

	@Override
	public final void checkCreateNewUserX()
			throws AuthenticationException
	{
		// Checked in order: server admin first, then whether the auth provider disables creation,
		// then the license limit. Each failure throws its own exception.
		if (!checkServerAdminQ())
			throw SecurityExceptionUtil.operationNotPermittedException(getUser());

		// creating new accounts can be disabled by the auth provider
		if (AuthProvider.getDisableCreateUser())
			throw SecurityExceptionUtil.customInvalidConditionFriendlyException(i18n
					.core("TSM_user_directory_new_account_creation_disabled"));

		if (!UserAdmin.licenseAllowsMoreActiveAccounts())
			throw SecurityExceptionUtil.customInvalidConditionFriendlyException(i18n
					.core("ssetup_people_too_many_active_users_message"));
	}

	@Override
	public final boolean checkInvitePeopleQ()
	{
		return checkPermissionQ(Permission.INVITE);
	}

	@Override
	public final void checkInvitePeopleX()
			throws AuthenticationException
	{
		if (checkInvitePeopleQ())
			return;

		throw SecurityExceptionUtil.invitationNotPermitted(getUser());
	}

	@Override
	public final boolean checkInvitePeopleQ(Project project)
	{
		if (!checkInvitePeopleQ())
			return false;

		// A null project needs only the server-level INVITE permission.
		if (project == null)
			return true;

		if (isInvalidOrInactive(project))
			return false;

		if (!checkAccessQ(project))
			return false;

		// Each project's data interpreter lists the minimum permissions for inviting, and every
		// one of them must hold. The cast means the project must be a Project_.
		for (Permission perm : ((Project_) project).getProjectDataInterpreter()
				.getMinimumPermissionsForInvitations())
		{
			if (!checkPermissionQ(project, perm))
				return false;
		}
		return true;
	}

	@Override
	public final void checkInvitePeopleX(Project project)
			throws AuthenticationException
	{
		this.checkInvitePeopleX();

		if (project == null)
			return;

		// Access is tested before the active state, so an inactive project the user cannot access
		// reports not-permitted rather than inactive.
		if (!checkAccessQ(project))
			throw SecurityExceptionUtil.operationNotPermittedException(getUser());

		if (!project.isActive())
			throw SecurityExceptionUtil.genericTargetInactiveException(project);

		for (Permission perm : ((Project_) project).getProjectDataInterpreter()
				.getMinimumPermissionsForInvitations())
		{
			if (!checkPermissionQ(project, perm))
				throw SecurityExceptionUtil.invitationNotPermitted(getUser(), project);
		}
	}

	@Override
	public final boolean checkCreateNewUsersForInvitationQ()
	{
		return UserAdmin.licenseAllowsMoreActiveAccounts() &&
				AuthProvider.getDisableCreateUser() &&
				checkInvitePeopleQ();
	}

	@Override
	public final void checkCreateNewUsersForInvitationX()
			throws AuthenticationException
	{
		// Only the license limit is checked after INVITE. Users holding VISIBILITY see the
		// too-many-users reason, and others get a message with no details.
		if (!checkInvitePeopleQ())
			throw SecurityExceptionUtil.operationNotPermittedException(getUser());

		// creating a new user account cannot exceed the license limit
		if (!UserAdmin.licenseAllowsMoreActiveAccounts())
			if (checkPermissionQ(Permission.VISIBILITY))
				throw SecurityExceptionUtil.customInvalidConditionFriendlyException(i18n
						.core("ssetup_people_too_many_active_users_message"));
			else
				throw SecurityExceptionUtil
						.customInvalidConditionFriendlyException(i18n
								.core("TSM_requested_operation_cannot_be_completed_no_details"));
	}

	@Override
	public final boolean checkCreateNewUserForExternalPrincipalQ()
	{
		return UserAdmin.licenseAllowsMoreActiveAccounts();
	}

	@Override
	public final void checkCreateNewUserForExternalPrincipalX()
			throws AuthenticationException
	{
		// cannot exceed license limit
		if (!UserAdmin.licenseAllowsMoreActiveAccounts())
			throw SecurityExceptionUtil.customInvalidConditionFriendlyException(i18n
					.core("ssetup_people_too_many_active_users_message"));
	}

	@Override
	public final boolean checkCreateNewProjectQ(boolean active)
	{
		if (!checkServerAdminQ()) // this is not entry specific
			return false;

		// The active-project license limit applies only when the new project is to be active;
		// inactive projects skip it.
		if (active && !ServerAdmin.licenseAllowsMoreActiveProjects())
			return false;

		if(!ViewGenUtil_.staticCheckLicensePermitsWriteQ())
			return false;

		return true;
	}

	@Override
	public final void checkCreateNewProjectX(boolean active)
			throws AuthenticationException, LicenseException, MessageException
	{
		this.checkServerAdminX();

		if (active && !ServerAdmin.licenseAllowsMoreActiveProjects())
			throw SecurityExceptionUtil.customInvalidConditionFriendlyException(i18n
					.core("ssetup_projects_too_many_projects_active_message"));

		ViewGenUtil_.staticCheckLicensePermitsWriteX();
	}

	@Override
	public final UserContext getUserContext()
	{
		return this.userContext;
	}

	@Override
	public boolean isDraftPreviewMode()
	{
		return ThreadLocalData.isDraftPreviewMode();
	}

	@Override
	public final boolean isDraftPreviewMode(Project forProject, TractionId forEntry)
	{
		boolean isDraftPreviewMode = ThreadLocalData.isDraftPreviewMode();
		// An entry takes precedence over the project. Example: with preview mode on and an entry
		// given, its project must enable draft publishing and the user must be able to read that
		// entry's draft.
		if (forEntry != null)
		{
			return isDraftPreviewMode && forEntry.getProject().isDraftPublishEnabled()
					&& this.checkReadDraftQ(forEntry);
		}
		else
		{
			// A null project skips the draft-publishing flag, and READ_DRAFTS is then asked for
			// any active project.
			return isDraftPreviewMode && (forProject == null || forProject.isDraftPublishEnabled())
					&& this.checkReadDraftsQ(forProject);
		}
	}

	@Override
	public final boolean includeHiddenArticles()
	{
		return includeHiddenArticles(true);
	}

	@Override
	public final boolean includeHiddenArticles(boolean requireDraftPreviewMode)
	{
		// Passing false ignores the preview mode and uses only the thread-local hidden-articles
		// flag.
		return (!requireDraftPreviewMode || isDraftPreviewMode()) && ThreadLocalData.includeHiddenArticles();
	}

	@Override
	public final boolean checkSeeContextMenuQ()
	{
		if (getUser().isVisitor())
		{
			// Visitors see the context menu only when the server property is set; it defaults to
			// false. Every other user sees it.
			return SimpleProperties.loadBoolean(ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults(),
					"show_context_menu_to_visitor", false);
		}
		else
			return true;
	}

	final public boolean checkAccessQ(Project target)
	{
		if (isInvalid(target))
			return false;

		// The id is cast to short to match the cache keys. A null project passes isInvalid and
		// fails on getId.
		return accessPermTestCache.checkAccessPROJID((short) target.getId());
	}

	final public void checkAccessX(Project target)
			throws AuthenticationException
	{
		if (!checkAccessQ(target))
			throw SecurityExceptionUtil.accessDeniedException(getUser());
	}

	final public boolean checkAccessFQID(long fqmessid)
	{
		// The project id sits in the upper 32 bits of the fqid. Example: (5L << 32) | 17 shifted
		// right by 32 gives 5. The short cast then keeps the low 16 bits. No validity check is
		// made here.
		return accessPermTestCache.checkAccessPROJID((short)(fqmessid >> 32));
	}

	final public void checkReadX(TractionId id, CheckDraft draftCheck)
			throws AuthenticationException
	{
		ReadEntryPermission.checkX(this, id, draftCheck);
	}

	final public boolean checkReadQ(TractionId id, CheckDraft draftCheck)
	{
		return ReadEntryPermission.checkQ(this, id, draftCheck);
	}

	/**
	 * Seeing a page name needs READ on its project. A null project means READ in any active
	 * project.
	 */
	final public boolean checkSeeNameQ(PageName pageName)
	{
		return checkPermissionQ(pageName.getProject(), Permission.READ);
	}

	final public void checkSeeNameX(PageName pageName)
			throws AuthenticationException
	{
		if (!checkSeeNameQ(pageName))
			throw SecurityExceptionUtil.accessDeniedException(getUser());
	}

	/**
	 * Tests whether the current user may see the details (like display name)
	 * of the supplied principal.
	 */
	final public void checkSeePrincipalDetailsX(Context context, Principal p)
			throws AuthenticationException
	{
		// if the principal is visible, then you're good
		if (p.isVisible(context))
			return;

		// if you are in the principal, then you're good
		if (p.contains(principal, null))
			return;

		// if you are a server admin, then you're good
		if (checkServerAdminQ())
			return;

		// for a group, you must be admin of the group's project;
		// otherwise admin in any project
		if (p instanceof TractionGroup)
		{
			// Checked in this order: the principal is visible, the user is inside the principal,
			// the user is a server admin. Failing those, a group needs admin rights on its own
			// project, and any other principal needs admin rights in any project.
			if (checkAdminQ(((TractionGroup) p).getProject()))
				return;
		}
		else if (checkAdminQ((Project)null))
			return;

		throw SecurityExceptionUtil.accessDeniedException(getUser());
	}

	final public boolean checkActiveAccessibleProjectQ(Project target)
	{
		// Uses the cache directly, so unlike checkAccessQ there is no validity check and the
		// project must not be null.
		return accessPermTestCache.checkAccessPROJID((short) target.getId()) && target.isActive();
	}

	final public void checkActiveAccessibleProjectX(Project target)
			throws AuthenticationException
	{
		// Access is checked before the active state, so a user without access never learns that a
		// project is inactive.
		if (!accessPermTestCache.checkAccessPROJID((short) target.getId()))
			throw SecurityExceptionUtil.accessDeniedException(getUser());
		if (!target.isActive())
			throw SecurityExceptionUtil.genericTargetInactiveException(target);
	}

	final public boolean checkSeeProjectQ(Project project)
	{
		if (project == null)
			return false;

		// With the override flag, server admins see every non-null project. Everyone else needs
		// cached ACCESS.
		return (checkServerAdminQ() && ServerAdmin.SERVER_ADMIN_OVERRIDES_PROJECT_ADMIN)
				|| checkAccessQ(project);
	}

	final public boolean checkSeeLabelQ(LabelName label)
	{
		if (label == null || !label.isValid())
			return false;

		// The project-wide see-labels permissions come first. Failing those, the label's own entry
		// must be readable, with draft handling by permission.
		boolean byProject = checkSeeLabelsQ(label.getProject());

		if (byProject)
			return true;

		TractionId labelEntryId = label.getTractionId();
		if (labelEntryId == null)
			return false;

		return checkReadQ(labelEntryId, CheckDraft.PERMISSION);
	}

	final public boolean checkReadLabelQ(LabelName label)
	{
		if (label == null || !label.isValid())
			return false;

		// Same fallback as checkSeeLabelQ, but the project test uses only READ_OWN and READ.
		boolean byProject = checkReadLabelsQ(label.getProject());
		if (byProject)
			return true;

		TractionId labelEntryId = label.getTractionId();
		if (labelEntryId == null)
			return false;

		return checkReadQ(labelEntryId, CheckDraft.PERMISSION);
	}

	final public TsiServletRequest getRequest()
	{
		// A Context_ carries its own request and returns it even when that request is null.
		if (userContext instanceof Context_)
		{
			return ((Context_) userContext).req;
		}
		else
		{
			// Any other context borrows the thread's request, but only when that request's cached
			// user is this user.
			TsiServletRequest req = ThreadLocalData_.getRequest();
			if (req == null)
			{
				// no request available at all
				return null;
			}
			else if (userContext.getUser().equals(req.getCachedUser()))
			{
				// the request is for the same user and better than nothing
				return req;
			}
			else
			{
				// the request isn't even for us
				return null;
			}
		}
	}

	/* -------------------------------------------------------------------
	 * implementation specific internal methods
	 * ------------------------------------------------------------------- */

	protected final User_ user()
	{
		// The cast means the user must be a User_.
		return (User_) userContext.getUser();
	}

	/**
	 * Loads the permissions for this user's principal from the user directory's
	 * PermissionsManager; returns null if none is available.
	 */
	protected final Permissions getPermissionsFromUserDirectoryPermissionsManager()
	{
		Permissions ret = null;

		// A directory and its PermissionsManager are both needed, even for Owner and Superuser
		// principals, which do not use the manager.
		UserDirectory userDirectory = AuthProvider.getUserDirectory();
		if (userDirectory != null)
		{
			PermissionsManager permissionsManager = userDirectory.getPermissionsManager();

			if (permissionsManager != null)
			{
				// see if we are using Owner or Superuser principal
				if (principal instanceof Owner)
				{
					// Owner and superuser principals get fixed permission objects instead of a
					// lookup in the manager.
					ret = new OwnerPermissions();
				}
				else
				if (principal instanceof Superuser)
				{
					ret = PermissionsUtil.getSuperuserPermissions();
				}
				else
				{
					ret = permissionsManager.getPermissions(principal);
				}
			}
		}

		return ret;
	}

	private final boolean isInvalidOrInactive(Project target)
	{
		// A null project is neither invalid nor inactive here; callers treat null as meaning any
		// active project.
		return target != null && (!target.isValid() || !target.isActive());
	}

	private final boolean isInvalid(Project target)
	{
		// Null counts as not invalid, so null-project checks go on to the any-active-project path.
		return target != null && !target.isValid();
	}

	private final boolean isValid(Project target)
	{
		// Null counts as not valid, so null skips the active and accessible checks in the X
		// methods.
		return target != null && target.isValid();
	}

	private final boolean checkSimpleActiveAndPermissionQ(Project project, Permission permission)
	{
		// a null project here is syntactic sugar for: if I have this permission on at least one active project.
		if (project == null)
			return checkPermissionQ((Project) null, permission);
		else
		{
			// Only a valid project is checked for being active. An invalid project goes on to
			// checkPermissionQ, which rejects it.
			if (isValid(project))
			{
				if (!project.isActive())
					return false;
			}

			return checkPermissionQ(project, permission);
		}
	}

	private final void checkSimpleActiveAndPermissionX(Project project, Permission permission)
			throws AuthenticationException, LicenseException, MessageException
	{
		// A valid project must be accessible and active before the permission is checked. Null and
		// invalid projects go straight to checkPermissionX.
		if (isValid(project))
			checkActiveAccessibleProjectX(project);
		this.checkPermissionX(project, permission);
	}

	private final void checkEditX(Project target, Permission editPermission)
			throws AuthenticationException, LicenseException, MessageException
	{
		// Access and active state are checked first, then the permission, and the write license
		// last. A null target gives the edit-denied exception that names no project.
		if (isValid(target))
			checkActiveAccessibleProjectX(target);
		if (!this.checkPermissionQ(target, editPermission))
		{
			if (target == null)
				throw SecurityExceptionUtil.editNotPermittedException(getUser());
			else
				throw SecurityExceptionUtil.editNotPermittedInProjectException(getUser(), target);
		}
		
		ViewGenUtil_.staticCheckLicensePermitsWriteX();
	}

	private final boolean checkPublishQ(Project project, Permission publishPermission)
	{
		if (project == null)
		{
			return checkPermissionQ((Project) null, publishPermission);
		}
		else
		{
			// An invalid or inactive project denies before moderation support is asked.
			if (isInvalidOrInactive(project))
				return false;

			return checkProjectModerationSupportAndPermissionQ(project, publishPermission);
		}
	}

	private final void checkPublishX(Project project, Permission publishPermission)
			throws AuthenticationException, LicenseException, MessageException
	{
		if (project == null)
		{
			this.checkPermissionX((Project) null, publishPermission);
		}
		else
		{
			// An invalid project skips the access check and is judged only by moderation support
			// and the permission.
			if (project.isValid())
				checkActiveAccessibleProjectX(project);
			if (!checkProjectModerationSupportAndPermissionQ(project, publishPermission))
				throw SecurityExceptionUtil.operationNotPermittedException(getUser());
		}
	}

	private final boolean checkModerateQ(TractionId id, boolean requirePublishedParent)
	{
		if (id == null)
		{
			// A null id asks for PUBLISH or PUBLISH_OWN in any active project.
			return this.hasAnyActiveProjectQ(new Permission[] { Permission.PUBLISH,
					Permission.PUBLISH_OWN });
		}
		else
		{
			return ModerateEntryPermission.checkQ(this, id,
					getModerationPublishedParentFailCheck(requirePublishedParent));
		}
	}

	private final Predicate<? super EntryInfo<?, ?, ?, ?, ?, ?, ?>> getModerationPublishedParentFailCheck(
			boolean requiresPublishedParent)
	{
		// Chooses the predicate ModerateEntryPermission uses to test for an unpublished parent.
		// With a request, the current-user check runs directly; without one, the test is forked as
		// this user.
		if (requiresPublishedParent)
		{
			if (userContext instanceof Context_)
			{
				return new CurrentUserUnpublishedParentCheck((Context_) userContext);
			}
			else
			{
				return new OtherUserUnpublishedParentCheck((User_) userContext.getUser());
			}
		}
		else
		{
			// When no published parent is required, FunctionsUtil.never() is passed instead, so
			// neither unpublished-parent check is built.
			return FunctionsUtil.never();
		}
	}

	private final void checkModerateX(TractionId id, boolean requirePublishedParent)
			throws AuthenticationException, LicenseException, MessageException
	{
		if (id == null)
			throw SecurityExceptionUtil.genericNoTargetException();
		// A null id was rejected above, so ModerateEntryPermission always receives an entry.
		ModerateEntryPermission.checkX(this, id,
				getModerationPublishedParentFailCheck(requirePublishedParent));
	}

	private final boolean checkProjectModerationSupportAndPermissionQ(Project project,
			Permission publishPermission)
	{
		// Moderation support is checked before the permission, and the && skips the permission
		// lookup when it is missing.
		return ModerateEntryPermission.checkModerationSupportQ(project)
				&& checkPermissionQ(project, publishPermission);
	}

	/**
	 * Only visitors are affected. They are blocked unless the server setting
	 * allow_visitor_email_articles is true; it defaults to false.
	 */
	private final boolean emailOutProhibitedForUser()
	{
		// visitors may only email articles when the server setting allows it
		if (getUser().isVisitor()
			&& !SimpleProperties.loadBoolean(ServerAdmin.getServerSettings(), "allow_visitor_email_articles", false))
			return true;
		else
			return false;
	}
}
