package com.bralatix.sdk.admin;

import com.bralatix.sdk.User;

/**
 * Indicates that a user could not be created because its e-mail address is already in use.
 */
public class UserEmailCollisionException extends UserCreationException {
    
    /**
     * @see java.io.Serializable
     */
    private static final long serialVersionUID = 8196799458651967415L;
    
    /**
     * Both fields are final, so the collision details stay fixed after construction.
     */
    private final String emailAddress;
    private final User owningUser;
    
    /**
     * @param message -- message
     * @param emailAddress -- the colliding e-mail address
     * @param owningUser -- the user already holding the address, or <code>null</code>
     */
    public UserEmailCollisionException( String message, String emailAddress, User owningUser ) {
        
        // Only the text is passed on, so the superclass constructor chosen here sets the
        // disposition.
        super( message );
        this.emailAddress = emailAddress;
        this.owningUser = owningUser;
    }
    
    /**
     * @param message -- message
     * @param emailAddress -- the colliding e-mail address
     */
    public UserEmailCollisionException( String message, String emailAddress ) {
        
        // The owning user is unknown in this case, so getOwningUser returns null.
        this( message, emailAddress, null );
    }
    
    /**
     * Retrieves the {@link User} that already has the e-mail address, if known.
     *  
     * @return the owning {@link User} or <code>null</code> if not known
     */
    public final User getOwningUser(){

        // This may be null, so callers must check before using it.
        return this.owningUser;
    }
    
    /**
     * The e-mail address to which this exception applies that results in the collision between one Traction user
     * and another.
     * 
     * @return the e-mail address
     */
    public final String getEmailAddress() {
    
        return this.emailAddress;
    }
}
