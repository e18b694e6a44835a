package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.ScopeHasCurrent;
import com.bralatix.sdk.view.Section;

/**
 * Tag for conditionals that check whether a Section exists in the
 * current Scope.
 * <p>
 * Calls to this class should look like this in Java code: {@code <scopeHasSection>
 * <hasSectionTrueAction></hasSectionTrueAction> </scopeHasSection> or
 * this in .sdl code: {@code <scopeHasGeneric type="section"> <true>
 * <!-- The current scope has a section, so do stuff here. --> </true>
 * </scopeHasGeneric>}
 */
public final class ScopeHasSection extends ScopeHasCurrent<Section> {

    /**
     * Constructor. Sets the configuration for this object.
     *
     * @param configuration The configuration this tag should use.
     */
    public ScopeHasSection(final Configuration configuration) {
        // The branching is done by ScopeHasCurrent; this class only supplies the current section.
        super(configuration);
    }

    /**
     * Get the current {@link Section} from Scope.
     *
     * @param scope The {@link Scope} being evaluated.
     *
     * @return {@link Section} referenced by system variable in {@link Scope}
     *         or null, if there is none.
     */
    @Override
    protected final Section getCurrent(final Scope scope) {

        // A null result is treated as "no section" and selects the false branch.
        return scope.getCurrentSection();
    }
}
