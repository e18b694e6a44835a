package com.bralatix.sdk.admin.tag;

import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.sdl.Scope;

import java.util.ArrayList;

/**
 * Iterate over all members of the group in the current
 * {@link Principal}.  It relies on a {@link Principal} bound as the current
 * principal in the scope.
 *
 * @see PrincipalMemberOf
 */
public final class PrincipalMembers extends PrincipalsTag {
    /**
     * The members are collected into a fresh list. When no current principal exists, a warning is
     * logged and null is returned.
     */
    @Override
    protected final Iterable<? extends Principal> getValues(final Scope scope, final Scope localScope) {
        // Reads the current principal, which may be set by an enclosing principal loop.
        Principal p = scope.getCurrent(Principal.class);
        if (p != null) {
            final ArrayList<Principal> principals = new ArrayList<>();
            p.getMembers(scope.getContext(), principals);
            return principals;
        } else {
            logMissingObjectWarning(scope, Principal.class);
            return null;
        }
    }
}
