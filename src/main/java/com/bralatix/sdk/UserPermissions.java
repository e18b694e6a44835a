package com.bralatix.sdk;

import com.bralatix.sdk.sdl.SDL;

/**
 * An interface designed to provide overall permissions information 
 * about a particular user to be returned by the server.
 */
@SDL
public interface UserPermissions 
{
    /**
     * Indicates whether this user has permission to perform admin functions,
     * excluding renaming and rights changes.
     * 
     * @return 
     *  TRUE: 
     *          - the user has permission to perform admin functions
     *  FALSE: 
     *          - else
     */
    public boolean canAdmin();
    
    /**
     * Indicates whether this user has permission to see contact details, such as 
     * phone numbers, email address, or other personal or private details.
     * 
     * @return 
     *  TRUE: 
     *          - the user has permission to see profile details
     *  FALSE: 
     *          - else
     */
    public boolean canSeeProfileDetails();
    
    /**
     * Indicates if this user is allowed to view or edit profile forms
     * 
     * @return 
     *  TRUE: 
     *          - the user is allowed to view or edit profile forms
     *  FALSE: 
     *          - else
     */
    public boolean canCreateOrEditProfile();
    
    /**
     * Indicates if this user is allowed to manage the worklist.
     * 
     * @return 
     *  TRUE: 
     *          - the user is allowed to manage worklist
     *  FALSE: 
     *          - else
     */
    public boolean canManageWorklist();

    /**
     * Indicates if this user is allowed to manage the subscriptions of the target user.
     */
    public boolean canManageSubscriptions();

    /**
     * Indicates if this user is allowed to change the password of the target user.
     */
    public boolean canChangePassword();
}
