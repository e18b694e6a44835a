package com.bralatix.sdk.admin;

/**
 * An identifier of a {@link Login} instance and {@link LoginMethod} for which an external location has
 * been made available for authenticating that <code>Login</code>.
 */
public final class VerifiedExternalAuthenticationRedirect {
    
    /**
     * Both fields are final and are not checked for null.
     */
    private final LoginMethod method;
    private final Login<?> login;
    
    /**
     * @param method -- Method representing LoginComponent intended to perform redirect.
     * @param login -- Login instance with source data.
     */
    public VerifiedExternalAuthenticationRedirect(LoginMethod method, Login<?> login) {
        
        // The values are stored as given, and the method is expected to be the one that performs
        // the redirect for this login.
        this.method = method;
        this.login = login;
    }

    /**
     * Retrieves the login component or method descriptor to which this arrangement applies.
     * 
     * @return LoginMethod
     */
    public final LoginMethod getMethod() {
        
        return this.method;
    }

    /**
     * Retrieves the login instance for which an external authentication arrangement has been verified.
     * 
     * @return the verified instance
     */
    public final Login<?> getLogin() {
        
        return this.login;
    }
}
