package com.bralatix.sdk;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.Permissions;
import com.bralatix.sdk.edit.NamingCollisionException;

import java.util.Collection;
import java.util.Set;

/**
 * From the API side, this class represents all operations that
 * require interrogation of the {@link Context} to make sure the caller
 * has permission to perform that operation.
 * 
 * @apiviz.has com.bralatix.sdk.TractionSecurityManager.SecurityTest
 */
public abstract class TractionSecurityManager {

    /**
     * Returns the user whose permissions every check in this class is evaluated against; the Q and
     * X methods answer for this user only.
     */
    public abstract User getUser();

    /**
     * Gives the permission set the checks consult. Methods ending in Q return a boolean, and their
     * X partners throw AuthenticationException for the same refusal, so each pair must stay in
     * step.
     */
    public abstract Permissions getPermissions();

    //
    // General access to permissions
    //

    /**
     * Check that the current user has the given global permission
     * 
     * @param permission
     *            the permission to check
     * @return true iff the current user has the global permission.
     */
    public abstract boolean checkPermissionQ(Permission permission);

    /**
     * Throws AuthenticationException unless the current user has the
     * given global permission.
     * 
     * @param permission
     *            the permission to check
     * @throws AuthenticationException
     *             if the permission isn't granted
     */
    public abstract void checkPermissionX(Permission permission)
            throws AuthenticationException;

    /**
     * Check that the current user has the given Project permission on
     * the given project.
     * 
     * @param project
     *            the project to check permissions on
     * @param permission
     *            the permission
     * @return true iff the current user has the given permission on
     *         the project
     */
    public abstract boolean checkPermissionQ(Project project,
            Permission permission);

    /**
     * Throws AuthenticationException unless the current user has the
     * given Project permission.
     * 
     * @param project
     *            the project to check permissions on
     * @param perm
     *            the permission
     * @throws AuthenticationException
     *             if the permission isn't granted
     */
    public abstract void checkPermissionX(Project project, Permission perm)
            throws AuthenticationException;

    /**
     * True iff at least one permission in the set is granted on the project. Whether an empty set
     * passes is left to the implementation, so callers should not rely on it.
     */
    public abstract boolean checkAnyPermissionQ(Project project,
            Set<Permission> permissions);

    /**
     * Throwing form of checkAnyPermissionQ. It must refuse exactly when that method returns false.
     */
    public abstract void checkAnyPermissionX(Project project,
            Set<Permission> permissions) throws AuthenticationException;

    /**
     * Tests whether or not the given permission is granted for any
     * active project.
     * 
     * @param permission
     *            the permission
     * @return true iff the current user has the permission on any
     *         active project.
     */
    public abstract boolean hasActiveProjectQ(Permission permission);

    /**
     * Throws AuthenticationException unless the current user has the
     * given permission on any active project.
     * 
     * @param permission
     *            the permission
     * @throws AuthenticationException
     *             if the permission isn't granted
     */
    public abstract void hasActiveProjectX(Permission permission)
            throws AuthenticationException;

    /**
     * Tests whether or not one of the given permissions is granted for
     * any active project.
     * 
     * @param permissions
     *            the permissions to check
     * @return true iff at least one permission is met on any active
     *         project.
     */
    public abstract boolean hasAnyActiveProjectQ(Set<Permission> permissions);

    /**
     * Throws AuthenticationException unless the current user has one
     * of the given permissions on any active project.
     * 
     * @param permissions
     *            the permissions to check
     * @throws AuthenticationException
     *             if the permissions are not granted
     */
    public abstract void hasAnyActiveProjectX(Set<Permission> permissions)
            throws AuthenticationException;

    /**
     * Make sure the target of the given synchronizing context hasn't
     * changed.
     * 
     * @param context
     *            the context to check
     */
    public abstract boolean checkBrowserIdQ(Context context);

    /**
     * Throwing form of checkBrowserIdQ. Unlike most X methods it declares no checked exception, so
     * any refusal has to surface as an unchecked one.
     */
    public abstract void checkBrowserIdX(Context context);

    /**
     * Validate that the current user is a named account.
     * 
     * @throws AuthenticationException
     */
    public abstract void checkNamedAccountX() throws AuthenticationException;

    //
    // View reading
    //

    /**
     * Tests whether or not the current entry is viewable with the
     * current view or not.
     * 
     * @param entryId
     *            the entry id to check permission on
     * @return true iff the entry can be viewed.
     */
    public abstract boolean checkReadQ(TractionId entryId);

    /**
     * Throwing form of checkReadQ for a single entry. Call it before rendering entry content so a
     * refused read never writes partial output.
     */
    public abstract void checkReadX(TractionId entryId)
            throws AuthenticationException;

    /**
     * Project-level read test, separate from the entry-level overload, because an entry may carry
     * its own view restrictions.
     */
    public abstract boolean checkReadQ(Project project);

    /**
     * Throwing form of checkReadQ(Project).
     */
    public abstract void checkReadX(Project project)
            throws AuthenticationException;

    /**
     * Tests whether or not the given name is readable.
     * 
     * @param name
     *            the name to check permission on
     * @return true iff the user can read name
     */
    public abstract boolean checkReadQ(String name);

    /**
     * Tests whether or not the current user can read their own
     * entries in the given project.
     * 
     * @param project
     *            the project to check permission on
     * @return true iff the entries can be viewed.
     */
    public abstract boolean checkReadOwnQ(Project project);

    /**
     * Throwing form of checkReadOwnQ. It covers only entries the current user authored, not the
     * whole project.
     */
    public abstract void checkReadOwnX(Project project)
            throws AuthenticationException;

    /**
     * Tests access to an entry's earlier revisions. This is kept apart from checkReadQ so that
     * current content can be readable while history is not.
     */
    public abstract boolean checkReadHistoryQ(TractionId entryId);

    /**
     * Throwing form of checkReadHistoryQ.
     */
    public abstract void checkReadHistoryX(TractionId entryId)
            throws AuthenticationException;

    /**
     * Tests whether labels are shown at all in the project. checkReadLabelsQ is the separate,
     * finer test, and neither has a throwing form.
     */
    public abstract boolean checkSeeLabelsQ(Project project);

    /**
     * Tests whether label contents may be read in the project.
     */
    public abstract boolean checkReadLabelsQ(Project project);

    /**
     * Tests read access to the draft of one entry, as distinct from its published text.
     */
    public abstract boolean checkReadDraftQ(TractionId entryId);

    /**
     * Throwing form of checkReadDraftQ.
     */
    public abstract void checkReadDraftX(TractionId entryId)
            throws AuthenticationException;

    /**
     * Project-wide draft read test.
     */
    public abstract boolean checkReadDraftsQ(Project project);

    /**
     * Throwing form of checkReadDraftsQ.
     */
    public abstract void checkReadDraftsX(Project project)
            throws AuthenticationException;

    /**
     * Tests whether the user may author new entries in the project.
     */
    public abstract boolean checkAuthorQ(Project project);

    /**
     * Throwing form of checkAuthorQ.
     */
    public abstract void checkAuthorX(Project project)
            throws AuthenticationException;

    /**
     * Tests authoring by email into the project, which is granted apart from ordinary authoring.
     */
    public abstract boolean checkAuthorEmailQ(Project project);

    /**
     * Throwing form of checkAuthorEmailQ.
     */
    public abstract void checkAuthorEmailX(Project project)
            throws AuthenticationException;

    //
    // Editing
    //

    public abstract boolean checkEditQ(TractionId entryId);

    /**
     * Throwing form of checkEditQ for an entry.
     */
    public abstract void checkEditX(TractionId entryId)
            throws AuthenticationException;

    /**
     * Project-level edit test, used where no single entry is yet in hand.
     */
    public abstract boolean checkEditQ(Project project);

    /**
     * Throwing form of checkEditQ(Project).
     */
    public abstract void checkEditX(Project project)
            throws AuthenticationException;

    /**
     * Tests editing of one exact revision, as opposed to the entry as a whole.
     */
    public abstract boolean checkEditExactQ(TractionId entryId);

    /**
     * Throwing form of checkEditExactQ.
     */
    public abstract void checkEditExactX(TractionId entryId)
            throws AuthenticationException;

    /**
     * Tests editing of locked content in the project.
     */
    public abstract boolean checkEditLockedQ(Project project);

    /**
     * Throwing form of checkEditLockedQ.
     */
    public abstract void checkEditLockedX(Project project)
            throws AuthenticationException;

    //
    // Commenting
    //

    /**
     * Tests whether or not a document can be commented on
     * 
     * @param entryId
     *            the id to test
     * @param project
     *            the project under which this is being viewed.
     */
    public abstract boolean checkCommentQ(TractionId entryId, Project project);

    /**
     * Throwing form of the two-argument checkCommentQ. The project is the one the entry is being
     * viewed under.
     */
    public abstract void checkCommentX(TractionId entryId, Project project)
            throws AuthenticationException;

    /**
     * Tests whether comments may be posted in the project at all.
     */
    public abstract boolean checkPostCommentQ(Project project);

    /**
     * Throwing post-comment test. The extra collection lets callers pass the projects in which a
     * comment would be accepted.
     */
    public abstract void checkPostCommentX(Project proj,
            Collection<Project> validProjects) throws AuthenticationException;

    /**
     * Overload that separates adding a new comment from other comment access, as chosen by the
     * adding flag.
     */
    public abstract boolean checkCommentQ(TractionId entryId, Project project,
            boolean adding);

    /**
     * Throwing form of the three-argument checkCommentQ.
     */
    public abstract void checkCommentX(TractionId entryId, Project project,
            boolean adding) throws AuthenticationException;

    /**
     * Tests commenting by email. The binduser flag changes how the user is bound in the check.
     */
    public abstract boolean checkCommentEmailQ(TractionId entryId,
            Project project, boolean binduser);

    /**
     * Throwing form of checkCommentEmailQ.
     */
    public abstract void checkCommentEmailX(TractionId entryId, Project project,
            boolean binduser) throws AuthenticationException;

    //
    // Label editing
    //

    public abstract boolean checkReclassifyQ(LabelName labelName);

    /**
     * Throwing form of checkReclassifyQ for one label.
     */
    public abstract void checkReclassifyX(LabelName labelName)
            throws AuthenticationException;

    /**
     * Project-level reclassify test.
     */
    public abstract boolean checkReclassifyQ(Project project);

    /**
     * Throwing form of checkReclassifyQ(Project).
     */
    public abstract void checkReclassifyX(Project project)
            throws AuthenticationException;

    /**
     * Tests whether the given label may be created.
     */
    public abstract boolean checkCreateNewLabelQ(LabelName labelName);

    /**
     * Check if the user can create the given label, and throw
     * exception
     * if not.
     * 
     * @param labelName
     *            the label to check
     * @throws AuthenticationException
     *             if the user can't create the label
     */
    public abstract void checkCreateNewLabelX(LabelName labelName)
            throws AuthenticationException;

    /**
     * Project-wide test for creating any new label.
     */
    public abstract boolean checkCreateNewLabelsQ(Project project);

    /**
     * Throwing form of checkCreateNewLabelsQ.
     */
    public abstract void checkCreateNewLabelsX(Project project)
            throws AuthenticationException;

    //
    // Erase
    //

    /**
     * Determine whether the current user can erase one entry.
     * 
     * @param entryId
     *            the id of the entry we're trying to erase
     * @return true iff this user can erase the entry
     */
    public abstract boolean checkEraseAllQ(TractionId entryId);

    /**
     * Throwing form of checkEraseAllQ.
     */
    public abstract void checkEraseAllX(TractionId entryId)
            throws AuthenticationException;

    /**
     * Tests erasing one exact revision rather than the entire entry.
     */
    public abstract boolean checkEraseExactQ(TractionId entryId);

    /**
     * Throwing form of checkEraseExactQ.
     */
    public abstract void checkEraseExactX(TractionId entryId)
            throws AuthenticationException;

    /**
     * Project-level erase test.
     */
    public abstract boolean checkEraseQ(Project project);

    /**
     * Throwing form of checkEraseQ.
     */
    public abstract void checkEraseX(Project project)
            throws AuthenticationException;

    /**
     * Tests erasing only the user's own entries in the project.
     */
    public abstract boolean checkEraseOwnQ(Project project);

    /**
     * Throwing form of checkEraseOwnQ.
     */
    public abstract void checkEraseOwnX(Project project)
            throws AuthenticationException;

    //
    // Move
    //

    @Beta
    public abstract boolean checkMoveQ(TractionId entryId, Project target);

    /**
     * Throwing form of checkMoveQ. The target project is checked along with the entry.
     */
    @Beta
    public abstract void checkMoveX(TractionId entryId, Project target)
            throws AuthenticationException;

    //
    // Named Pages
    //

    public abstract boolean checkCreateNamedPageQ(PageName target);

    /**
     * The NamingCollisionException in the signature means this check can also reject a name that
     * is already taken, not only a missing permission.
     */
    public abstract void checkCreateNamedPageX(PageName name)
            throws AuthenticationException, NamingCollisionException;

    /**
     * Tests management of named pages in the project.
     */
    public abstract boolean checkManageNamesQ(Project project);

    /**
     * Throwing form of checkManageNamesQ.
     */
    public abstract void checkManageNamesX(Project project)
            throws AuthenticationException;

    //
    // Publish/Unpublish
    //

    public abstract boolean checkPublishQ(TractionId entryId);

    /**
     * Throwing form of checkPublishQ for an entry.
     */
    public abstract void checkPublishX(TractionId entryId)
            throws AuthenticationException;

    /**
     * Unpublishing has its own test, separate from publishing.
     */
    public abstract boolean checkUnpublishQ(TractionId entryId);

    /**
     * Throwing form of checkUnpublishQ.
     */
    public abstract void checkUnpublishX(TractionId entryId)
            throws AuthenticationException;

    /**
     * Project-level publish test.
     */
    public abstract boolean checkPublishQ(Project project);

    /**
     * Throwing form of checkPublishQ(Project).
     */
    public abstract void checkPublishX(Project project)
            throws AuthenticationException;

    /**
     * Tests hiding an entry.
     */
    public abstract boolean checkHideQ(TractionId entryId);

    /**
     * Throwing form of checkHideQ.
     */
    public abstract void checkHideX(TractionId entryId)
            throws AuthenticationException;

    /**
     * Tests publishing only the user's own entries.
     */
    public abstract boolean checkPublishOwnQ(Project project);

    /**
     * Throwing form of checkPublishOwnQ.
     */
    public abstract void checkPublishOwnX(Project project)
            throws AuthenticationException;

    //
    // Locking
    //

    public abstract boolean checkLockQ(Project project);

    /**
     * Throwing form of checkLockQ.
     */
    public abstract void checkLockX(Project project)
            throws AuthenticationException;

    //
    // Attachments
    //

    public abstract boolean checkCreateNewAttachmentQ(Project project);

    /**
     * Throwing form of checkCreateNewAttachmentQ.
     */
    public abstract void checkCreateNewAttachmentX(Project project)
            throws AuthenticationException;

    //
    // Generic Operations
    //

    public abstract boolean checkEmailOutQ();

    /**
     * Throwing form of checkEmailOutQ.
     */
    public abstract void checkEmailOutX() throws AuthenticationException;

    /**
     * Tests access to a file path under the given permission.
     */
    public abstract boolean checkFileQ(String path, Permission permission);

    /**
     * Throwing form of checkFileQ.
     */
    public abstract void checkFileX(String path, Permission permission)
            throws AuthenticationException;

    //
    // Administration
    //

    public abstract boolean checkAdminQ(Project project);

    /**
     * Throwing form of checkAdminQ.
     */
    public abstract void checkAdminX(Project project)
            throws AuthenticationException;

    /**
     * Tests administration of the given user.
     */
    public abstract boolean checkUserAdminQ(User user);

    /**
     * Throwing form of checkUserAdminQ.
     */
    public abstract void checkUserAdminX(User user)
            throws AuthenticationException;

    /**
     * Tests changing the given user's password, which may be the current user's own.
     */
    public abstract boolean checkChangePasswordQ(User user);

    /**
     * Throwing form of checkChangePasswordQ.
     */
    public abstract void checkChangePasswordX(User user)
            throws AuthenticationException;

    /**
     * Tests requesting a one-time login for the given user.
     */
    public abstract boolean checkRequestOneTimeLoginQ(User user);

    /**
     * Throwing form of checkRequestOneTimeLoginQ.
     */
    public abstract void checkRequestOneTimeLoginX(User user)
            throws AuthenticationException;

    /**
     * Server-wide administration test, taking no project.
     */
    public abstract boolean checkServerAdminQ();

    /**
     * Throwing form of checkServerAdminQ.
     */
    public abstract void checkServerAdminX() throws AuthenticationException;

    /**
     * Tests use of personal drafts.
     */
    public abstract boolean checkPersonalDraftQ();

    /**
     * Throwing form of checkPersonalDraftQ.
     */
    public abstract void checkPersonalDraftX()
            throws AuthenticationException;

    /**
     * Tests creating new users.
     */
    public abstract boolean checkCreateNewUserQ();

    /**
     * Throwing form of checkCreateNewUserQ.
     */
    public abstract void checkCreateNewUserX()
            throws AuthenticationException;

    /**
     * Global invite test. An overload takes a project for the project-scoped version.
     */
    public abstract boolean checkInvitePeopleQ();

    /**
     * Throwing form of checkInvitePeopleQ().
     */
    public abstract void checkInvitePeopleX()
            throws AuthenticationException;

    /**
     * Project-scoped invite test.
     */
    public abstract boolean checkInvitePeopleQ(Project project);

    /**
     * Throwing form of checkInvitePeopleQ(Project).
     */
    public abstract void checkInvitePeopleX(Project project)
            throws AuthenticationException;

    /**
     * True iff inviting is allowed in at least one of the given projects.
     */
    public abstract boolean checkInvitePeopleAnyQ(Set<Project> projects);

    /**
     * Throwing form of checkInvitePeopleAnyQ.
     */
    public abstract void checkInvitePeopleAnyX(Set<Project> projects)
            throws AuthenticationException;

    /**
     * Tests creating new projects.
     */
    public abstract boolean checkCreateNewProjectQ();

    /**
     * Throwing form of checkCreateNewProjectQ.
     */
    public abstract void checkCreateNewProjectX()
            throws AuthenticationException;

    @Beta
    public abstract boolean checkSeeContextMenuQ();

    /**
     * Tests access to the address book.
     */
    public abstract boolean checkAccessAddressBookQ();

    /**
     * Throwing form of checkAccessAddressBookQ.
     */
    public abstract void checkAccessAddressBookX()
            throws AuthenticationException;

    @Beta
    public abstract boolean checkUseProjectManagementFeaturesQ();

    /**
     * Tests goal-list management across all projects.
     */
    @Beta
    public abstract boolean checkAllProjectsGoalListManagerQ();

    /**
     * Throwing form of checkAllProjectsGoalListManagerQ.
     */
    @Beta
    public abstract void checkAllProjectsGoalListManagerX()
            throws AuthenticationException;

    /**
     * Tests managing the worklist owned by the given user.
     */
    @Beta
    public abstract boolean checkManageWorklistQ(User worklistOwner);

    /**
     * Throwing form of checkManageWorklistQ.
     */
    @Beta
    public abstract void checkManageWorklistX(User worklistOwner)
            throws AuthenticationException;

    /**
     * A single check bundled as a query plus its throwing form. testX must throw exactly when
     * testQ would return false.
     */
    @Beta
    public interface SecurityTest {

        boolean testQ();

        void testX() throws AuthenticationException;
    }
}
