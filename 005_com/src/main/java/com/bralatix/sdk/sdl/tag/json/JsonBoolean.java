/*
 * A JSON value tag whose type is always fixed to boolean.
 */
package com.bralatix.sdk.sdl.tag.json;

import com.bralatix.sdk.sdl.Scope;

public class JsonBoolean extends JsonValue {

    @Override
    protected String getType(Scope scope) {
    	return "boolean";
    }

}
