/*
 * Loop tag that runs its body once for each user whose principal is not valid, making that
 * principal and its user current in the child scope. Users come unsorted from the journal and are
 * filtered lazily, so skip, max and the empty case go through the inherited LoopTag helpers.
 */
package com.bralatix.report.badprincipals.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;

import core.traction.journal.atom.User_;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

public final class BadPrincipalUsers extends LoopTag {

    /** Returns the principals of traction users whose principals are invalid. */
    public static final Iterator<Principal> getBadUserPrincipals(Context context) {
        return context
            .getJournal()
            .getUsers()
            .getAll(UserSet.SortOrder.NONE)
            .stream()
            .map(User_.class::cast)
            .map(User_::getPrincipalImpl)
            .filter(principal -> !principal.isValid())
            .iterator();
    }

    public BadPrincipalUsers(Configuration config) {
        super(config);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        final Iterator<Principal> iter = getBadUserPrincipals(scope.getContext());
        final Scope s = scope.create(this);
        int loopcounter = 0;
        applySkipAttribute(scope, iter);
        final int max = getMaxAttribute(scope);
        while (iter.hasNext()) {
            final Principal principal = iter.next();
            if (!shouldContinueLoop(loopcounter++, iter, s, max)) {
                break;
            }
            s.setCurrent(Principal.class, principal);
            // The current user is taken from the principal, not from the user set that supplied
            // it.
            s.setCurrentUser(principal.getTractionUser());
            evalChildren(s, out);
        }
        evalNones(loopcounter, s, out);
    }
}
