/*
 * Answers permission questions for the one user of a UserContext, with the principal's Permissions
 * object settling the raw project and server tests. Most rights come as a Q method returning a
 * boolean and an X method throwing a SecurityExceptionUtil exception, and many pairs pass this
 * manager to a class in core.traction.sdk.security that holds the rule. Per-manager state includes
 * an ACCESS cache keyed by project id, lazy moderation parameters, a cached project-management
 * flag, and a migration flag that makes checkServerAdminQ pass once checkMigratePrincipalsX sets
 * it. Publish and unpublish also test for an unpublished parent, in the current context or as a
 * separate task.
 */
package tsi.sdk;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.Permissions;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.edit.NamingCollisionException;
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
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.EntryInfo;
import core.traction.journal.RequestModerationParameters;
import core.traction.journal.atom.User_;
import core.traction.sdk.UserContext;
import core.traction.sdk.admin.NewUserCreationMethod;
import core.traction.sdk.edit.ErasureOperationBuilder;
import core.traction.sdk.security.AuthorByEmailPermission;
import core.traction.sdk.security.AuthorPermission;
import core.traction.sdk.security.CommentByEmailPermission;
import core.traction.sdk.security.CommentPermission;
import core.traction.sdk.security.CreateNamedPagePermission;
import core.traction.sdk.security.CreateNewAttachmentPermission;
import core.traction.sdk.security.CreateNewLabelPermission;
import core.traction.sdk.security.CreateNewProjectPermission;
import core.traction.sdk.security.CreateNewUserPermission;
import core.traction.sdk.security.EditEntryPermission;
import core.traction.sdk.security.EditExactEntryPermission;
import core.traction.sdk.security.EmailOutPermission;
import core.traction.sdk.security.EraseEntryPermission;
import core.traction.sdk.security.ErasePermission;
import core.traction.sdk.security.FilePermission;
import core.traction.sdk.security.InvitePeoplePermission;
import core.traction.sdk.security.LockPermission;
import core.traction.sdk.security.ManagePageNamePermission;
import core.traction.sdk.security.ModerateEntryPermission;
import core.traction.sdk.security.MovePermission;
import core.traction.sdk.security.OneTimePasswordLoginPermission;
import core.traction.sdk.security.PasswordChangePermission;
import core.traction.sdk.security.PermissionsTestModerationMode;
import core.traction.sdk.security.ProjectAdminPermission;
import core.traction.sdk.security.ReadEntryHistoryPermission;
import core.traction.sdk.security.ReadEntryPermission;
import core.traction.sdk.security.ReclassifyPermission;
import core.traction.sdk.security.UserAdminPermission;
import core.traction.sdk.util.AtomUtil;
import core.traction.sdk.util.PMUtil;
import core.traction.sdk.util.SecurityExceptionUtil;
import core.traction.util.task.RequestTaskService;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import tsi.admin.ServerAdmin;
import tsi.file.webdav.slide.MigrateFilesToWebdav;
import tsi.http.TsiServletRequest;
import tsi.sdk.admin.principal.TractionGroup;
import tsi.util.ThreadLocalData_;

public
class TractionSecurityManager_
    extends TractionSecurityManager
{
    
    /**
     * Predicate that decides whether an entry has an unpublished parent when the manager's user is
     * not the context's user. test stores the entry id in fqid and submits this object as a
     * RequestTask run as asUser. execute then does the lookup with the task's journal request and
     * writes the answer to fail. Both fields are volatile, so values written on one thread are
     * visible on the other.
     */
    private static final
    class OtherUserUnpublishedParentCheck
        implements Predicate<EntryInfo<?,?,?,?,?,?,?>>, RequestTask
    {
        private final User_ asUser;
        /**
         * Starts true, so on a fresh instance the entry is reported as failing the check if
         * execute never runs or the entry lookup throws.
         */
        private volatile boolean fail = true;
        private volatile long fqid;
        
        private
        OtherUserUnpublishedParentCheck( User_ asUser )
        {
            this.asUser = asUser;
        }
        
        @Override
        public final
        boolean test( EntryInfo<?,?,?,?,?,?,?> msg )
        {
            // fqid must be set before the task is submitted, because execute reads it on the
            // task's thread.
            this.fqid = msg.getFqid();
            // The read-only form action and the initiator tag are handed to the request task
            // service for the separate request. Whether this call waits for execute is up to
            // RequestTaskService; the value returned below is whatever fail holds when the call
            // returns.
            RequestTaskService.runInSeparateThreadAsUser( this,
                    asUser,
                    TractionUrlGenerator.getReadOnlyFormAction(),
                    Collections.singletonMap( "initiator", "unpublished-parent-check" ) );
            return fail;
        }
        
        @Override
        public final
        void execute( Context context )
        {
            try
            {
                // Evaluates hasUnpublishedParent against the default journal request of the
                // context the task runs in, which the service sets up as asUser. That journal
                // request is cast to JournalRequest_.
                this.fail = Engine.meta.getEntryInfo( fqid ).hasUnpublishedParent( (JournalRequest_) context.getDefaultJournalRequest() );
            }
            catch( EntryOutOfRangeException e )
            {
                // When the entry cannot be found, the error is logged and fail keeps its earlier
                // value, which is true on a fresh instance.
                Debug.logError( e, "Failed to check for unpublished parent entry" );
            }
        }
        
        @Override
        public final
        void onError( Exception t )
        {
            // Errors reported by the task service are only logged, and fail is left as it was.
            Debug.logError( t, "Failed to check for unpublished parent entry" );
        }
        
        @Override
        public final
        String getId()
        {
            // The id joins the calling thread's name with a fixed suffix. Tasks from different
            // threads get different ids, while repeated checks on one thread share one id.
            return Thread.currentThread().getName() + "-OtherUserUnpublishedParentCheck-";
        }
    }
    
    /**
     * Predicate used when the manager's user is the context's own user. It checks for an
     * unpublished parent directly against that context's journal request, with no separate task.
     */
    private static final
    class CurrentUserUnpublishedParentCheck
        implements Predicate<EntryInfo<?,?,?,?,?,?,?>>
    {
        private final Context_ ctx;
        
        private
        CurrentUserUnpublishedParentCheck( Context_ ctx )
        {
            this.ctx = ctx;
        }
        
        @Override
        public final
        boolean test( EntryInfo<?,?,?,?,?,?,?> msg )
        {
            return msg.hasUnpublishedParent( ctx.jreq() );
        }
    }

    // Special method to allow us to generate specialized permission check methods based on the target Project
    public static final
    Predicate<Project> getProjectSecurityFilter( Context context, Permission perm )
    {
        // Casts the context's security manager to this class. A context whose manager is another
        // TractionSecurityManager type gives a ClassCastException.
        return getProjectSecurityFilter( (TractionSecurityManager_) context.getSecurityManager(), perm );
    }
    
    /**
     * Turns a permission into a per-project predicate bound to the given manager. AUTHOR, INVITE,
     * ADMINISTER and ACCESS map to the matching checks in this class, and any other project
     * permission supplies its own filter. A non-project permission is tested once, now: if the
     * user holds it, the filter passes any project the user can access, otherwise it rejects every
     * project. Example: a held server permission yields checkAccessQ, so a project passes exactly
     * when it is accessible.
     */
    public static final
    Predicate<Project> getProjectSecurityFilter( TractionSecurityManager_ security, Permission perm )
    {
        switch ( perm )
        {
            case AUTHOR:
                return security::checkAuthorQ;
            case INVITE:
                return security::checkInvitePeopleQ;
            case ADMINISTER:
                return security::checkAdminQ;
            case ACCESS:
                return security::checkAccessQ;
            default:
                if(perm.isProjectPermission())
                {
                    return perm.getProjectPermissionTestFilter( security );
                }
                else if(security.checkPermissionQ( perm ))
                {
                    return security::checkAccessQ;
                }
                else
                {
                    // The answer is fixed when the filter is created, so granting the permission
                    // later does not change an existing filter.
                    return ( project -> false );
                }
        }
    }
    
    /**
     * Each of these set factories builds a new EnumSet on every call, so a caller that changes the
     * returned set does not affect other callers.
     */
    private static
    final Set<Permission> editPermissions()
    { return EnumSet.of( Permission.EDIT_LOCKED, Permission.EDIT, Permission.EDIT_OWN ); }
    
    public static
    final Set<Permission> manageNamesPermissions()
    { return EnumSet.of( Permission.AUTHOR, Permission.EDIT_OWN, Permission.EDIT ); }
    
    /**
     * Holding any one of these permissions in a project is enough for checkSeeLabelsQ to pass.
     */
    protected static
    final Set<Permission> seeLabelsPermissions()
    { return EnumSet.of( Permission.READ_OWN, Permission.READ, Permission.AUTHOR, Permission.COMMENT, Permission.AUTHOR_EMAIL, Permission.EDIT_OWN, Permission.EDIT, Permission.RECLASSIFY ); }
    
    protected static
    final Set<Permission> readLabelPermissions()
    { return EnumSet.of( Permission.READ_OWN, Permission.READ ); }
    
    /**
     * Used by hasAnyAuthorOrEditPermission, where holding any one member in the project is enough.
     */
    protected static
    final Set<Permission> authorOrEditPermissions()
    { return EnumSet.of( Permission.AUTHOR, Permission.COMMENT, Permission.AUTHOR_EMAIL, Permission.EDIT_OWN, Permission.EDIT ); }

    private final
    class ProjectPermissionCheckCache
    {
        /*
         * Caches the result of a single project permission check per project id.
         */

        private final Permission perm;
        /**
         * One entry per project id. computeIfAbsent stores the first answer, true or false, and
         * every later call for that id reuses it for the life of this manager.
         */
        private final Map<Integer,Boolean> projId2Access = new HashMap<>();

        private
        ProjectPermissionCheckCache( Permission perm )
        {
            // Null and non-project permissions are rejected up front, since getHasPermission
            // relies on a project-scoped check.
            Objects.requireNonNull( perm, "Permission" );

            if( !perm.isProjectPermission() )
            {
                throw new IllegalArgumentException( perm + " is not a project permission" );
            }

            this.perm = perm;
        }

        public final
        boolean checkPermissionForProject( Project project )
        {
            // A null project never has the permission, and nothing is cached for it.
            if( project == null )
            {
                return false;
            }
            else
            {
                return checkPermissionForProject( project.getId() );
            }
        }

        public final
        boolean checkPermissionForProject( int projectId )
        {
            // The int id is boxed as the map key, and the stored Boolean is unboxed on return.
            return projId2Access.computeIfAbsent( projectId, this::getHasPermission );
        }

        public final
        boolean checkPermissionForEntryProject( long fqid )
        {
            // AtomUtil derives the project id from the entry's fqid, so no entry lookup is needed.
            return checkPermissionForProject( AtomUtil.projectIdFromFqid( fqid ) );
        }

        private final
        boolean getHasPermission( int projectId )
        {
            // Resolves the project by id and runs the outer manager's two-argument
            // checkPermissionQ, which returns false for an invalid project.
            return checkPermissionQ( Engine.atoms.getProject( projectId ), perm );
        }

    }
    
    private final UserContext userContext;
    private final Principal principal;
    /**
     * Shared by checkAccessQ, checkAccessFQID and the active-accessible checks, so ACCESS is
     * computed at most once per project for this manager.
     */
    private final ProjectPermissionCheckCache accessPermissionCache = new ProjectPermissionCheckCache( Permission.ACCESS );

    /**
     * Created on the first call to getRequestModerationParameters.
     */
    private LocalRequestModerationParameters moderationParams;

    public
    TractionSecurityManager_( UserContext userContext )
    {
        this.userContext = userContext;
        // The principal is read once here, while getPermissions asks it for a Permissions object
        // on every call.
        this.principal = userContext.getUser().getPrincipalImpl();
    }

    @Override
    public
    boolean equals( Object other )
    {
        // Two managers are equal when their users are equal, whatever their subclass. hashCode
        // hashes the same user, so the two stay consistent.
        if( other instanceof TractionSecurityManager_ )
        {
            TractionSecurityManager_ security = (TractionSecurityManager_) other;
            return this.user().equals( security.user() );
        }
        else
        {
            return false;
        }
    }
    
    @Override
    public
    int hashCode()
    {
        // Objects.hash with one argument gives 31 plus the user's hash code.
        return Objects.hash( this.user() );
    }
    
    @Override
    public final
    User getUser()
    { return user(); }

    @Override
    public
    String toString()
    {
        return "TractionSecurityManager [" + this.getClass().getName() + "] for " + this.user();
    }
    
    @Override
    public
    Permissions getPermissions()
    { return this.principal.getPermissions(); }

    @Override
    public final
    boolean checkPermissionQ( Permission permission )
    {
        if( permission == null )
        {
            // Treat null permission as always true for simplicity.
            // For this to be true you usually will have a null Project as well.
            return true;
        }
        else
        {
            // A project permission asked without a project goes to the two-argument form with a
            // null project, which answers whether it is held in some active project.
            if( permission.isProjectPermission() )
            {
                return checkPermissionQ( null, permission );
            }
            else
            {
                // Non-project permissions go straight to the principal's Permissions.
                return this.getPermissions().hasPermission( permission );
            }
        }
    }
    
    @Override
    public final
    void checkPermissionX( Permission permission )
        throws AuthenticationException
    {
        if( !checkPermissionQ( permission ) )
        {
            throw SecurityExceptionUtil.accessDeniedException( getUser() );
        }
    }

    @Override
    public final
    boolean checkPermissionQ( Project project, Permission permission )
    {
        // Unlike the one-argument form, this form refuses a null permission and logs a warning.
        if( permission == null )
        {
            Debug.logWarning( "No permission supplied for call to checkPermissionQ." );
            return false;
        }
        else
        {
            // Server permissions ignore the project and use the one-argument check.
            if( permission.isServerPermission() )
            {
                return checkPermissionQ( permission );
            }
            else
            {
                // An invalid project is refused before Permissions is consulted. A null project is
                // not treated as invalid and falls through.
                if( this.isInvalid( project ) )
                {
                    return false;
                }
                else
                {
                    if( project != null )
                    {
                        return this.getPermissions().hasPermission( project, permission );
                    }
                    // With no project, the question becomes whether the permission is held in any
                    // active project.
                    return this.getPermissions().hasActiveProject( permission );
                }
            }
        }
    }
    
    @Override
    public final
    void checkPermissionX( Project project, Permission permission )
        throws AuthenticationException
    {
        if( !this.checkPermissionQ( project, permission ) )
        {
            throw SecurityExceptionUtil.accessDeniedException( this.getUser() );
        }
    }
    
    @Override
    public final
    boolean checkAnyPermissionQ( Project project, Set<Permission> permissions )
    {
        // Same null-project rule as checkPermissionQ: a null project means any active project
        // holding at least one of the permissions.
        if( project != null )
            return this.getPermissions().hasAnyPermission( project, permissions );
        else
            return this.hasAnyActiveProjectQ( permissions );
    }

    @Override
    public final
    void checkAnyPermissionX( Project project, Set<Permission> permissions )
        throws AuthenticationException
    {
        if( !this.checkAnyPermissionQ( project, permissions ) )
        {
            throw SecurityExceptionUtil.accessDeniedException( this.getUser() );
        }
    }
    
    @Override
    public final
    boolean hasActiveProjectQ( Permission permission )
    { return this.getPermissions().hasActiveProject( permission ); }
    
    @Override
    public final
    void hasActiveProjectX( Permission permission )
        throws AuthenticationException
    { if( !this.hasActiveProjectQ( permission ) ) { throw SecurityExceptionUtil.accessDeniedException( this.getUser() ); } }
    
    @Override
    public final
    void hasAnyActiveProjectX( Set<Permission> permissions )
        throws AuthenticationException
    {
        if( !this.hasAnyActiveProjectQ( permissions ) ) { throw SecurityExceptionUtil.accessDeniedException( this.getUser() ); }
    }
    
    @Override
    public final
    boolean hasAnyActiveProjectQ( Set<Permission> permissions )
    { return this.getPermissions().hasAnyActiveProject( permissions ); }
    
    @Override
    public final
    void checkNamedAccountX()
        throws AuthenticationException
    { if( !this.getUser().isNamedAccount() ) { throw SecurityExceptionUtil.accessDeniedException( this.getUser() ); } }
    
    /**
     * The plain read checks use PERMISSION mode, and the InMode variants below use REQUESTED_MODE.
     * Both reach ReadEntryPermission through the mode-taking overloads further down.
     */
    @Override
    public final
    boolean checkReadQ( TractionId id )
    { return this.checkReadQ( id, PermissionsTestModerationMode.PERMISSION ); }

    @Override
    public final
    void checkReadX( TractionId id )
        throws AuthenticationException
    { this.checkReadX( id, PermissionsTestModerationMode.PERMISSION ); }

    @Override
    public final
    boolean checkReadInModeQ( TractionId id )
    { return this.checkReadQ( id, PermissionsTestModerationMode.REQUESTED_MODE ); }

    @Override
    public final
    void checkReadInModeX( TractionId id )
        throws AuthenticationException
    { this.checkReadX( id, PermissionsTestModerationMode.REQUESTED_MODE ); }

    @Override
    public final
    boolean checkReadQ( Project target )
    { return this.checkPermissionQ( target, Permission.READ ); }

    @Override
    public final
    boolean checkReadQ( String documentId )
    {
        // The document id carries its own type. An id with no recognised type, or with a type not
        // handled below, is treated as unreadable.
        DocumentType type = DocumentType.getDocumentTypeFromDocumentId( documentId );
        if( type == null )
        {
            return false;
        }
        else if( type instanceof EntryType )
        {
            // Entry documents use the requested-mode read check. The other types delegate to their
            // own checkReadQ, passing this manager.
            return this.checkReadInModeQ( EntryType.getTractionId( documentId ) );
        }
        else if( type instanceof AttachmentType )
        {
            return AttachmentType.checkReadQ( this, documentId );
        }
        else if( type instanceof ProjectShareType )
        {
            return ProjectShareType.checkReadQ( this, documentId );
        }
        else if( type instanceof FileType )
        {
            return FileType.checkReadQ( this, documentId );
        }
        else
        {
            return false;
        }
    }

    @Override
    public final
    void checkReadX( Project target )
        throws AuthenticationException
    {
        // A null target goes through the project-less permission check and its generic denial. A
        // non-null target that fails gets the project-specific denial instead.
        if( target == null )
        {
            this.checkPermissionX( null, Permission.READ );
        }
        else
        {
            if( !this.checkReadQ( target ) ) { throw SecurityExceptionUtil.projectAccessDeniedException( user() ); }
        }
    }

    @Override
    public final
    boolean checkReadOwnQ( Project target )
    { return this.checkPermissionQ( target, Permission.READ_OWN ); }

    @Override
    public final
    void checkReadOwnX( Project target )
        throws AuthenticationException
    { this.checkPermissionX( target, Permission.READ_OWN ); }

    @Override
    public final
    boolean checkReadHistoryQ( TractionId id )
    { return ReadEntryHistoryPermission.checkQ( this, id ); }

    @Override
    public final
    void checkReadHistoryX( TractionId id )
        throws AuthenticationException
    { ReadEntryHistoryPermission.checkX( this, id ); }
    
    @Override
    public final
    boolean checkSeeLabelsQ( Project project )
    { return this.checkAnyPermissionQ( project, TractionSecurityManager_.seeLabelsPermissions() ); }
    
    @Override
    public final
    boolean checkReadLabelsQ( Project project )
    { return this.checkAnyPermissionQ( project, TractionSecurityManager_.readLabelPermissions() ); }

    @Override
    public final
    boolean checkReadDraftQ( TractionId id )
    {
        if( id == null ) return false;
        Project project = id.getProject();
        // READ_DRAFTS in the entry's project admits any draft. Otherwise the user must be the
        // author of the entry's latest version and hold READ_OWN there. Example: for user 42, a
        // latest version authored by 42 with READ_OWN gives true, and one authored by 17 gives
        // false.
        if( this.checkPermissionQ( project, Permission.READ_DRAFTS ) )
        {
            return true;
        }
        else
        {
            try
            {
                // The author is taken from the latest version, not from the fqid passed in, so a
                // draft counts as the user's own only if they wrote its newest version.
                long latestfqid = Engine.meta.getLatest( id.getFqid() );
                boolean isAuthor = ( Engine.meta.getAuthorId( latestfqid ) == this.getUser().getId() );
                if( !isAuthor || !this.checkReadOwnQ( project ) )
                {
                    return false;
                }
                else
                {
                    return true;
                }
            }
            catch( EntryOutOfRangeException e )
            {
                // A missing entry is logged and treated as unreadable instead of being thrown.
                Debug.logWarning( Debug.sdk, e, "Failed to load entry " + id );
                return false;
            }
        }
    }

    @Override
    public final
    void checkReadDraftX( TractionId id )
        throws AuthenticationException
    {
        if( !this.checkReadDraftQ( id ) )
        {
            throw SecurityExceptionUtil.accessDeniedException( this.getUser() );
        }
    }

    @Override
    public final
    boolean checkReadDraftsQ( Project project )
    { return this.checkPermissionQ( project, Permission.READ_DRAFTS ); }

    @Override
    public final
    void checkReadDraftsX( Project project )
        throws AuthenticationException
    {
        if( !this.checkReadDraftsQ( project ) )
            throw SecurityExceptionUtil.accessDeniedException( this.getUser() );
    }

    @Override
    public final
    boolean checkAuthorQ( Project target )
    { return AuthorPermission.checkQ( this, target ); }

    @Override
    public final
    void checkAuthorX( Project target )
        throws AuthenticationException
    { AuthorPermission.checkX( this, target ); }

    @Override
    public final
    boolean checkAuthorEmailQ( Project target )
    { return AuthorByEmailPermission.checkQ( this, target ); }

    @Override
    public final
    void checkAuthorEmailX( Project target )
        throws AuthenticationException
    { AuthorByEmailPermission.checkX( this, target ); }
    
    @Override
    public final
    boolean checkCommentEmailQ( TractionId target, Project project, boolean publishOnSubmit )
    { return CommentByEmailPermission.checkForEntryQ( this, target, project, publishOnSubmit ); }

    @Override
    public final
    void checkCommentEmailX( TractionId target, Project project, boolean publishOnSubmit )
        throws AuthenticationException
    { CommentByEmailPermission.checkForEntryX( this, target, project, publishOnSubmit ); }

    @Override
    public final
    boolean checkEditQ( TractionId id )
    {
        // With no entry, the question is whether the user may edit anywhere: EDIT_LOCKED, EDIT or
        // EDIT_OWN in any active project.
        if( id == null )
        {
            return this.hasAnyActiveProjectQ( TractionSecurityManager_.editPermissions() );
        }
        else
        {
            return EditEntryPermission.checkQ( this, id );
        }
    }

    @Override
    public final
    void checkEditX( TractionId id )
        throws AuthenticationException, MessageException
    {
        if( id == null )
        {
            // The X form throws when none of the edit permissions is held in an active project.
            hasAnyActiveProjectX( TractionSecurityManager_.editPermissions() );
        }
        else
        {
            EditEntryPermission.checkX( this, id );
        }
    }
    
    /**
     * Goes through checkSimpleActiveAndPermissionQ, so a valid but inactive project is refused
     * before EDIT is tested.
     */
    @Override
    public final
    boolean checkEditQ( Project project )
    { return this.checkSimpleActiveAndPermissionQ( project, Permission.EDIT ); }
    
    /**
     * For a valid project the X form also requires the project to be accessible and active, and it
     * throws those exceptions first (see the private checkEditX). The Q form does not test access.
     */
    @Override
    public final
    void checkEditX( Project target )
        throws AuthenticationException, MessageException
    { this.checkEditX( target, Permission.EDIT ); }

    @Override
    public final
    boolean checkEditExactQ( TractionId id )
    {
        // Same no-entry rule as checkEditQ, read directly from the Permissions object.
        if( id == null )
        {
            return this.getPermissions().hasAnyActiveProject( TractionSecurityManager_.editPermissions() );
        }
        else
        {
            return EditExactEntryPermission.checkQ( this, id );
        }
    }

    @Override
    public final
    void checkEditExactX( TractionId id )
        throws AuthenticationException, MessageException
    {
        if( id == null )
        {
            hasAnyActiveProjectX( TractionSecurityManager_.editPermissions() );
        }
        else
        {
            EditExactEntryPermission.checkX( this, id );
        }
    }

    /**
     * This check does not refuse inactive projects itself, unlike checkEditQ(Project).
     */
    @Override
    public final
    boolean checkEditLockedQ( Project project )
    { return this.checkPermissionQ( project, Permission.EDIT_LOCKED ); }

    @Override
    public final
    void checkEditLockedX( Project target )
        throws AuthenticationException, MessageException
    { this.checkEditX( target, Permission.EDIT_LOCKED ); }

    /**
     * Both two-argument comment checks pass false for publishOnSubmit.
     */
    @Override
    public final
    boolean checkCommentQ( TractionId target, Project destination )
    { return CommentPermission.checkForEntryQ( this, target, destination, false ); }

    @Override
    public final
    void checkCommentX( TractionId target, Project destination )
        throws AuthenticationException
    { CommentPermission.checkForEntryX( this, target, destination, false ); }

    /**
     * The project form passes no destination and false for publishOnSubmit.
     */
    @Override
    public final
    boolean checkPostCommentQ( Project target )
    { return CommentPermission.checkForProjectQ( this, target, null, false ); }

    @Override
    public final
    void checkPostCommentX( Project target, Collection<Project> destprojs )
        throws AuthenticationException
    { CommentPermission.checkForProjectX( this, target, null, false, destprojs ); }

    @Override
    public final
    boolean checkCommentQ( TractionId target, Project destination, boolean publishOnSubmit )
    { return CommentPermission.checkForEntryQ( this, target, destination, publishOnSubmit ); }

    @Override
    public final
    void checkCommentX( TractionId target, Project destination, boolean publishOnSubmit )
        throws AuthenticationException
    { CommentPermission.checkForEntryX( this, target, destination, publishOnSubmit ); }

    @Override
    public final
    boolean checkReclassifyQ( LabelName labelName )
    { return ReclassifyPermission.checkForLabelNameQ( this, labelName ); }

    @Override
    public final
    void checkReclassifyX( LabelName labelName )
        throws AuthenticationException
    { ReclassifyPermission.checkForLabelNameX( this, labelName ); }

    @Override
    public final
    boolean checkReclassifyQ( Project project )
    { return ReclassifyPermission.checkForProjectQ( this, project ); }

    @Override
    public final
    void checkReclassifyX( Project project )
        throws AuthenticationException
    { ReclassifyPermission.checkForProjectX( this, project ); }

    @Override
    public final
    boolean checkCreateNewLabelQ( LabelName labelName )
    { return CreateNewLabelPermission.checkForLabelNameQ( this, labelName ); }

    @Override
    public final
    void checkCreateNewLabelX( LabelName labelName )
        throws AuthenticationException, MessageException
    { CreateNewLabelPermission.checkForLabelNameX( this, labelName ); }

    @Override
    public final
    boolean checkCreateNewLabelsQ( Project project )
    { return CreateNewLabelPermission.checkForProjectQ( this, project ); }

    @Override
    public final
    void checkCreateNewLabelsX( Project project )
        throws AuthenticationException, MessageException
    { CreateNewLabelPermission.checkForProjectX( this, project ); }

    @Override
    public final
    boolean checkEraseAllQ( TractionId id )
    { return EraseEntryPermission.checkQ( this, id ); }

    @Override
    public final
    void checkEraseAllX( TractionId id )
        throws AuthenticationException, MessageException
    { EraseEntryPermission.checkX( this, id ); }

    @Override
    public final
    boolean checkEraseExactQ( TractionId id )
    { return EraseEntryPermission.checkExactQ( this, id ); }

    @Override
    public final
    void checkEraseExactX( TractionId id )
        throws AuthenticationException, MessageException
    { EraseEntryPermission.checkExactX( this, id ); }

    @Override
    public final
    boolean checkEraseQ( Project targetEntryProject )
    { return ErasePermission.checkQ( this, targetEntryProject ); }

    @Override
    public final
    void checkEraseX( Project targetEntryProject )
        throws AuthenticationException, MessageException
    { ErasePermission.checkX( this, targetEntryProject ); }

    @Override
    public final
    boolean checkEraseOwnQ( Project targetEntryProject )
    { return ErasePermission.checkOwnQ( this, targetEntryProject ); }

    @Override
    public final
    void checkEraseOwnX( Project targetEntryProject )
        throws AuthenticationException, MessageException
    { ErasePermission.checkOwnX( this, targetEntryProject ); }
    
    @Override
    public final
    boolean checkMoveQ( TractionId sourceEntryId, Project destinationProject )
    {
        // A null source entry is refused before MovePermission sees it: false here, and the
        // generic no-target exception in checkMoveX.
        if( sourceEntryId == null ) return false;
        return MovePermission.checkQ( this, sourceEntryId, destinationProject );
    }
    
    @Override
    public final
    void checkMoveX( TractionId sourceEntryId, Project destinationProject )
        throws AuthenticationException, MessageException
    {
        if( sourceEntryId == null ) { throw SecurityExceptionUtil.genericNoTargetException(); }
        MovePermission.checkX( this, sourceEntryId, destinationProject );
    }
    
    @Override
    public final
    boolean checkCreateNamedPageQ( PageName pageName )
    { return CreateNamedPagePermission.checkQ( this, pageName ); }
    
    @Override
    public final
    void checkCreateNamedPageX( PageName pageName )
        throws AuthenticationException, NamingCollisionException, MessageException
    { CreateNamedPagePermission.checkX( this, pageName ); }
    
    @Override
    public final
    boolean checkManageNamesQ( Project project )
    { return ManagePageNamePermission.checkQ( this, project ); }

    @Override
    public final
    void checkManageNamesX( Project project )
        throws AuthenticationException
    { ManagePageNamePermission.checkX( this, project ); }

    /**
     * Publish and unpublish require the entry's parent to be published, through the
     * unpublished-parent predicate. Hide, below, passes a predicate that never fails.
     */
    @Override
    public final
    boolean checkPublishQ( TractionId id )
    { return this.checkModerateQ( id, Status.PUBLISHED, true ); }

    @Override
    public final
    void checkPublishX( TractionId id )
        throws AuthenticationException
    { this.checkModerateX( id, Status.PUBLISHED, true ); }

    @Override
    public final
    boolean checkUnpublishQ( TractionId id )
    { return this.checkModerateQ( id, Status.DRAFT, true ); }

    @Override
    public final
    void checkUnpublishX( TractionId id )
        throws AuthenticationException
    { this.checkModerateX( id, Status.DRAFT, true ); }

    /**
     * The project-level publish checks share the private checkPublishQ and checkPublishX. The
     * plain forms use PUBLISH and the Own forms use PUBLISH_OWN.
     */
    @Override
    public final
    boolean checkPublishQ( Project project )
    { return this.checkPublishQ( project, Permission.PUBLISH ); }

    @Override
    public final
    void checkPublishX( Project project )
        throws AuthenticationException, MessageException
    { this.checkPublishX( project, Permission.PUBLISH ); }

    @Override
    public final
    boolean checkHideQ( TractionId id )
    { return this.checkModerateQ( id, Status.HIDDEN, false ); }

    @Override
    public final
    void checkHideX( TractionId id )
        throws AuthenticationException
    { this.checkModerateX( id, Status.HIDDEN, false ); }

    @Override
    public final
    boolean checkPublishOwnQ( Project project )
    { return this.checkPublishQ( project, Permission.PUBLISH_OWN ); }

    @Override
    public final
    void checkPublishOwnX( Project project )
        throws AuthenticationException, MessageException
    { this.checkPublishX( project, Permission.PUBLISH_OWN ); }

    @Override
    public final
    boolean checkLockQ( Project project )
    { return LockPermission.checkQ( this, project ); }

    @Override
    public final
    void checkLockX( Project project )
        throws AuthenticationException, MessageException
    { LockPermission.checkX( this, project ); }

    @Override
    public final
    boolean checkCreateNewAttachmentQ( Project project )
    { return CreateNewAttachmentPermission.checkQ( this, project ); }

    @Override
    public final
    void checkCreateNewAttachmentX( Project project )
        throws AuthenticationException
    { CreateNewAttachmentPermission.checkX( this, project ); }

    @Override
    public final
    boolean checkEmailOutQ()
    { return EmailOutPermission.checkQ( this ); }

    @Override
    public final
    void checkEmailOutX()
        throws AuthenticationException, MailConfigurationException
    { EmailOutPermission.checkX( this ); }

    @Override
    public final
    boolean checkFileQ( String url, Permission permission )
    {
        if( MigrateFilesToWebdav.inMigration() ) // Data migration can see everything and pretends to have permission
        {
            return true;
        }
        else
        {
            return FilePermission.checkQ( this, url, permission );
        }
    }

    @Override
    public final
    void checkFileX( String uri, Permission permission )
        throws AuthenticationException
    {
        if( MigrateFilesToWebdav.inMigration() ) // Data migration can see everything and pretends to have permission
        {
            return;
        }
        else
        {
            FilePermission.checkX( this, uri, permission );
        }
    }

    @Override
    public final
    boolean checkAdminQ( Project project )
    { return ProjectAdminPermission.checkQ( this, project ); }

    @Override
    public final
    void checkAdminX( Project project )
        throws AuthenticationException, MessageException
    { ProjectAdminPermission.checkX( this, project ); }

    @Override
    public final
    boolean checkUserAdminQ( User user )
    { return UserAdminPermission.checkQ( this, user ); }

    @Override
    public final
    void checkUserAdminX( User user )
        throws AuthenticationException, MessageException
    { UserAdminPermission.checkX( this, user ); }

    @Override
    public final
    boolean checkChangePasswordQ( User user )
    {
        // A null user asks for the general user-admin right instead of a right over a specific
        // account.
        if( user == null )
            return this.checkUserAdminQ( null );
        
        // An invalid user is refused, and the X form throws through checkValidX. The cast needs
        // the User_ implementation to reach the user data interpreter.
        if( !user.isValid() )
            return false;
        else
            return PasswordChangePermission.getInstance( this.userContext, ((User_) user).getUserDataInterpreter() ).checkChangePasswordQ();
    }
    
    @Override
    public final
    void checkChangePasswordX( User user )
        throws AuthenticationException
    {
        if( user == null )
        {
            this.checkUserAdminX( null );
        }
        else
        {
            user.checkValidX();
            PasswordChangePermission.getInstance( this.userContext, ((User_) user).getUserDataInterpreter() ).checkChangePasswordX();
        }
    }
    
    @Override
    public final
    boolean checkRequestOneTimeLoginQ( User user )
    {
        // Same null-user and invalid-user rules as checkChangePasswordQ.
        if( user == null )
            return this.checkUserAdminQ( null );
        
        if( !user.isValid() )
            return false;
        else
            return OneTimePasswordLoginPermission.getInstance( this.userContext, ((User_) user).getUserDataInterpreter() ).checkAllowedQ();
    }
    
    @Override
    public final
    void checkRequestOneTimeLoginX( User user )
        throws AuthenticationException
    {
        if( user == null )
        {
            this.checkUserAdminX( null );
        }
        else
        {
            user.checkValidX();
            OneTimePasswordLoginPermission.getInstance( this.userContext, ((User_) user).getUserDataInterpreter() ).checkAllowedX();
        }
    }

    @Override
    public final
    boolean checkServerAdminQ()
    {
        // Once checkMigratePrincipalsX has set the migration flag, this check passes even without
        // server-admin permission. Nothing in this class clears the flag.
        if( !this.principalMigration && !this.getPermissions().isServerAdmin() )
            return false;
        return true;
    }

    @Override
    public final
    void checkServerAdminX()
        throws AuthenticationException
    {
        if( !this.checkServerAdminQ() )
        {
            throw SecurityExceptionUtil.accessDeniedException( this.getUser() );
        }
    }

    @Override
    public final
    boolean checkPersonalDraftQ()
    {
        // Only named accounts may keep personal drafts.
        if( this.getUser().isNamedAccount() )
            return true;
        else
            return false;
    }
    
    @Override
    public final
    void checkPersonalDraftX()
        throws AuthenticationException
    {
        if( !this.checkPersonalDraftQ() )
        {
            throw SecurityExceptionUtil.operationNotPermittedException( this.getUser() );
        }
    }

    /**
     * Without an argument, the creation method defaults to ADMIN_GENERAL.
     */
    @Override
    public final
    boolean checkCreateNewUserQ()
    { return this.checkCreateNewUserQ( NewUserCreationMethod.ADMIN_GENERAL ); }

    @Override
    public final
    void checkCreateNewUserX()
        throws AuthenticationException
    { this.checkCreateNewUserX( NewUserCreationMethod.ADMIN_GENERAL ); }

    public final
    boolean checkCreateNewUserQ( NewUserCreationMethod method )
    { return CreateNewUserPermission.checkQ( this, method ); }
    
    public final
    void checkCreateNewUserX( NewUserCreationMethod method )
        throws AuthenticationException, MessageException
    { CreateNewUserPermission.checkX( this, method ); }
    
    /**
     * The user's accessible projects are copied into an immutable set, and the check is decided on
     * that snapshot.
     */
    @Override
    public final
    boolean checkInvitePeopleQ()
    { return InvitePeoplePermission.checkQ( this, ImmutableSet.copyOf( this.userContext.getProjects().getAccess() ) ); }

    @Override
    public final
    void checkInvitePeopleX()
        throws AuthenticationException, MessageException
    { InvitePeoplePermission.checkX( this, ImmutableSet.copyOf( this.userContext.getProjects().getAccess() ) ); }

    @Override
    public final
    boolean checkInvitePeopleAnyQ( Set<Project> projects )
    { return InvitePeoplePermission.checkQ( this, projects ); }

    @Override
    public final
    void checkInvitePeopleAnyX( Set<Project> projects )
        throws AuthenticationException, MessageException
    { InvitePeoplePermission.checkX( this, projects ); }

    @Override
    public final
    boolean checkInvitePeopleQ( Project project )
    { return InvitePeoplePermission.checkQ( this, project ); }

    @Override
    public final
    void checkInvitePeopleX( Project project )
        throws AuthenticationException
    { InvitePeoplePermission.checkX( this, project ); }

    @Override
    public final
    boolean checkCreateNewProjectQ()
    { return CreateNewProjectPermission.checkQ( this ); }
    
    @Override
    public final
    void checkCreateNewProjectX()
        throws AuthenticationException, MessageException
    { CreateNewProjectPermission.checkX( this ); }

    /**
     * Request moderation view tied to this manager. The no-argument methods go through the
     * overridable useDraftPreviewMode and shouldIncludeHiddenEntries.
     */
    private final
    class LocalRequestModerationParameters
        implements RequestModerationParameters
    {

        @Override
        public final
        boolean isDraftPreviewMode()
        { return TractionSecurityManager_.this.useDraftPreviewMode(); }
        
        @Override
        public final
        boolean isDraftPreviewMode( Project forProject, TractionId forEntry )
        {
            // This overload reads the thread-local flag directly, so an override of
            // useDraftPreviewMode does not affect it.
            boolean isDraftPreviewMode = ThreadLocalData.isDraftPreviewMode();
            
            // An entry takes precedence over the project. The entry's own project must allow draft
            // publishing, and the user must be able to read that draft.
            if( forEntry != null )
            {
                return ( isDraftPreviewMode
                        && forEntry.getProject().isDraftPublishEnabled()
                        && TractionSecurityManager_.this.checkReadDraftQ( forEntry ) );
            }
            else
            {
                // A null project counts as draft-enabled, leaving checkReadDraftsQ(null) to
                // decide.
                return ( isDraftPreviewMode
                        && ( forProject == null || forProject.isDraftPublishEnabled() )
                        && TractionSecurityManager_.this.checkReadDraftsQ( forProject ) );
            }
        }
        
        @Override
        public final
        boolean includeHiddenArticles()
        { return this.includeHiddenArticles( true ); }
        
        @Override
        public final
        boolean includeHiddenArticles( boolean requireDraftPreviewMode )
        {
            // With requireDraftPreviewMode false, the preview test is skipped and hidden entries
            // are included whenever shouldIncludeHiddenEntries allows. With true, preview mode is
            // also needed. Example: preview off and hidden on gives true for false and false for
            // true.
            return ( ( !requireDraftPreviewMode || this.isDraftPreviewMode() )
                    && TractionSecurityManager_.this.shouldIncludeHiddenEntries() );
        }
        
    }

    public final
    RequestModerationParameters getRequestModerationParameters()
    {
        // Built lazily, one instance per manager, and reused for every later call.
        if( this.moderationParams == null )
        {
            this.moderationParams = new LocalRequestModerationParameters();
        }

        return this.moderationParams;
    }

    @Override
    public final
    boolean checkSeeContextMenuQ()
    {
        // Visitors see the context menu only if the server property show_context_menu_to_visitor
        // is set, which defaults to false. Every other user sees it.
        if( this.getUser().isVisitor() )
        {
            return SimpleProperties.loadBoolean( ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults(), "show_context_menu_to_visitor", false );
        }
        else
        {
            return true;
        }
    }

    @Override
    public final
    boolean checkAccessAddressBookQ()
    {
        if( this.checkPermissionQ( Permission.VISIBILITY ) )
            return true;
        else
            return false;
    }

    @Override
    public final
    void checkAccessAddressBookX()
        throws AuthenticationException
    { if ( !this.checkAccessAddressBookQ() ) { throw SecurityExceptionUtil.addressBookAccessDenied( this.getUser() ); } }
    
    /**
     * Null means not yet computed. After the first call, the cached answer is returned for the
     * rest of this manager's life.
     */
    private Boolean pmFeaturesAllowed = null; // cached after the first check
    
    @Override
    public final
    boolean checkUseProjectManagementFeaturesQ()
    {
        if( this.pmFeaturesAllowed == null )
        {
            this.pmFeaturesAllowed = PMUtil.featuresAllowed( this.getUser() );
        }
        return this.pmFeaturesAllowed;
    }

    @Override
    public final
    boolean checkAllProjectsGoalListManagerQ()
    {
        if( PMUtil.isAllProjectsGoalListManager( this.getUser() ) )
            return true;
        else
            return false;
    }

    @Override
    public final
    void checkAllProjectsGoalListManagerX()
        throws AuthenticationException
    {
        if( !this.checkAllProjectsGoalListManagerQ() )
        {
            throw SecurityExceptionUtil.allProjectsGoalsListEditDenied( this.getUser() );
        }
    }

    @Override
    public final
    boolean checkManageWorklistQ( User user )
    {
        // The order matters. A null user asks whether the current user manages worklists at all.
        // Built-in accounts are refused, even for themselves, then the user's own worklist is
        // allowed, then visitors are refused. Anyone else must be a worklist manager.
        // checkManageWorklistX follows the same order and must be kept in step.
        if( user == null )
            return PMUtil.isWorklistManager( this.getUser() );
        
        if( user.isBuiltInAccount() )
            return false;
        
        if( user.equals( this.getUser() ) )
            return true;
        
        if( this.getUser().isVisitor() )
            return false;
        
        return PMUtil.isWorklistManager( this.getUser() );
    }
    
    @Override
    public final
    void checkManageWorklistX( User user )
        throws AuthenticationException
    {
        if( user == null )
        {
            if( !PMUtil.isWorklistManager( this.getUser() ) )
                throw SecurityExceptionUtil.operationNotPermittedException( this.getUser() );
            
            return;
        }
        
        if( user.isBuiltInAccount() )
            throw SecurityExceptionUtil.operationNotPermittedException( this.getUser() );
        
        if( user.equals( this.getUser() ) )
            return;
        
        if( this.getUser().isVisitor() )
            throw SecurityExceptionUtil.operationNotPermittedException( this.getUser() );
        
        if( !PMUtil.isWorklistManager( this.getUser() ) )
            throw SecurityExceptionUtil.operationNotPermittedException( this.getUser() );
    }

    public final
    boolean checkAccessQ( Project target )
    {
        // Invalid projects are refused before the cache is consulted. A null project reaches the
        // cache and yields false.
        if( this.isInvalid( target ) )
            return false;
        else
            return this.accessPermissionCache.checkPermissionForProject( target );
    }

    public final
    void checkAccessX( Project target )
        throws AuthenticationException
    {
        if( !this.checkAccessQ( target ) )
            throw SecurityExceptionUtil.accessDeniedException( this.getUser() );
    }

    /**
     * No validity test here: the project is found only through the id embedded in the fqid.
     */
    public final
    boolean checkAccessFQID( long fqid )
    { return this.accessPermissionCache.checkPermissionForEntryProject( fqid ); }

    public final
    void checkReadX( TractionId id, PermissionsTestModerationMode mode )
        throws AuthenticationException
    { ReadEntryPermission.checkX( this, id, mode ); }

    public final
    boolean checkReadQ( TractionId id, PermissionsTestModerationMode mode )
    { return ReadEntryPermission.checkQ( this, id, mode ); }

    /**
     * The page name's project must grant READ. A null pageName throws a NullPointerException.
     */
    public final
    boolean checkSeeNameQ( PageName pageName )
    { return this.checkPermissionQ( pageName.getProject(), Permission.READ ); }

    public final
    void checkSeeNameX( PageName pageName )
        throws AuthenticationException
    {
        if( !this.checkSeeNameQ( pageName ) )
        {
            throw SecurityExceptionUtil.accessDeniedException( this.getUser() );
        }
    }

    public final
    boolean hasManageNamesPermission( Project project )
    {
        if( this.checkAnyPermissionQ( project, TractionSecurityManager_.manageNamesPermissions() ) )
            return true;
        else
            return false;
    }

    public final
    boolean hasAnyAuthorOrEditPermission( Project project )
    {
        if( this.checkAnyPermissionQ( project, TractionSecurityManager_.authorOrEditPermissions() ) )
            return true;
        else
            return false;
    }

    /**
     * The principal parameter shadows the field, so this.principal is the viewer's own principal.
     */
    public final
    void checkSeePrincipalDetailsX( Context context, Principal principal )
        throws AuthenticationException
    {
        // Allowed, in this order: the principal is visible in the context, the viewer is contained
        // in it, or the viewer is server admin. Failing those, a TractionGroup needs admin of its
        // containing project, and any other principal needs the project-less admin check. Anything
        // else throws access denied.
        if( principal.isVisible( context ) )
        {
            return;
        }
        else if( principal.contains( this.principal, null ) )
        {
            return;
        }
        else if( this.checkServerAdminQ() )
        {
            return;
        }
        else
        {
            if( principal instanceof TractionGroup )
            {
                if( this.checkAdminQ( principal.getContainingProject() ) )
                    return;
            }
            else if( this.checkAdminQ( null ) )
            {
                return;
            }
            throw SecurityExceptionUtil.accessDeniedException( this.getUser() );
        }
    }

    /**
     * The cache returns false for a null target, and && then skips target.isActive, so null gives
     * false instead of an exception.
     */
    public final
    boolean checkActiveAccessibleProjectQ( Project target )
    { return this.accessPermissionCache.checkPermissionForProject( target ) && target.isActive(); }

    public final
    void checkActiveAccessibleProjectX( Project target )
        throws AuthenticationException
    {
        // Access is tested first, so an inaccessible project is reported as access denied, not as
        // inactive. A null target fails here.
        if( !this.accessPermissionCache.checkPermissionForProject( target ) )
        { throw SecurityExceptionUtil.accessDeniedException( this.getUser() ); }
        if( !target.isActive() )
        { throw SecurityExceptionUtil.genericTargetInactiveException( target ); }
    }

    public final
    boolean checkSeeProjectQ( Project project )
    {
        // Access is enough. Otherwise a server admin sees the project only when
        // ServerAdmin.SERVER_ADMIN_OVERRIDES_PROJECT_ADMIN is set.
        if( project == null || !project.isValid() )
            return false;

        if( this.checkAccessQ( project ) )
            return true;

        if( ServerAdmin.SERVER_ADMIN_OVERRIDES_PROJECT_ADMIN && this.checkServerAdminQ() )
            return true;
        
        return false;
    }

    public final
    boolean checkSeeLabelQ( LabelName label )
    {
        if( label == null || !label.isValid() )
            return false;
        
        // A label is visible first through its project's permissions. Failing that, it is visible
        // through read permission on the label's own entry, if it has one.
        boolean byProject = this.checkSeeLabelsQ( label.getProject() );
        if( byProject )
            return true;
        
        TractionId labelEntryId = label.getTractionId();
        if( labelEntryId == null )
            return false;
        
        return this.checkReadQ( labelEntryId, PermissionsTestModerationMode.PERMISSION );
    }

    public final
    boolean checkReadLabelQ( LabelName label )
    {
        if( label == null || !label.isValid() )
            return false;
        
        // Same two-step rule as checkSeeLabelQ, but the project step needs only READ_OWN or READ.
        boolean byProject = this.checkReadLabelsQ( label.getProject() );
        
        if( byProject )
            return true;
        
        TractionId labelEntryId = label.getTractionId();
        if( labelEntryId == null )
            return false;
        
        return this.checkReadQ( labelEntryId, PermissionsTestModerationMode.PERMISSION );
    }
    
    public final
    void checkEraseAllX( TractionId id, ErasureOperationBuilder erasureBuilder )
        throws AuthenticationException, MessageException
    { EraseEntryPermission.checkX( this, id, erasureBuilder ); }
    
    public final
    void checkEraseExactX( TractionId id, ErasureOperationBuilder erasureBuilder )
        throws AuthenticationException, MessageException
    { EraseEntryPermission.checkExactX( this, id, erasureBuilder ); }
    
    public final
    boolean checkUseLabelOnEditQ( LabelName labelName )
    {
        if( labelName == null )
        {
            return false;
        }
        else
        {
            // Entry labels need a requested-mode read of the label's entry. Every other label type
            // needs author or reclassify rights in the label's project.
            switch( labelName.getType() )
            {
                case ENTRY:
                    if( this.checkReadInModeQ( labelName.getTractionId() ) )
                        return true;
                    else
                        return false;
                default:
                    if( this.checkAuthorQ( labelName.getProject() ) || this.checkReclassifyQ( labelName.getProject() ) )
                        return true;
                    else
                        return false;
            }
        }
    }
    
    public final
    TsiServletRequest getRequest()
    {
        // The request comes from the context when it is a Context_. Otherwise the thread's request
        // is used only if its cached user equals this manager's user; in every other case the
        // result is null.
        Context context = this.userContext.getContext();
        if( context instanceof Context_ )
        {
            return ((Context_) context).req;
        }
        else
        {
            // Fall back to the thread's request, but only if it belongs to this user
            TsiServletRequest req = ThreadLocalData_.getRequest();
            if( req == null )
                return null;
            else if( this.user().equals( req.getCachedUser() ) )
                return req;
            else
                return null;
        }
    }
    
    /**
     * Set only by checkMigratePrincipalsX and read by checkServerAdminQ.
     */
    private boolean principalMigration = false;
    
    public final
    void checkMigratePrincipalsX()
        throws AuthenticationException
    {
        // Server admin is checked before the flag is set, so only a server admin can turn the
        // migration bypass on.
        this.checkServerAdminX();
        this.principalMigration = true;
    }
    
    public final
    boolean wouldBeVisiblyCrossLabeledForAccessibleEntry( int accessibleProjectId, Set<Long> allLabelNameIds )
    {
        // A null or empty label set gives false.
        if( CollectionsUtil.isNullOrEmpty( allLabelNameIds ) )
            return false;
        
        // Returns true on the first label whose project the user can read, skipping labels in the
        // entry's own project and system labels. Example: an entry in project 5 with a label in
        // project 5, a system label, and a label in readable project 9 gives true at the third
        // label.
        for( long labelNameId : allLabelNameIds )
        {
            int labelProjectId = Engine.atoms.projectIdFromLabelNameId( labelNameId );
            if( accessibleProjectId == labelProjectId )
                continue; // Label in the entry's own project
            else if( Engine.atoms.isSystemLabelName( labelNameId ) )
                continue; // This is a system label
            else if( this.checkReadQ( Engine.atoms.getProject( labelProjectId ) ) )
                return true;
        }
        
        return false;
    }

    /**
     * The user is read from userContext on every call, and equals, hashCode and toString all go
     * through it.
     */
    public final
    User_ user()
    { return this.userContext.getUser(); }

    public final
    Principal userPrincipal()
    { return this.principal; }

    /*
     * 
     * Flags and utilities
     * 
     */

    protected
    boolean useDraftPreviewMode()
    { return ThreadLocalData.isDraftPreviewMode(); }

    /**
     * Like useDraftPreviewMode just above, an overridable hook over ThreadLocalData.
     * includeHiddenArticles reads it.
     */
    protected
    boolean shouldIncludeHiddenEntries()
    { return ThreadLocalData.includeHiddenArticles(); }

    /*
     * 
     * Private checks and supporting methods
     * 
     */

    private final
    boolean isInvalidOrInactive( Project target )
    { return ( target != null ) && ( !target.isValid() || !target.isActive() ); }

    /**
     * isInvalid and isValid both return false for null, so a null project counts as neither and
     * goes down the project-less paths.
     */
    private final
    boolean isInvalid( Project target )
    { return ( target != null ) && !target.isValid(); }

    private final
    boolean isValid( Project target )
    { return ( target != null ) && target.isValid(); }

    private final
    boolean checkSimpleActiveAndPermissionQ( Project project, Permission permission )
    {
        // A null project goes to the project-less check and a valid but inactive one is refused.
        // An invalid one falls through to checkPermissionQ, which refuses it.
        if( project == null ) return this.checkPermissionQ( null, permission );
        if( this.isValid( project ) && !project.isActive() ) return false;

        return checkPermissionQ( project, permission );
    }

    private final
    void checkEditX( Project target, Permission editPermission )
        throws AuthenticationException, MessageException
    {
        // A valid target must be active and accessible, and those exceptions are thrown first. An
        // invalid target skips this step and fails the permission check below.
        if( this.isValid( target ) )
            this.checkActiveAccessibleProjectX( target );

        if( !this.checkPermissionQ( target, editPermission ) )
        {
            // The denial names the project when there is one.
            if( target == null ) throw SecurityExceptionUtil.editNotPermittedException( this.getUser() );
            else throw SecurityExceptionUtil.editNotPermittedInProjectException( this.getUser(), target );
        }
    }

    private final
    boolean checkPublishQ( Project project, Permission publishPermission )
    {
        if( project == null ) return this.checkPermissionQ( null, publishPermission );
        // Invalid or inactive projects are refused. Otherwise the project must support moderation
        // and grant the publish permission.
        if( this.isInvalidOrInactive( project ) ) return false;

        return this.checkProjectModerationSupportAndPermissionQ( project, publishPermission );
    }

    private final
    void checkPublishX( Project project, Permission publishPermission )
        throws AuthenticationException, MessageException
    {
        if( project == null )
        {
            this.checkPermissionX( null, publishPermission );
        }
        else
        {
            // As in checkEditX, an invalid project skips the active and access test, and the
            // combined check below refuses it with operation not permitted.
            if( project.isValid() ) this.checkActiveAccessibleProjectX( project );
            if( !this.checkProjectModerationSupportAndPermissionQ( project, publishPermission ) )
                throw SecurityExceptionUtil.operationNotPermittedException( this.getUser() );
        }
    }
    
    private final
    boolean checkModerateQ( TractionId id, Status desiredStatus, boolean requirePublishedParent )
    {
        if( id == null )
        {
            // With no entry, the question is whether the user may publish anywhere: PUBLISH or
            // PUBLISH_OWN in some active project. checkModerateX throws the no-target exception
            // instead.
            return this.hasAnyActiveProjectQ( EnumSet.of( Permission.PUBLISH, Permission.PUBLISH_OWN ) );
        }
        else
        {
            return ModerateEntryPermission.checkQ( this, id, desiredStatus, this.getModerationPublishedParentFailCheck( requirePublishedParent ) );
        }
    }
    
    private final
    Predicate<? super EntryInfo<?,?,?,?,?,?,?>> getModerationPublishedParentFailCheck( boolean requiresPublishedParent )
    {
        if( requiresPublishedParent )
        {
            // The in-context check is used when the manager's user is the context's user.
            // Otherwise the check runs as a separate task for the manager's user.
            if( Objects.equals( this.userContext.getUser(), this.userContext.getContext().getUser() ) )
            {
                return new CurrentUserUnpublishedParentCheck( this.userContext.getContext() );
            }
            else
            {
                return new OtherUserUnpublishedParentCheck( this.userContext.getUser() );
            }
        }
        else
        {
            // Used when no published parent is required, so no entry ever fails.
            return ( EntryInfo<?,?,?,?,?,?,?> m ) -> ( false );
        }
    }

    private final
    void checkModerateX( TractionId id, Status desiredStatus, boolean requirePublishedParent )
        throws AuthenticationException, MessageException
    {
        if( id == null )
        {
            throw SecurityExceptionUtil.genericNoTargetException();
        }
        else
        {
            ModerateEntryPermission.checkX( this, id, desiredStatus, this.getModerationPublishedParentFailCheck( requirePublishedParent ) );
        }
    }

    /**
     * Moderation support is tested first, and the permission only when the project supports
     * moderation.
     */
    private final
    boolean checkProjectModerationSupportAndPermissionQ( Project project, Permission publishPermission )
    { return ( ModerateEntryPermission.checkModerationSupportQ( project ) && this.checkPermissionQ( project, publishPermission ) ); }

}
