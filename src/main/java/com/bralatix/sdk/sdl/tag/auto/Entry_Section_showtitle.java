/*
 * Boolean template tag asking the current entry's section, chosen by the "id" attribute, whether
 * its title should show; unlike the flag getters, shouldShowTitle also receives the scope, so the
 * answer may depend on it.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Entry_Section_showtitle extends BooleanTag {

    public Entry_Section_showtitle(Configuration configuration) {
        super(configuration);
    }

    @Override
    public boolean isTrue(Scope scope) {
        return isTrueWithDefaultErrorHandling(scope,
                () -> scope.getCurrentEntry().getSection(getAttributeValue("id", scope, null)).shouldShowTitle(scope),
                false);
    }

}
