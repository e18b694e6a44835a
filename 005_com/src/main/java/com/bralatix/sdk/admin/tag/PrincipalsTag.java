package com.bralatix.sdk.admin.tag;

import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;

/**
 * Abstract implementation of a Tag which iterates over Principals.<br>
 *
 * <h3>Scope Modification:</h3>
 * <ul>
 * <li>each {@link com.bralatix.sdk.admin.Principal} is bound as the current
 * principal of the scope</li>
 * </ul>
 *
 * @see PrincipalsVariableTag
 * @see PrincipalMemberOf
 */
public abstract class PrincipalsTag extends SimpleIteratorLoopTag<Principal> {
    /**
     * Rebinds the current principal on every iteration, so nested member tags act on the element
     * being iterated.
     */
    @Override
    protected void modifyScope(final Scope scope, final Iterable<? extends Principal> principals, final Principal element, final int loopCounter) {
        // The binding is made on the loop's scope and shadows any outer current principal only
        // within that scope.
        scope.setCurrent(Principal.class, element);
    }
}
