/*
 * Wraps one user in an authorization context whose helpers are built lazily. The factory replaces
 * a null or invalid user with the visitor user. The security manager is created from that user on
 * first request and cached. The project set is built from the same cached security manager.
 */
package tsi.sdk;

import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserContext;

import core.traction.Engine;
import core.traction.journal.atom.User_;
import core.traction.sdk.ProjectSet_;

// Refactored class impl representing a TsiDbUser with its authorization context 
public class UserContext_ implements UserContext {

    protected final User_ user;
    
    // Falls back to the visitor user when the given user is missing or invalid
    private static final User_ ensureNonNullValidUser(final User_ user) {
        return user == null || !user.isValid() ? Engine.atoms.getVisitorUser(): user;
    }
    
    public static final UserContext_ forUser(final User_ user) {
        // Only entry point, since the constructor is private; forUser(null) gives a context for
        // the visitor user.
        return new UserContext_(UserContext_.ensureNonNullValidUser(user));
    }

    private TractionSecurityManager_ security = null;
    private ProjectSet_ projects = null;
    
    private UserContext_(final User_ user) {
        this.user = user;
    }
    
    public final User getUser() {
        return user;
    }

    public final TractionSecurityManager getSecurityManager() {
        return security();
    }
    
    public final ProjectSet_ getProjects() {
        // Goes through security() rather than the field, which may still be null here.
        if (projects == null) 
            projects = ProjectSet_.createInstance(security());
        return projects;
    }
    
    private final TractionSecurityManager_ security() {
        // Created on first use only; later calls and the project set reuse this instance.
        if (security == null) 
            security = user.createSecurityManager();
        return security;
    }
    
}
