/*
 * Boolean template tag reporting whether the current entry's section named by the "id" attribute
 * should always show its title; the lookup is deferred to BooleanTag's helper, which is also given
 * false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Entry_Section_showtitlealways extends BooleanTag {

    public Entry_Section_showtitlealways(Configuration configuration) {
        super(configuration);
    }

    @Override
    public boolean isTrue(Scope scope) {
        return isTrueWithDefaultErrorHandling(scope,
                () -> scope.getCurrentEntry().getSection(getAttributeValue("id", scope, null)).shouldShowTitleAlways(),
                false);
    }

}
