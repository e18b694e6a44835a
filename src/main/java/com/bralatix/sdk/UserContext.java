package com.bralatix.sdk;

/**
 * Context which is attached to some users, which may hold additional user specific state (such as the security manager and
 * the user's projects). The user should be the basis of identity for a {@link UserContext}.
 */
public interface UserContext 
{
    /**
     * The user whose identity this context is based on.
     */
    public User getUser();
    
    /**
     * Retrieves the security manager.
     * 
     * @return The security manager.
     */
    public TractionSecurityManager getSecurityManager();
    
    /**
     * The projects held for this user.
     */
    public ProjectSet getProjects();

}
