package core.traction.sdk;

import core.traction.Engine;
import core.traction.journal.atom.User_;

import tsi.sdk.Context_;
import tsi.sdk.TractionSecurityManager_;

/**
 * A user context for another user.
 */
public class OtherUserContext implements UserContext {

    /**
     * The user represented by this user context.
     */
    protected final User_ user;

    /**
     * A null or invalid user falls back to the visitor, so forUser never builds a context around a
     * user that cannot resolve permissions.
     */
    private static final User_ ensureNonNullValidUser(User_ user) {
        if ((user == null) || (user.isValid() == false)) {
            // if no valid user provided, just return the visitor
            return Engine.atoms.getVisitorUser();
        }
        else {
            return user;
        }
    }

    /**
     * Returns an other user context for the visitor.
     * 
     * @return  an other user context for the visitor
     */
    public static final OtherUserContext forVisitor() {
        // forVisitor and forSuper skip the validity check and take the engine's built-in user as
        // it is.
        return new OtherUserContext(Engine.atoms.getVisitorUser());
    }

    /**
     * Returns an other user context for the super user.
     * 
     * @return  an other user context for the super user
     */
    public static final OtherUserContext forSuper() {
        return new OtherUserContext(Engine.atoms.getSuperUser());
    }

    /**
     * Returns an other user context for the specified user.
     * 
     * @param user  a user
     * @return  an other user context for the specified user
     */
    public static final OtherUserContext forUser(User_ user) {
        return new OtherUserContext(ensureNonNullValidUser(user));
    }

    /**
     * A cached security manager.
     */
    private TractionSecurityManager_ security = null;

    /**
     * A cached set of projects visible to this user.
     */
    private VisibleProjectsImpl projects = null;

    /**
     * Constructs a new context for the given user.
     * 
     * @param user  a user
     */
    private OtherUserContext(User_ user) {
        super();
        this.user = user;
    }

    // --------------------------------------------------------------
    // UserContext public interface methods
    // --------------------------------------------------------------

    @Override
    public final User_ getUser() {
        return user;
    }

    @Override
    public final TractionSecurityManager_ getSecurityManager() {
        // The security manager is built lazily on first use and then reused for the life of this
        // context.
        return security();
    }

    @Override
    public final VisibleProjectsImpl getProjects() {
        // The visible-projects set is built once from the cached security manager; later
        // permission changes for the user are not seen by this instance.
        if (projects == null) {
            projects = VisibleProjectsImpl.createInstance(security());
        }
        return projects;
    }

    @Override
    public final Context_ getContext() {
        // There is no request context for another user, so callers must accept a null Context_.
        return null;
    }

    // --------------------------------------------------------------
    // private methods
    // --------------------------------------------------------------

    private final TractionSecurityManager_ security() {
        // The lazy init has no synchronisation, so two threads sharing one instance may each
        // create a security manager.
        if (security == null) {
            // The context passes itself in, so the security manager is tied to this user context.
            security = user.createSecurityManager(this);
        }
        return security;
    }

}
