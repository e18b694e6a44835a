/*
 * True only when every attribute other than not passes OrTag.attrIsTrue. not is left to BooleanTag
 * negation, and a tag with no other attributes is true.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;

public final class AndTag extends BooleanTag {

    @Override
    public final boolean isTrue(Scope scope) {
        for (Attribute a : getAttributes()) {
            if ("not".equals(a.getName())) {
                continue;
            }
            if (!OrTag.attrIsTrue(a, scope)) {
                return false;
            }
        }
        return true;
    }

}
