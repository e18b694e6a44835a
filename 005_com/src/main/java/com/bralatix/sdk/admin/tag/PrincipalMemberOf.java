package com.bralatix.sdk.admin.tag;

import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.sdl.Scope;

import java.util.ArrayList;

/**
 * Iterate over all principals that the current {@link Principal} is a member
 * of. It relies on a {@link Principal} bound as the current principal in the
 * scope.
 *
 * @see PrincipalMembers
 */
public final class PrincipalMemberOf extends PrincipalsTag {
    /**
     * The principal list is filled by getMemberOf into a fresh list. A missing principal yields
     * null, which the loop superclass receives.
     */
    @Override
    protected final Iterable<? extends Principal> getValues(final Scope scope, final Scope localScope) {
        // Reads the current principal, which an enclosing PrincipalsTag may have rebound for
        // nested loops.
        Principal p = scope.getCurrent(Principal.class);
        if (p != null) {
            final ArrayList<Principal> principals = new ArrayList<>();
            p.getMemberOf(scope.getContext(), principals);
            return principals;
        } else {
            logMissingObjectWarning(scope, Principal.class);
            return null;
        }
    }
}
