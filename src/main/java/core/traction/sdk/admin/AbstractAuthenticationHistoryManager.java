/*
 * Funnels every sign-in attempt, whether reported by user name or by principal, into the
 * User_-based overloads that subclasses implement, so each outcome (success or failure) ends in
 * one place. A null name or principal is dropped silently before any lookup or cast happens.
 * skipForUser gives subclasses a shared rule for ignoring attempts that cannot be tied to a named
 * account.
 */
package core.traction.sdk.admin;

import com.bralatix.sdk.admin.Principal;

import core.traction.Engine;
import core.traction.journal.atom.User_;

public abstract class AbstractAuthenticationHistoryManager
implements AuthenticationHistoryManager
{

    @Override
    public final void recordSuccessfulAttempt(String userName, String remoteAddress)
    {
        // A null name returns without recording anything; otherwise the User_ overload receives
        // whatever the atom lookup yields, and skipForUser treats a null result as skippable.
        if (userName == null)
        {
            return;
        }
        recordSuccessfulAttempt(Engine.atoms.getUser(userName), remoteAddress);
    }

    @Override
    public final void recordSuccessfulAttempt(Principal principal, String remoteAddress)
    {
        if (principal == null)
        {
            return;
        }
        // The cast assumes getTractionUser yields a User_; any other type throws
        // ClassCastException here.
        recordSuccessfulAttempt((User_)principal.getTractionUser(), remoteAddress);
    }

    @Override
    public final void recordFailedAttempt(String userName, String remoteAddress)
    {
        if (userName == null)
        {
            return;
        }
        recordFailedAttempt(Engine.atoms.getUser(userName), remoteAddress);
    }

    @Override
    public final void recordFailedAttempt(Principal principal, String remoteAddress)
    {
        if (principal == null)
        {
            return;
        }
        recordFailedAttempt((User_)principal.getTractionUser(), remoteAddress);
    }

    /**
     * Only a non-null named account is recorded: a null user, or one whose isNamedAccount is
     * false, both return true (skip).
     */
    protected boolean skipForUser(User_ user)
    {
        if (user == null)
        {
            return true;
        }

        if (user.isNamedAccount())
        {
            return false;
        }

        return true;
    }

}
