package com.bralatix.sdk.admin;

import com.bralatix.sdk.i18n;

/**
 * Indicates that an operation to change or create a <code>User</code>'s name (username)
 * failed to be applied because the changed or created user name would have overlapped
 * with that of another <code>User</code>. 
 */
public class UserNameCollisionException extends UserCreationException {

    /**
     * @see java.io.Serializable
     */
    private static final long serialVersionUID = 5813706807273712249L;
    
    private final String userName;
    
    /**
     * @param message -- Text description for UI of the general problem.
     * @param userName -- The username that collides.
     */
    public UserNameCollisionException(String message, String userName) {
        
        // This passes the fixed disposition 3 to the superclass, which is the same code
        // WelcomeException uses.
        super(message, 3);
        this.userName = userName;
    }

    /**
     * 
     * @param userName -- The username that collides.
     */
    public UserNameCollisionException(String userName) {

        // The colliding name is used both as the argument of the localized message and as the
        // stored field.
        this(i18n.core("ssetup_people_user_name_already_exists_message", new String[] {userName}), userName);
    }
    
    /**
     * @return user name for which collision occurred
     */
    public final String getUserName() {
    
        return this.userName;
    }
}
