/*
 * A JSON value tag that always writes null, whatever its text.
 */
package com.bralatix.sdk.sdl.tag.json;

import com.bralatix.sdk.sdl.Scope;

public class JsonNull extends JsonValue {

    @Override
    protected String getType(Scope scope) {
    	return "null";
    }

}
