/*
 * Supplies AbstractSectionsTag with the current entry's section list, fetched lazily inside the
 * inherited object helper with null as its last argument, so the base tag decides how the sections
 * are rendered.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.query.tag.AbstractSectionsTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.SectionList;

public final class Entry_Sections extends AbstractSectionsTag {

    public Entry_Sections(Configuration configuration) {
        super(configuration);
    }

    @Override
    protected SectionList getSections(Scope scope) {
        return getObjectWithDefaultErrorHandling(scope,
                () -> scope.getCurrentEntry().getSections(),
                null);
    }

}
