package com.bralatix.sdk.admin;

/**
 * Indicates that a user could not be created, modified or have it's active-state changed because its
 * {@link Principal} was in use by another user.
 */
public class UserPrincipalCollisionException extends UserCreationException {

    /**
     * @see java.io.Serializable
     */
    private static final long serialVersionUID = 5796942310832618459L;

    /**
     * Default constructor.
     * 
     * @see UserCreationException#UserCreationException()
     */
    public UserPrincipalCollisionException() {

        // Each constructor forwards to the superclass constructor with the same signature and adds
        // no state of its own.
        super();
    }

    /**
     * @see UserCreationException#UserCreationException(String)
     */
    public UserPrincipalCollisionException(String message) {

        super(message);
    }

    /**
     * @see UserCreationException#UserCreationException(Throwable)
     */
    public UserPrincipalCollisionException(Throwable cause) {

        super(cause);
    }

    /**
     * @see UserCreationException#UserCreationException(String, Throwable)
     */
    public UserPrincipalCollisionException(String message, Throwable cause) {

        super(message, cause);
    }

    /**
     * 
     * @see UserCreationException#UserCreationException(String, int)
     */
    public UserPrincipalCollisionException(String message, int disposition) {

        // The disposition is a code that suggests how prominently the UI should show the message.
        super(message, disposition);
    }

    /**
     * @param message -- message
     * @param cause -- originating exception, if any
     * @param disposition -- code suggesting priority that UI take in displaying message.
     */
    public UserPrincipalCollisionException(String message, Throwable cause, int disposition) {

        // This is the only constructor that sets a cause and a disposition together.
        super(message, cause, disposition);
    }
}
