/*
 * Condition tag that asks the current entry whether it has an owner, optionally of the type named
 * in the tag's "type" attribute.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Entry_hasowner extends BooleanTag {
    public Entry_hasowner(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(Scope scope) {
        return isTrueWithDefaultErrorHandling(scope, () -> {
            Entry currentEntry = scope.getCurrentEntry();
            // The "type" attribute defaults to null, so hasOwner receives null when the tag names
            // no type.
            String type = getAttributeValue("type", scope, null);

            return currentEntry.hasOwner(type);
        }, false);
    }
}
