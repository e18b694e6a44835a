package com.bralatix.sdk;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.Permissions;
import com.bralatix.sdk.edit.NamingCollisionException;

import java.util.Collection;
import java.util.Set;

/**
 * Abstract security checks for one request. Most checks come in pairs: a method ending in Q
 * answers true or false, and the matching method ending in X throws AuthenticationException
 * instead of returning false. Callers pick Q to decide what to show and X to guard an operation
 * that must not proceed.
 */
public abstract class TractionSecurityManager {

    /**
     * Returns the current user, which is null if the user is currently
     * anonymous.
     */
    public abstract User getUser();

    /**
     * Returns the already computed permission set that the checks without a target consult; see
     * checkPermissionQ(Permission).
     */
    public abstract Permissions getPermissions();

    /**
     * Check all the currently active Permissions (server or project) to see if
     * the permission is allowed, where we defer to getPermissions() having already
     * computed what we are allowed to perform.
     *
     * These permissions need to be fixed to work if the Permission relates to
     * a particular object in the project, not just to the overall project.
     * (e.g., if blogSite.editPage is allowed, but only on pages you created)
     *
     * This is checked server-relative and should only be used by methods
     * that aren't interested in the target.
     */
    public abstract boolean checkPermissionQ(Permission permission);

    /**
     * Check to see if permission exists and if not, throw an exception.
     * @see #checkPermissionQ(Permission)
     * @throws AuthenticationException if the permission is not present
     */
    public abstract void checkPermissionX(Permission permission) throws AuthenticationException;

    /**
     * Intended for checking a user's permissions for a project, regardless
     * of what the current project is.  Also used for *creating* a new
     * project to see which permissions a new user should be granted by
     * default.
     *
     * Allows permission if the permission exists in the target project
     */
    public abstract boolean checkPermissionQ(Project targetProject, Permission permission);

    /**
     * Throwing form of checkPermissionQ(Project, Permission): it throws AuthenticationException
     * where the query would return false, and is checked against the given project rather than the
     * current one.
     */
    public abstract void checkPermissionX(Project targetProject, Permission permission) throws AuthenticationException;

    /** 
     * Does there exist permission to performed an operation in any one of a given
     * list of permissions. The list of permissions is intended to handle situations
     * where there are multiple ways to define distribution of responsibility for
     * granting permissions.<br/>
     * <br/>
     * For example, whether a user can publish an entry to a project may depend either
     * on a publishOwn permission (grants privilege to publish user's own entries) or a
     * publish permission (grants privilege to publish another user's own entries). 
     */
    public abstract boolean checkAnyPermissionQ(Project targetProject, Set<Permission> permissions);
    /** 
     * Verify that permission exists to performed an operation in any one of a given
     * list of permissions. The list of permissions is intended to handle situations
     * where there are multiple ways to define distribution of responsibility for
     * granting permissions.<br/>
     * <br/>
     * For example, whether a user can publish an entry to a project may depend either
     * on a publishOwn permission (grants privilege to publish user's own entries) or a
     * publish permission (grants privilege to publish another user's own entries). 
     */
    public abstract void checkAnyPermissionX(Project targetProject, Set<Permission> permissions) throws AuthenticationException;

    /**
     * Have an active project that allows this permission.
     *
     * Usage: for when we need to know if we need a project put up
     * a login prompt asking the user to select a project.
     */
    public abstract boolean hasActiveProjectQ(Permission permission);

    /**
     * Throwing form of hasActiveProjectQ, for operations that cannot go ahead until a project
     * allowing the permission is active.
     */
    public abstract void hasActiveProjectX(Permission permission) throws AuthenticationException;

    /**
     * Set form of hasActiveProjectQ: true when an active project allows at least one of the given
     * permissions, as with checkAnyPermissionQ.
     */
    public abstract boolean hasAnyActiveProjectQ(Set<Permission> permissions);

    /**
     * Throwing form of hasAnyActiveProjectQ: it throws AuthenticationException when no permission
     * in the set is allowed by an active project.
     */
    public abstract void hasAnyActiveProjectX(Set<Permission> permissions) throws AuthenticationException;

    /**
     * Check to see if the current user is a named account (an account that has
     * been setup individually rather than through a group or guest access)
     * or is anonymous (false).  Therefore, this is basically a
     * negation of 'getRoles().isGroup()' that is more conservative: only a named
     * account is allowed not just is it not a group.
     *
     * Normally, you should not need to call this since there is a matching
     * permission for your operation in Permission.TPermission as "noGroups".
     * This method is for explicit cases where we've decided that the operation
     * is always available to named accounts.
     */
    public abstract void checkNamedAccountX() throws AuthenticationException;


    /**
     * Verify that the user has not just read, but also *any* distribution
     * if the item is in any distribution other than 'Everyone'
     */
    public abstract boolean checkReadQ(TractionId id);
    /**
     * Throwing form of checkReadQ(TractionId); it applies the same distribution rule for items
     * outside 'Everyone'.
     */
    public abstract void checkReadX(TractionId id) throws AuthenticationException;

    /**
     * Verify that the user can read the item as it is in the current mode,
     * rather than the operation since this can mean all sorts of different
     * things:
     *  1. the item is 'Everyone' and thus anyone can read it
     *  2. you are editing in the project projecting and thus may be able to edit it.
     */
    public abstract boolean checkReadInModeQ(TractionId id);
    /**
     * Throwing form of checkReadInModeQ; the result depends on the current mode as well as the
     * item, so it may differ from checkReadX on the same id.
     */
    public abstract void checkReadInModeX(TractionId id) throws AuthenticationException;


    /**
     * Read check at project level, with no particular item. Use checkReadQ(TractionId) when the
     * item's distribution must be taken into account.
     */
    public abstract boolean checkReadQ(Project project);
    /**
     * Throwing form of checkReadQ(Project).
     */
    public abstract void checkReadX(Project project) throws AuthenticationException;

    /**
     * Checks if the Read permission can be granted for the given project.  This only
     * allows for permissions for the server, not specific projects
     */
    public abstract boolean checkReadQ(String serverPermission);

    /**
     * Verify that the user can read the items that they authored.
     * Used by the collector, which substitutes the 'guest' authorpage
     * if this is not granted.
     */
    public abstract boolean checkReadOwnQ(Project project);
    /**
     * Throwing form of checkReadOwnQ. Callers that substitute the guest author page should use the
     * Q form instead, so that a denial falls back rather than throwing.
     */
    public abstract void checkReadOwnX(Project project) throws AuthenticationException;

    /**
     * Verify that the user can see the history for a given item,
     * used by pages and entries
     */
    public abstract boolean checkReadHistoryQ(TractionId id);
    /**
     * Throwing form of checkReadHistoryQ, for guarding history views of pages and entries.
     */
    public abstract void checkReadHistoryX(TractionId id) throws AuthenticationException;

    /**
     * Verify that the user can see the Labels in the system but not
     * nessecarily read the entries with them.
     * 
     * Typically used by cross-entry indexing to see what labels are
     * active before filtering the results.
     */
    public abstract boolean checkSeeLabelsQ(Project project);

    /**
     * Verify that the user can read labels, check 
     * for the *existence* of a label without asserting 
     * anything else.
     * 
     * Typically used by unit tests to set up conditions.
     */
    public abstract boolean checkReadLabelsQ(Project project);

    /**
     * Similar to checkReadQ, but checks Permission.readDraft
     */
    public abstract boolean checkReadDraftQ(TractionId id);
    /**
     * Throwing form of checkReadDraftQ.
     */
    public abstract void checkReadDraftX(TractionId id) throws AuthenticationException;

    /**
     * Verify that there isn't just read permission to an item, but it
     * is a personal draft.  This is used on the Collector.  Care should
     * be taken when implementing this as a covering a Readdraft permission
     * and the minimal personal draft criteria (TrackingHuman)
     */
    public abstract boolean checkReadDraftsQ(Project project);
    /**
     * Throwing form of checkReadDraftsQ; it covers both the readDraft permission and the personal
     * draft criteria.
     */
    public abstract void checkReadDraftsX(Project project) throws AuthenticationException;

    /**
     * Verify that the user can really edit/haves author permission in the project.
     */
    public abstract boolean checkAuthorQ(Project project);
    /**
     * Throwing form of checkAuthorQ.
     */
    public abstract void checkAuthorX(Project project) throws AuthenticationException;
    
    /**
     * Verify that the user can author for another author.  This is authorEmail permission
     * instead of just editPage like 'checkAuthor' is...
     */
    public abstract boolean checkAuthorEmailQ(Project project);
    /**
     * Throwing form of checkAuthorEmailQ; this is a separate permission from the one checkAuthorX
     * tests.
     */
    public abstract void checkAuthorEmailX(Project project) throws AuthenticationException;

    /**
     * Verify that the user can edit an item in the current mode
     */
    public abstract boolean checkEditQ(TractionId id);
    /**
     * Throwing form of checkEditQ(TractionId); it depends on the current mode.
     */
    public abstract void checkEditX(TractionId id) throws AuthenticationException;

    /**
     * Verify that the user has editPage permission in the project, regardless of target item
     */
    public abstract boolean checkEditQ(Project project);
    /**
     * Throwing form of checkEditQ(Project); the project-wide check that ignores the target item.
     */
    public abstract void checkEditX(Project project) throws AuthenticationException;

    /**
     * Verify that the user can make changes directly to the master without going
     * through an exact branch
     */
    public abstract boolean checkEditExactQ(TractionId masterId);
    /**
     * Throwing form of checkEditExactQ; it guards writes straight to the master, with no branch in
     * between.
     */
    public abstract void checkEditExactX(TractionId masterId) throws AuthenticationException;

    /**
     * Verify that the edits to a locked project are still OK because
     * they are sticky
     */
    public abstract boolean checkEditLockedQ(Project project);
    /**
     * Throwing form of checkEditLockedQ, for edits to a locked project.
     */
    public abstract void checkEditLockedX(Project project) throws AuthenticationException;

    /**
     * User can create a comment without throwing exceptions.
     */
    public abstract boolean checkCommentQ(TractionId masterId, Project targetProject);
    /**
     * Throwing form of checkCommentQ(TractionId, Project).
     */
    public abstract void checkCommentX(TractionId masterId, Project targetProject) throws AuthenticationException;

    /**
     * Comment check for a project alone, with no existing master entry.
     */
    public abstract boolean checkPostCommentQ(Project targetProject);
    /**
     * Throwing form for posting a comment. Unlike the Q form, it also receives every project
     * involved, so the implementation can check beyond the target.
     */
    public abstract void checkPostCommentX(Project targetProject, Collection<Project> allProjects) throws AuthenticationException;

    /**
     * User indicated that the target will be marked as unread
     */
    public abstract boolean checkCommentQ(TractionId masterId, Project targetProject, boolean markUnread);
    /**
     * Throwing form of the comment check that also marks the target unread; it may deny where the
     * plain comment check would allow.
     */
    public abstract void checkCommentX(TractionId masterId, Project targetProject, boolean markUnread) throws AuthenticationException;

    /**
     * User can email people the link to a comment
     */
    public abstract boolean checkCommentEmailQ(TractionId masterId, Project targetProject, boolean emailAuthors);
    /**
     * Throwing form of checkCommentEmailQ; emailAuthors widens the check to include emailing the
     * authors.
     */
    public abstract void checkCommentEmailX(TractionId masterId, Project targetProject, boolean emailAuthors) throws AuthenticationException;


    /**
     * Check to see if the user can create or modify *any* label with the given name.
     *
     * Useful so we can warn ahead of time on filter change that we have an unknown label.
     */
    public abstract boolean checkReclassifyQ(LabelName labelName);
    /**
     * Throwing form of checkReclassifyQ(LabelName), which covers any label with that name.
     */
    public abstract void checkReclassifyX(LabelName labelName) throws AuthenticationException;

    /**
     * Verify if the user has renameLabel permission in the project.
     */
    public abstract boolean checkReclassifyQ(Project project);
    /**
     * Throwing form of checkReclassifyQ(Project), for the renameLabel permission.
     */
    public abstract void checkReclassifyX(Project project) throws AuthenticationException;

    /**
     * can create a new name with the given label name
     */
    public abstract boolean checkCreateNewLabelQ(LabelName labelName);
    /**
     * Throwing form of checkCreateNewLabelQ.
     */
    public abstract void checkCreateNewLabelX(LabelName labelName) throws AuthenticationException;

    /**
     * Verify that the user has createLabel permission.
     */
    public abstract boolean checkCreateNewLabelsQ(Project project);
    /**
     * Throwing form of checkCreateNewLabelsQ, for the project-wide createLabel permission.
     */
    public abstract void checkCreateNewLabelsX(Project project) throws AuthenticationException;

    /**
     * garbage collection, like versions erasing, needs to be able to remove the branches
     * of an entry, even if partially public (not verifying full access to all branches of an entry).
     */
    public abstract boolean checkEraseAllQ(TractionId masterId);
    /**
     * Throwing form of checkEraseAllQ. It deliberately does not require full access to every
     * branch of the entry.
     */
    public abstract void checkEraseAllX(TractionId masterId) throws AuthenticationException;

    /**
     * can erase exact without verifying full erase access
     */
    public abstract boolean checkEraseExactQ(TractionId id);
    /**
     * Throwing form of checkEraseExactQ; it erases one exact version without needing full erase
     * access.
     */
    public abstract void checkEraseExactX(TractionId id) throws AuthenticationException;

    /**
     * Erase/delete/undelete/clean rights for an entry.  If this returns false,
     * then you have limited delete rights, if an entry is partially private.
     * NB: clean really means show a zero-visibility
     * version of an entry which has a deleted version at the head.
     */
    public abstract boolean checkEraseQ(Project project);
    /**
     * Throwing form of checkEraseQ. A failure means only limited delete rights, not necessarily
     * none.
     */
    public abstract void checkEraseX(Project project) throws AuthenticationException;

    /**
     * Delete own is used by the collector to allow people to delete their
     * former unpublished drafts.
     */
    public abstract boolean checkEraseOwnQ(Project project);
    /**
     * Throwing form of checkEraseOwnQ, for unpublished drafts the user authored.
     */
    public abstract void checkEraseOwnX(Project project) throws AuthenticationException;

    /**
     * move an entry between projects.
     */
    @Beta
    public abstract boolean checkMoveQ(TractionId masterId, Project sourceProject);
    /**
     * Throwing form of checkMoveQ; it is checked against the source project.
     */
    @Beta
    public abstract void checkMoveX(TractionId masterId, Project sourceProject) throws AuthenticationException;

    /**
     * The user has permission to edit entries with a given designated name
     */
    public abstract boolean checkCreateNamedPageQ(PageName pageName);
    /**
     * Besides AuthenticationException, this can throw NamingCollisionException, so callers must
     * handle a name that is already in use separately from a denial.
     */
    public abstract void checkCreateNamedPageX(PageName pageName) throws AuthenticationException, NamingCollisionException;

    /**
     * Query for managing page names in a project.
     */
    public abstract boolean checkManageNamesQ(Project project);
    /**
     * Throwing form of checkManageNamesQ.
     */
    public abstract void checkManageNamesX(Project project) throws AuthenticationException;

    /**
     * A bit of a lie, but works because we check first if the item
     * is already published (fails internally) and if it isn't published
     * we want to know if we can *ever* publish it.  False means denied.
     */
    public abstract boolean checkPublishQ(TractionId id);
    /**
     * Throwing form of checkPublishQ(TractionId); it shares that method's "can ever publish"
     * meaning.
     */
    public abstract void checkPublishX(TractionId id) throws AuthenticationException;

    /**
     * checkPublishQ is too general, they could be calling this on anything,
     * but it is ambiguous if you can unpulish when it is unpublished currently.
     */
    public abstract boolean checkUnpublishQ(TractionId id);
    /**
     * Throwing form of checkUnpublishQ.
     */
    public abstract void checkUnpublishX(TractionId id) throws AuthenticationException;

    /**
     * The caller can use this when they want a one-time switch of the project instead of
     * changing the current active project.  For cases when we know we have multiple
     * projects typically configured, but don't need to change stuff before doing an action
     */
    public abstract boolean checkPublishQ(Project targetProject);
    /**
     * Throwing form of checkPublishQ(Project); it checks the target project without changing the
     * active project.
     */
    public abstract void checkPublishX(Project targetProject) throws AuthenticationException;

    /**
     * Check to see if the user can hide an item. Typically, this is a lie
     * as we want this control off of the publish menu and not all users will
     * have publish rights, but we expect to find them somewhere when we
     * check this.
     */
    public abstract boolean checkHideQ(TractionId masterId);
    /**
     * Throwing form of checkHideQ. Its parameter is named item rather than masterId, but it takes
     * the same kind of id.
     */
    public abstract void checkHideX(TractionId item) throws AuthenticationException;

    /**
     * There are multiple points of entry from the user context menu where
     * the user can do the basic publish to a site they've authored without
     * having the full publish permissions.
     * 
     * The 'small pencil' menu and the rapid selector will detect if the
     * user hits this part of get an 'is public' and can directly publish
     * to this destination.
     */
    public abstract boolean checkPublishOwnQ(Project targetProject);
    /**
     * Throwing form of checkPublishOwnQ; the basic publish right does not require full publish
     * permission.
     */
    public abstract void checkPublishOwnX(Project targetProject) throws AuthenticationException;

    /**
     * Check if the user can lock a project's entries
     */
    public abstract boolean checkLockQ(Project project);
    /**
     * Throwing form of checkLockQ.
     */
    public abstract void checkLockX(Project project) throws AuthenticationException;

    /**
     * Check to see if the user can create new attachments in this project
     */
    public abstract boolean checkCreateNewAttachmentQ(Project project);
    /**
     * Throwing form of checkCreateNewAttachmentQ.
     */
    public abstract void checkCreateNewAttachmentX(Project project) throws AuthenticationException;

    /**
     * Verify that the user has permission to send mail outside of the project/biosphere
     */
    public abstract boolean checkEmailOutQ();
    /**
     * Throwing form of checkEmailOutQ.
     */
    public abstract void checkEmailOutX() throws AuthenticationException;

    /**
     * Permission checking for FP, managed by Collector in code: will find the project
     * and then check the permissions, defaulting to read
     */
    public abstract boolean checkFileQ(String URI, Permission permission);
    /**
     * Throwing form of checkFileQ; the project is found from the URI before the permission is
     * checked.
     */
    public abstract void checkFileX(String URI, Permission permission) throws AuthenticationException;

    /**
     * Verify that a user is currently allowed to do administrative functions which
     * are usually associated with the server setup pages, but can also be common
     * across multiple projects.  Dosen't mean that they can add/remove their own
     * admin status, etc... (security/spam protection)
     */
    public boolean checkAdminQ() {
        // A null project asks the server-level question; implementations of checkAdminQ(Project)
        // must accept null.
        return checkAdminQ(null);
    }
    /**
     * The project-specific admin check; null means no particular project.
     */
    public abstract boolean checkAdminQ(Project targetProject);

    public void checkAdminX() throws AuthenticationException {
        // Delegates with a null project, so it has the same server-level meaning as checkAdminQ().
        checkAdminX(null);
    }
    /**
     * Throwing form of checkAdminQ(Project); it must also accept null.
     */
    public abstract void checkAdminX(Project targetProject) throws AuthenticationException;


    /**
     * Allow an admin to update a user, typically to change groups that they
     * are a member of, but also does permission checking if the admin is making
     * a change for themselves.
     * 
     * They can do whatever they want with another user, except change a user's
     * password directly, they must request a one-time login and change the password
     * as the user's current principal. (security/non-repudiation)
     */
    public abstract boolean checkUserAdminQ(User targetUser);
    /**
     * Throwing form of checkUserAdminQ. It must still stop a direct password change on another
     * user.
     */
    public abstract void checkUserAdminX(User targetUser) throws AuthenticationException;

    /**
     * Administrator hijacking an account through a one-time login.  Have this
     * work for any account who has greater permissions than the logged in user.
     * This means you can change passwords of admins if you are a pure server admin.
     */
    public abstract boolean checkChangePasswordQ(User targetUser);
    /**
     * Throwing form of checkChangePasswordQ.
     */
    public abstract void checkChangePasswordX(User targetUser) throws AuthenticationException;

    /**
     * Allow a user to request a one-time login for another user.  This should
     * happen when checkChangePasswordQ returns true, but this method actually
     * has slightly different rules so it is its own check.
     */
    public abstract boolean checkRequestOneTimeLoginQ(User targetUser);
    /**
     * Throwing form of checkRequestOneTimeLoginQ; its rules are not exactly those of
     * checkChangePasswordX.
     */
    public abstract void checkRequestOneTimeLoginX(User targetUser) throws AuthenticationException;

    /**
     * Allows acess to the server-wide configuration UI
     */
    public abstract boolean checkServerAdminQ();
    /**
     * Throwing form of checkServerAdminQ.
     */
    public abstract void checkServerAdminX() throws AuthenticationException;

    /**
     * Creation of a personal draft
     */
    public abstract boolean checkPersonalDraftQ();
    /**
     * Throwing form of checkPersonalDraftQ.
     */
    public abstract void checkPersonalDraftX() throws AuthenticationException;

    /**
     * Used for creation of new users via the login box edit pane
     */
    public abstract boolean checkCreateNewUserQ();
    /**
     * Throwing form of checkCreateNewUserQ.
     */
    public abstract void checkCreateNewUserX() throws AuthenticationException;
    
    /**
     * Verify that the caller has permission to invite any user at all
     */
    public abstract boolean checkInvitePeopleQ();
    /**
     * Throwing form of checkInvitePeopleQ(); with no project, it answers whether the caller may
     * invite anyone at all.
     */
    public abstract void checkInvitePeopleX() throws AuthenticationException;

    /**
     * Invite check scoped to one project.
     */
    public abstract boolean checkInvitePeopleQ(Project project);
    /**
     * Throwing form of checkInvitePeopleQ(Project).
     */
    public abstract void checkInvitePeopleX(Project project) throws AuthenticationException;

    /**
     * True when inviting is allowed in at least one project of the set.
     */
    public abstract boolean checkInvitePeopleAnyQ(Set<Project> set);
    /**
     * Throwing form of checkInvitePeopleAnyQ.
     */
    public abstract void checkInvitePeopleAnyX(Set<Project> set) throws AuthenticationException;

    /**
     * The user can manipulate temporary projects (create then, remove them) from the Project History pane.
     */
    public abstract boolean checkCreateNewProjectQ();
    /**
     * Throwing form of checkCreateNewProjectQ.
     */
    public abstract void checkCreateNewProjectX() throws AuthenticationException;

    /**
     * Might have some sort of control of project user context, for now just bind it
     * with noGroup
     */
    @Beta
    public abstract boolean checkSeeContextMenuQ();

    /**
     * Allows access to people / invite
     */
    public abstract boolean checkAccessAddressBookQ();
    /**
     * Throwing form of checkAccessAddressBookQ.
     */
    public abstract void checkAccessAddressBookX() throws AuthenticationException;

    /**
     * Query only; there is no throwing form.
     */
    @Beta
    public abstract boolean checkUseProjectManagementFeaturesQ();

    /**
     * Query for goal-list management across all projects.
     */
    @Beta
    public abstract boolean checkAllProjectsGoalListManagerQ();
    /**
     * Throwing form of checkAllProjectsGoalListManagerQ.
     */
    @Beta
    public abstract void checkAllProjectsGoalListManagerX() throws AuthenticationException;

    /**
     * Check to make sure the user can view/edit the worklist for a
     * given user.
     */
    @Beta
    public abstract boolean checkManageWorklistQ(User targetUser);
    /**
     * Throwing form of checkManageWorklistQ.
     */
    @Beta
    public abstract void checkManageWorklistX(User targetUser) throws AuthenticationException;

    /**
     * One check following the same Q/X pattern, so a caller can pass it around and run it either
     * as a query or as a guard that throws.
     */
    @Beta
    public interface SecurityTest {
        /**
         * Returns false where testX would throw.
         */
        public boolean testQ() ;
        /**
         * Throws AuthenticationException where testQ would return false.
         */
        public void testX() throws AuthenticationException;
    }
    
}
