/*
 * Condition tag that asks the current entry whether it contains the section named by the tag's
 * "id" attribute.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Entry_hassection extends BooleanTag {
    public Entry_hassection(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(Scope scope) {
        return isTrueWithDefaultErrorHandling(scope, () -> {
            Entry currentEntry = scope.getCurrentEntry();
            // The "id" attribute defaults to null, so hasSection receives null when the tag gives
            // no id.
            String sectionId = getAttributeValue("id", scope, null);

            return currentEntry.hasSection(sectionId);
        }, false);
    }
}
