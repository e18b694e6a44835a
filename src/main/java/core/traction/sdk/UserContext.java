/*
 * Exposes a user's context, user, security manager and visible projects. The default methods
 * forward the self-induced and interactive flags from the context and answer false when getContext
 * returns null.
 */
package core.traction.sdk;

import core.traction.journal.atom.User_;

import tsi.sdk.Context_;
import tsi.sdk.TractionSecurityManager_;

public interface UserContext {

    Context_ getContext();

    User_ getUser();

    TractionSecurityManager_ getSecurityManager();

    VisibleProjectsImpl getProjects();

    default boolean isSelfInduced() {
        var ctx = getContext();
        if(null == ctx) {
            return false;
        }
        return ctx.isSelfInduced();
    }

    default boolean isInteractive() {
        var ctx = getContext();
        if(null == ctx) {
            return false;
        }
        return ctx.isInteractive();
    }

}
