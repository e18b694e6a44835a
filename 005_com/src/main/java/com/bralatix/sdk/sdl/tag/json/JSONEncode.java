/*
 * Runs the shared JS-encoding tag base in its JSON mode.
 */
package com.bralatix.sdk.sdl.tag.json;

import com.bralatix.sdk.sdl.tag.common.text.AbstractJSEncodeTag;

public final class JSONEncode extends AbstractJSEncodeTag {
    
    public JSONEncode() {
        super(Mode.JSON);
    }

}
