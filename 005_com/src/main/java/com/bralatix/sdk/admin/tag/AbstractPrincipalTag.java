package com.bralatix.sdk.admin.tag;

import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

/**
 * {@link Principal}-operation wrapper tag.
 */
public abstract class AbstractPrincipalTag extends BooleanScopeTag {

    /* (non-Javadoc)
     * @see com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag#isTrue(com.bralatix.sdk.sdl.Scope)
     */
    @Override
    public final boolean isTrue(Scope scope) {

        // The principal is placed into the scope before the true branch runs, so that the children
        // see it.
        Principal p = this.getPrincipal(scope);
        if (p != null) {
            scope.setCurrent(Principal.class, p);
            return true;
        }
        return false;
    }

    /**
     * @param scope -- current scope
     * @return principal or <code>null</code>
     */
    protected abstract Principal getPrincipal(Scope scope);
}
