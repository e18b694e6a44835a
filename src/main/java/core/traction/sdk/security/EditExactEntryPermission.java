package core.traction.sdk.security;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.i18n;

import core.traction.Engine;
import core.traction.journal.EntryInfo;
import core.traction.sdk.util.SecurityExceptionUtil;

import tsi.sdk.TractionSecurityManager_;

/**
 * Tests for edit-exact entry privileges, that is, editing the exact entry version 
 * identified by the given ID.
 */
public final class EditExactEntryPermission
{
    /**
     * Security manager the decision is made for.
     */
    private final TractionSecurityManager_ security;
    
    /**
     * Entry ID being tested.
     */
    private final TractionId id;
    
    /**
     * Instantiate the class.
     * @param security security manager
     * @param id entry ID
     */
    private EditExactEntryPermission( TractionSecurityManager_ security, TractionId id )
    {
        this.security = security;
        this.id       = id;
    }
    
    /**
     * Instantiate the class using the data provided.
     * @param security security manager
     * @param id entry ID
     * @return instance
     */
    private static final EditExactEntryPermission getInstance( TractionSecurityManager_ security, TractionId id )
    {
        return new EditExactEntryPermission( security, id );
    }
    
    /**
     * Check if an edit-entry action is permitted on the exact entry ID given.
     * @param security security manager
     * @param id entry ID
     * @return true if the action is permitted
     */
    public final static boolean checkQ( TractionSecurityManager_ security, TractionId id )
    {
        return getInstance( security, id ).checkQ();
    }
    
    /**
     * Exception-based variant of {@link #checkQ(TractionSecurityManager_, TractionId)}.
     * @param security security manager
     * @param id entry ID
     * @throws AuthenticationException if the action is not permitted
     */
    public final static void checkX( TractionSecurityManager_ security, TractionId id )
    throws AuthenticationException
    {
        getInstance( security, id ).checkX();
    }
    
    /**
     * Get whether the action is permitted.  See {@link #checkQ(TractionSecurityManager_, TractionId)}
     * @return true if the action is permitted
     */
    private final boolean checkQ()
    {
        if ( this.checkPermissionAndSupportQ() )
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Exception-based computation.  See {@link #checkQ(TractionSecurityManager_, TractionId)}
     * @throws AuthenticationException if the permission test is not satisfied
     * @throws MessageException if the entry cannot be edited
     */
    private final void checkX ()
    throws AuthenticationException, MessageException
    {
        checkPermissionAndSupportX();
    }
    
    /**
     * Test the highest edit permission the user has in the project ({@link Permission#EDIT_LOCKED},
     * {@link Permission#EDIT} or {@link Permission#EDIT_OWN}) and whether the entry supports the edit
     * at that level.
     * @return if true, permission to update the entry is granted
     */
    private final boolean checkPermissionAndSupportQ()
    {
        // Uses the highest granted level only; a lower grant is never tried if a higher one fails
        // the support check.
        if ( security.checkPermissionQ( id.getProject(), Permission.EDIT_LOCKED ) )
        {
            return checkEditExactSupportQ( id, true, true );
        }
        else if ( security.checkPermissionQ( id.getProject(), Permission.EDIT ) )
        {
            return checkEditExactSupportQ( id, false, true );
        }
        else if ( security.checkPermissionQ( id.getProject(), Permission.EDIT_OWN ) )
        {
            return checkEditExactSupportQ( id, false, false );
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Test whether the exact entry can be edited at the given permission level.
     * @param id entry ID
     * @param editLocked whether the user may edit locked entries
     * @param edit when false, the user only has EDIT_OWN permission
     * @return see desc
     */
    private final boolean checkEditExactSupportQ( TractionId  id,
                                                  boolean editLocked, 
                                                  boolean edit )
    {
        Project project = id.getProject();
        long    fqid    = id.getFqid();
        
        try
        {
            EntryInfo<?,?,?,?,?,?,?> msg = Engine.meta.getEntryInfo( fqid );
            // A null or invalid record counts as non-editable rather than throwing.
            if ( msg == null || !msg.isValid() )
            {
                return false;
            }
            else 
            {
                if ( !Entry.Type.typeCanBeEdited( msg.getType() ) )
                {
                    return false;
                }
                // Lock is tested before the draft rules, so a locked entry fails for EDIT and
                // EDIT_OWN whatever its draft state.
                if ( !editLocked && msg.isLocked() )
                {
                    return false;
                }
                else if ( project.isDraftPublishEnabled() )
                {
                    if ( edit )
                    {
                        // Without READ_DRAFTS, only another author's draft blocks EDIT; published
                        // versions and the user's own drafts pass.
                        if ( !security.checkPermissionQ( project, Permission.READ_DRAFTS ) ) 
                        {
                            // Status flags are a bitmask; any set DRAFT bit marks a draft version.
                            if ( ( msg.getStatusFlags() & Status.DRAFT.getBitmask() ) != 0 )
                            {
                                if ( msg.getAuthorId() != security.getUser().getId() )
                                {
                                    return false;
                                }
                            }
                        }
                        return true;
                    }
                    else
                    {
                        // EDIT_OWN always requires authorship of this exact version, whether or
                        // not draft/publish is enabled.
                        if ( !isExactEditableEditOwnOnly( security.checkPermissionQ( project, Permission.READ_DRAFTS ), fqid ) )
                        {
                            return false;
                        }
                        return true;
                    }
                }
                else
                {
                    if ( !edit )
                    {
                        if ( !isExactEditableEditOwnOnly( security.checkPermissionQ( project, Permission.READ_DRAFTS ), fqid ) )
                        {
                            return false;
                        }
                        else
                        {
                            return true;
                        }
                    }
                    else
                    {
                        return true;
                    }
                }
            }
        }
        catch ( EntryOutOfRangeException eore )
        {
            return false;
        }
    }
    
    /**
     * Checking for update-entry exact permission.
     * @throws AuthenticationException when permission does not appear to be granted
     */
    private final void checkPermissionAndSupportX()
    throws AuthenticationException
    {
        Project project = id.getProject();
        
        // The exception path checks project validity and access first; the boolean path does not,
        // so the two can disagree on an inaccessible project.
        if ( ! (project.isValid() && security.checkAccessQ( project ) ) )
        {
            throw SecurityExceptionUtil.projectAccessDeniedException( security.getUser() );
        }
            
        if ( security.checkPermissionQ( project, Permission.EDIT_LOCKED ) )
        {
            checkEditExactSupportX( id, true, true );
        }
        else if ( security.checkPermissionQ( project, Permission.EDIT ) )
        {
            checkEditExactSupportX( id, false, true );
        }
        else if ( security.checkPermissionQ( project, Permission.EDIT_OWN ) )
        {
            checkEditExactSupportX( id, false, false );
        }
        else
        {
            throw SecurityExceptionUtil.editEntryNotPermittedException( security.getUser(), id );
        }
    }
    
    /**
     * Exception-based variant of {@link #checkEditExactSupportQ(TractionId, boolean, boolean)}.
     * @param id entry ID
     * @param locked whether the user may edit locked entries
     * @param edit when false, the user only has EDIT_OWN permission
     * @throws MessageException if the entry type cannot be edited
     * @throws AuthenticationException if the user may not edit the entry
     */
    private final void checkEditExactSupportX ( TractionId id, boolean locked, boolean edit )
    throws AuthenticationException, MessageException
    {
        Project project = id.getProject();
        long    fqid    = id.getFqid();
        
        try
        {
            EntryInfo<?,?,?,?,?,?,?> msg = Engine.meta.getEntryInfo( fqid );
            if ( msg == null || !msg.isValid() )
            {
                throw SecurityExceptionUtil.noSuchEntryException( id );
            }
            else 
            {
                if ( !Entry.Type.typeCanBeEdited( msg.getType() ) )
                {
                    // Uneditable types raise a friendly message exception, not an authentication
                    // failure.
                    throw SecurityExceptionUtil.customInvalidConditionFriendlyException( i18n.core( "editentry_cannot_update_recat_message",
                            new String[] { id.toString() } ) );
                }
                if ( !locked && msg.isLocked() )
                {
                    throw SecurityExceptionUtil.editLockedEntryNotPermittedException( security.getUser(), id );
                }
                else if ( project.isDraftPublishEnabled() )
                {
                    if ( edit )
                    {
                        if ( !security.checkPermissionQ( project, Permission.READ_DRAFTS ) ) 
                        {
                            if ( ( msg.getStatusFlags() & Status.DRAFT.getBitmask() ) != 0 )
                            {
                                if ( msg.getAuthorId() != security.getUser().getId() )
                                {
                                    throw SecurityExceptionUtil.entryAccessDeniedException( security.getUser(), id );
                                }
                            }
                        }
                    }
                    else
                    {
                        if ( !isExactEditableEditOwnOnly( security.checkPermissionQ( project, Permission.READ_DRAFTS ), fqid ) )
                        {
                            throw SecurityExceptionUtil.editEntryNotPermittedException ( security.getUser(), id );
                        }
                    }
                }
                else
                {
                    if ( !edit )
                    {
                        if ( !isExactEditableEditOwnOnly( security.checkPermissionQ( project, Permission.READ_DRAFTS ), fqid ) )
                        {
                            throw SecurityExceptionUtil.editOtherAuthorEntryNotPermittedException( security.getUser(), id );
                        }
                    }
                }
            }
            return;
        }
        catch ( EntryOutOfRangeException eore )
        {
            // Users who can read the project are told the entry is missing; others get access
            // denied, hiding whether it exists.
            if ( security.checkReadQ( project ) )
            {
                throw SecurityExceptionUtil.noSuchEntryException( id );
            }
            else
            {
                throw SecurityExceptionUtil.entryAccessDeniedException( security.getUser(), id );
            }
        }
    }
    
    /**
     * True if the user is the author of the exact entry version.
     * @param readDrafts whether the user has read-drafts permission
     * @param exactFQID the exact update FQID
     * @return see desc
     */
    private final boolean isExactEditableEditOwnOnly ( boolean readDrafts, long exactFQID ) 
    {
        try
        {
            int userID = security.getUser().getId();
            // Both branches reduce to checking that the exact version's author is this user;
            // readDrafts does not change the result.
            if ( readDrafts )
            {
                if ( Engine.meta.getAuthorId( exactFQID ) == userID )
                {
                    return true;
                }
            }
            if ( Engine.meta.getAuthorId( exactFQID ) != userID )
            {
                return false;
            }
            return true;
        }
        catch ( EntryOutOfRangeException eore )
        {
            // A version that cannot be looked up is treated as not authored by the user.
            return false;
        }
    }
}
