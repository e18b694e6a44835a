/*
 * Section-list tag whose sections are always the frontpage sections built from the current
 * context.
 */
package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.SectionList;

/**
 * An implementation of {@link AbstractSectionsTag} that handles Frontpage sections.
 */
public final class FrontpageSections extends AbstractSectionsTag {
    /**
     * Constructor.
     */
    public FrontpageSections( final Configuration config ) {
        super(config);
    }

    @Override
    protected final SectionList getSections( final Scope scope ) {
        // Ignores tag attributes; only the scope's context decides the list.
        return SectionList.getFrontpageSections(scope.getContext());
    }
}
