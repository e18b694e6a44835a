package core.traction.sdk.security;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;

import core.traction.Engine;
import core.traction.journal.EntryInfo;

import tsi.sdk.TractionSecurityManager_;

/**
 * Performs decisions for editing existing entries.
 */
public class EditEntryPermission
{
    //--------------
    //
    // instance
    //
    //--------------
    /**
     * Security manager the decision is made for.
     */
    private final TractionSecurityManager_ security;
    
    /**
     * Entry ID being tested.
     */
    private final TractionId id;
    
    /**
     * Edit permission level in the project.
     */
    private final EditPermissionLevel editLevel;
    
    /**
     * Metadata of the entry.
     */
    private EntryInfo<?,?,?,?,?,?,?> msg = null;
    
    /**
     * FQID of the original version of the entry, set by {@link #initEntryInfo()}.
     */
    private long originalFqid = -2L;
    
    /**
     * Author ID of the original version of the entry, set by {@link #initEntryInfo()}.
     */
    private int authorId = -2000;

    //----------
    //
    // core
    //
    //----------
    /**
     * default constructor for the edit permission, only called with a security
     * manager to initialize.
     * @param security security manager
     * @param id entry ID
     * @param editLevel cached permission level for the involved project
     */
    private EditEntryPermission( TractionSecurityManager_ security, 
                                 TractionId               id, 
                                 EditPermissionLevel      editLevel )
    {
        this.security = security;
        this.id       = id;
        this.editLevel = editLevel;
    }

    /**
     * Quick boolean test if edit permission is granted.  The same reasons 
     * for failure apply to the other (exception-based) method 
     * associated with this running a computation that effectively 
     * provides a detailed version of the result of this computation for 
     * diagnostic purposes.
     * @param security security manager
     * @param id entry ID
     * @return true if edit permission is granted
     */
    public static final boolean checkQ( TractionSecurityManager_ security, 
                                        TractionId               id )
    {
        return getInstance( security, id ).getEditPermissionStatus().isAllowed();
    }
    
    /**
     * Exception-based computation that is equivalent to {@link #checkQ( TractionSecurityManager_, TractionId )}
     * so long as no unchecked exceptions are thrown (invalid project, etc.).
     * @param security security manager
     * @param id entry ID
     * @throws AuthenticationException if edit permission conditions not met
     */
    public static final void checkX ( TractionSecurityManager_ security, 
                                      TractionId               id )
    throws AuthenticationException
    {
        getInstance( security, id ).getEditPermissionStatus().throwException( security, id );
    }
    
    /**
     * Create an instance with the edit permission level of the entry's project.
     * @param security security manager
     * @param id entry ID
     * @return EditEntryPermission instance for the condition
     */
    private static final EditEntryPermission getInstance( TractionSecurityManager_ security, 
                                                          TractionId               id )
    {
        // The edit level is computed once here from the project, so later steps reuse it instead
        // of querying permissions again.
        return new EditEntryPermission( security, id, EditPermissionLevel.get( id.getProject(), security ) );
    }
    
    //-----------------
    //
    // support
    //
    //-----------------
    /**
     * Get the read permission level for the project.
     * @return permission level
     */
    private final ReadPermissionLevel getReadPermissionLevel()
    {
        return ReadPermissionLevel.get( project(), security );
    }
    
    /**
     * Get the project for the entry ID being tested.
     * @return project associated with the entry ID
     */
    private final Project project()
    {
        return id.getProject();
    }
    
    /**
     * Test if the user can read the entry being tested.
     * @return see description
     */
    private final boolean canReadEntry()
    {
        return security.checkReadQ( id, PermissionsTestModerationMode.PERMISSION );
    }
    
    /**
     * Test if the user can read the project.
     * @return see description
     */
    private final boolean canReadProject()
    {
        return security.checkReadQ( project() );
    }
    
    /**
     * Get the EntryInfo associated with the ID being tested.
     */
    private final void initEntryInfo()
    {
        try 
        { 
            long fqid = id.getFqid();
            // The original is resolved first and its author read from it, so authorship means the
            // author of the first version, not of this version.
            this.msg         = Engine.meta.getEntryInfo( fqid );
            this.originalFqid = Engine.meta.getOriginal( fqid );
            this.authorId    = Engine.meta.getAuthorId( originalFqid );
        }
        catch ( EntryOutOfRangeException eore )
        {
            // Only msg is reset; originalFqid and authorId keep their sentinel values, and
            // getEditPermissionStatus then treats the entry as missing.
            msg = null;
        }
    }
    
    /**
     * True if the entry type can be edited.
     * @return see description
     */
    private final boolean entryTypeSupportsEdit()
    {
        // Requires initEntryInfo to have set a non-null msg, as do isLocked and hasPublished.
        return Entry.Type.typeCanBeEdited( msg.getType() );
    }
    
    /**
     * Find out if the entry is locked or not.
     * @return see description
     */
    private final boolean isLocked()
    {
        return msg.isLocked();
    }
    
    /**
     * Get the user integer ID from the security manager.
     * @return see description
     */
    private final int userId ()
    {
        return security.getUser().getId();
    }
    
    /**
     * True if the user is the original author.
     * @return see description
     */
    private final boolean isOriginalAuthor()
    {
        // Before initEntryInfo succeeds authorId is -2000, so this can only match a user whose ID
        // is -2000.
        return ( authorId == userId() );
    }
    
    /**
     * True if the latest draft version is owned by the user.
     * @return see description
     */
    private final boolean isDraftVersionAuthor()
    {
        return isVersionAuthor( Engine.meta.getLatestDraft(originalFqid) );
    }
    
    /**
     * True if the latest live (non draft status) is owned by the user.
     * @return see description
     */
    private final boolean isPublishedVersionAuthor()
    {
        return isVersionAuthor( Engine.meta.getLatest(originalFqid) );
    }
    
    /**
     * True if the author ID of the fqid given is the same as the user.
     * @param versionFQID FQID of the version, negative if there is none
     * @return true if the author matches 
     */
    private final boolean isVersionAuthor ( long versionFQID )
    {
        // A negative FQID means no such version exists, for example no draft yet, and counts as
        // not authored.
        if ( versionFQID < 0 )
        {
            return false;
        }
        
        try
        {
            return ( Engine.meta.getAuthorId( versionFQID ) == userId() );
        }
        catch ( EntryOutOfRangeException eore )
        {
            return false;
        }
    }
    /**
     * Get has-published status of the entry being tested.
     * @return see description
     */
    private final boolean hasPublished()
    {
        // With draft/publish disabled every entry counts as published, so the reads-published rule
        // then always grants edit.
        if ( project().isDraftPublishEnabled() )
        {
            return msg.hasPublishedVersion();
        }
        else
        {
            return true;
        }
    }
    
    /**
     * True if the read permission situation is such that the user can perform 
     * an edit. For reads-published, this accounts for entries published and unpublished.
     * @return see description
     */
    private final boolean canEditForReadPublished()
    {
        // Order only matters for cost; any one of the three conditions grants edit.
        return isOriginalAuthor() || hasPublished() || isDraftVersionAuthor();
    }
    
    /**
     * True if the read permission situation is such that the user can perform 
     * an edit. For reads-own, this accounts for entries owned by the user and the
     * user's drafts of other entries.
     * @return see description
     */
    private final boolean canEditForReadOwn()
    {
        return isOriginalAuthor() || isPublishedVersionAuthor() || isDraftVersionAuthor();
    }
    
    /**
     * True if the read permission situation is such that the user can perform 
     * an edit. For reads-none, this is just a test that the user can read the entry.
     * @return see description
     */
    private final boolean canEditForReadNone()
    {
        return canReadEntry();
    }
    
    /**
     * Get either the given status or {@link EditPermissionStatus.INVISIBLE_OR_INVALID_ENTRY}
     * based on visibility of the entry itself.
     * @param status status to apply if the entry is visible
     * @return see description
     */
    private final EditPermissionStatus getStatusOrInvisible( EditPermissionStatus status )
    {
        // Denials are downgraded to INVISIBLE_OR_INVALID_ENTRY when the user cannot read the
        // entry, so a denial never confirms that a hidden entry exists.
        if ( canReadEntry() )
        {
            return status;
        }
        else
        {
            return EditPermissionStatus.INVISIBLE_OR_INVALID_ENTRY;
        }
    }
    
    /**
     * Get either {@link EditPermissionStatus.NO_SUCH_ENTRY}  or {@link EditPermissionStatus.INVISIBLE_OR_INVALID_ENTRY}
     * based on visibility of the project.
     * @return see description
     */
    private final EditPermissionStatus noSuchEntryIfCanReadProject()
    {
        if ( canReadProject() )
        {
            return EditPermissionStatus.NO_SUCH_ENTRY;
        }
        else
        {
            return EditPermissionStatus.INVISIBLE_OR_INVALID_ENTRY;
        }
    }
    
    /**
     * Get either {@link EditPermissionStatus.NO_SUCH_ENTRY}  or {@link EditPermissionStatus.INVISIBLE_OR_INVALID_PROJECT}
     * based on server admin status.
     * @return see description
     */
    private final EditPermissionStatus noSuchEntryIfServerAdmin()
    {
        // Only server admins learn that the entry is missing; everyone else is told the project is
        // invisible or invalid.
        if ( security.checkServerAdminQ() )
        {
            return EditPermissionStatus.NO_SUCH_ENTRY;
        }
        else
        {
            return EditPermissionStatus.INVISIBLE_OR_INVALID_PROJECT;
        }
    }
    
    /**
     * Get {@link EditPermissionStatus.INACTIVE_PROJECT} or {@link EditPermissionStatus.INVISIBLE_OR_INVALID_ENTRY}
     * based on visibility of the entry.
     * @return see description
     */
    private final EditPermissionStatus inactiveProjectIfVisible()
    {
        return getStatusOrInvisible( EditPermissionStatus.INACTIVE_PROJECT );
    }
    
    /**
     * Get {@link EditPermissionStatus.READ_ONLY_PROJECT} or {@link EditPermissionStatus.INVISIBLE_OR_INVALID_ENTRY}
     * based on visibility of the entry.
     * @return see description
     */
    private final EditPermissionStatus readOnlyProjectIfVisible()
    {
        return getStatusOrInvisible( EditPermissionStatus.READ_ONLY_PROJECT );
    }
    
    /**
     * Get {@link EditPermissionStatus.NO_EDIT_PERMISSION_IN_PROJECT} or {@link EditPermissionStatus.INVISIBLE_OR_INVALID_ENTRY}
     * based on visibility of the entry.
     * @return see description
     */
    private final EditPermissionStatus noEditPermissionInProjectIfVisible()
    {
        return getStatusOrInvisible( EditPermissionStatus.NO_EDIT_PERMISSION_IN_PROJECT );
    }
    
    /**
     * Get either {@link EditPermissionStatus.LOCKED} or {@link EditPermissionStatus.ALLOWED} based on the 
     * lock state of the entry itself.
     * @return see description
     */
    private final EditPermissionStatus allowedIfUnlocked()
    {
        if ( isLocked() )
        {
            return EditPermissionStatus.LOCKED;
        }
        else
        {
            return EditPermissionStatus.ALLOWED;
        }
    }
    
    /**
     * Compute the edit permission status for the entry.
     * @return result
     */
    public final EditPermissionStatus getEditPermissionStatus()
    {
        // Project validity is checked before the entry ID, and both before any metadata lookup, so
        // invalid input never reaches Engine.meta.
        if ( !project().isValid() )
        {
            return noSuchEntryIfServerAdmin();
        }
        else if ( !this.id.isValid() )
        {
            return noSuchEntryIfCanReadProject();
        }
        
        // Must run before any check that reads msg, authorId or originalFqid.
        initEntryInfo();
        
        // checks if entry exists in the entry update system
        if ( msg != null && msg.isValid() )
        {
            if ( !entryTypeSupportsEdit() )
            {
                return getStatusOrInvisible( EditPermissionStatus.UNEDITABLE_RECORD_TYPE );
            }
            // Checked after the type test, so an uneditable type is reported ahead of missing
            // permission.
            if ( this.editLevel == EditPermissionLevel.NONE )
            {
                return noEditPermissionInProjectIfVisible();
            }
            EditPermissionStatus status = allowedIfCanEdit();
            // Inactivity is checked only once edit would otherwise be allowed, so specific denials
            // such as LOCKED take priority.
            if ( status.isAllowed() && !project().isActive() )
            {
                return inactiveProjectIfVisible();
            }
            return status;
        }
        
        return noSuchEntryIfCanReadProject();
    }
    
    private final EditPermissionStatus allowedIfCanEdit()
    {
        // Levels are tested from highest to lowest; the final branch also covers NONE, which the
        // caller has already filtered out.
        if ( editLevel.canEditLocked() )
        {
            return allowedIfCanEditLocked();
        }
        else if ( editLevel.canEdit() )
        {
            return allowedIfCanEditGeneral();
        }
        else
        {
            return allowedIfCanEditOwn();
        }
    }
    
    /**
     * Based on the read permission level, allow if the user can meet 
     * the read permission criterion for editing.
     * @return see description
     */
    private final EditPermissionStatus allowedIfCanEditLocked()
    {
        EditPermissionStatus status;
        
        switch ( getReadPermissionLevel() )
        {
        // Users who can read drafts can edit any entry at this level without an authorship test.
        case DRAFTS:
            status = EditPermissionStatus.ALLOWED;
            break;
        case PUBLISHED:
            status = allowedIfCanEditForReadPublished();
            break;
        case OWN:
            status = allowedIfCanEditForReadOwn();
            break;
        // Covers any read level not listed above, so new read levels default to requiring entry
        // visibility.
        default:
            status = allowedIfCanEditForReadNone();
            break;
        }
        
        return status;
    }
    
    /**
     * Same as {@link #allowedIfCanEditLocked()}, but additionally requires the 
     * entry to be unlocked.
     * @return status
     */
    private final EditPermissionStatus allowedIfCanEditGeneral()
    {
        // Example: a GENERAL user on a published, locked entry passes the read test here, then
        // gets LOCKED from allowedIfUnlocked.
        EditPermissionStatus forEditGeneral = allowedIfCanEditLocked();
        if ( forEditGeneral.isAllowed() )
        {
            return allowedIfUnlocked();
        }
        else
        {
            return forEditGeneral;
        }
    }
    
    /**
     * Require that the user also be the original author in order to 
     * allow editing.
     * @return see desc
     */
    private final EditPermissionStatus allowedIfCanEditOwn()
    {
        if ( isOriginalAuthor() )
        {
            // Original authors with EDIT_OWN are still subject to the read and lock rules of
            // GENERAL.
            return allowedIfCanEditGeneral();
        }
        else
        {
            return getStatusOrInvisible( EditPermissionStatus.EDIT_OWN_ONLY_NOT_ORIGINAL_AUTHOR );
        }
    }
    
    /**
     * Allow or disallow based on read permission results.
     * @return see desc
     */
    private final EditPermissionStatus allowedIfCanEditForReadPublished()
    {
        if ( canEditForReadPublished() )
        {
            return EditPermissionStatus.ALLOWED;
        }
        else
        {
            return getStatusOrInvisible( EditPermissionStatus.NO_EDIT_PERMISSION_IN_PROJECT );
        }
    }
    
    /**
     * Allow or disallow based on read permission results.
     * @return see desc
     */
    private final EditPermissionStatus allowedIfCanEditForReadOwn()
    {
        if ( canEditForReadOwn() )
        {
            return EditPermissionStatus.ALLOWED;
        }
        else
        {
            return getStatusOrInvisible( EditPermissionStatus.NO_EDIT_PERMISSION_IN_PROJECT );
        }
    }
    
    /**
     * Allow or disallow based on read permission results.
     * @return see desc
     */
    private final EditPermissionStatus allowedIfCanEditForReadNone()
    {
        if ( canEditForReadNone() )
        {
            return EditPermissionStatus.ALLOWED;
        }
        else
        {
            return getStatusOrInvisible( EditPermissionStatus.NO_EDIT_PERMISSION_IN_PROJECT );
        }
    }
}
