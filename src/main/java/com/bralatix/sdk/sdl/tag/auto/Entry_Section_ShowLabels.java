/*
 * Boolean template tag reporting whether the current entry's section, chosen by the "id" attribute
 * resolved in this scope, shows labels; the lookup runs inside the inherited helper, which also
 * receives false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Entry_Section_ShowLabels extends BooleanTag {

    public Entry_Section_ShowLabels(Configuration configuration) {
        super(configuration);
    }

    @Override
    public boolean isTrue(Scope scope) {
        return isTrueWithDefaultErrorHandling(scope,
                () -> scope.getCurrentEntry().getSection(getAttributeValue("id", scope, null)).getShowLabels(),
                false);
    }

}
