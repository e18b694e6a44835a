/*
 * Supplies no type, so JsonValue writes the text as a JSON string.
 */
package com.bralatix.sdk.sdl.tag.json;

import com.bralatix.sdk.sdl.Scope;

public class JsonString extends JsonValue {

    @Override
    protected String getType(Scope scope) {
    	return null;
    }

}
