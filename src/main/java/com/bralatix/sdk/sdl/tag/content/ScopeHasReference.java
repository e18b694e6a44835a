package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.ScopeHasCurrent;

/**
 * Tag for conditionals that check whether a Reference exists in the
 * current Scope.
 * <p/>
 * Calls to this class should look like this in Java code:
 * <code>
 * &lt;scopeHasReference&gt;
 * &nbsp;&nbsp;&lt;hasReferenceTrueAction&gt;&lt;/hasReferenceTrueAction&gt;
 * &lt;/scopeHasReference&gt;
 * </code>
 * <br/> or this in .sdl code:
 * <code>
 * &lt;scopeHasGeneric type="reference"&gt;
 * &nbsp;&nbsp;&lt;true&gt;
 * &nbsp;&nbsp;&nbsp;&nbsp;Do stuff here.
 * &nbsp;&nbsp;&lt;/true&gt;
 * &lt;/scopeHasGeneric&gt;
 * </code>
 * @see {@link Reference}
 */
public final class ScopeHasReference extends ScopeHasCurrent<Reference> {

    /**
     * Constructor. Sets the configuration for this object.
     *
     * @param configuration The configuration this tag should use.
     */
    public ScopeHasReference(final Configuration configuration) {
        // The branching is done by ScopeHasCurrent; this class only supplies the current
        // reference.
        super(configuration);
    }

    /**
     * Get the current {@link Reference} from Scope.
     *
     * @param scope The {@link Scope} being evaluated.
     * @return {@link Reference} referenced by system variable in {@link Scope}
     *         or null, if there is none.
     */
    @Override
    protected final Reference getCurrent(final Scope scope) {
        // A null result is treated as "no reference" and selects the false branch.
        return scope.getCurrentReference();
    }
}
