/*
 * Condition tag that asks the current entry whether it owns entries of any of the types listed in
 * the tag's "types" attribute.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class Entry_ownsentries extends BooleanTag {
    public Entry_ownsentries(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(Scope scope) {
        return isTrueWithDefaultErrorHandling(scope, () -> {
            Entry currentEntry = scope.getCurrentEntry();
            // The "types" attribute is split into a stream of values, with null passed as the
            // default.
            Stream<String> typeStream = attributeValueToStream("types", scope, null);
            // Collecting into a Set removes repeats, so a type listed twice reaches ownsEntries
            // only once.
            Set<String> types = typeStream.collect(Collectors.toSet());

            return currentEntry.ownsEntries(types);
        }, false);
    }
}
