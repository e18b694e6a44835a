/*
 * Condition tag that asks the current entry whether it holds a captured attachment for the link
 * given in the "url" attribute.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Entry_hascapturedattachment extends BooleanTag {
    public Entry_hascapturedattachment(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(Scope scope) {
        return isTrueWithDefaultErrorHandling(scope, () -> {
            Entry currentEntry = scope.getCurrentEntry();
            // The "url" attribute is read with null as its default, so hasCapturedAttachment
            // receives null when the tag has no url.
            String link = getAttributeValue("url", scope, null);

            return currentEntry.hasCapturedAttachment(link);
        }, false);
    }
}
