/*
 * Condition tag that tests whether the current entry has the attachment whose number is given as a
 * tag attribute.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Entry_hasattachment extends BooleanTag {
    public Entry_hasattachment(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(Scope scope) {
        return isTrueWithDefaultErrorHandling(scope, () -> {
            Entry currentEntry = scope.getCurrentEntry();
            // The number comes from the first of the attributes "number" and "id" that is given,
            // so either spelling works, for example number="3" or id="3".
            String stringFileNumber = getFirstAttributeValue(scope, "number", "id");
            // The attribute text is converted to an int, and hasAttachment receives that number. A
            // conversion failure falls to the wrapper, which has false as its default.
            int fileNumber = NativeTypeConversion.string2int(stringFileNumber);

            return currentEntry.hasAttachment(fileNumber);
        }, false);
    }
}
