/*
 * A JSON value tag fixed to number, so its text is converted with string2double.
 */
package com.bralatix.sdk.sdl.tag.json;

import com.bralatix.sdk.sdl.Scope;

public class JsonNumber extends JsonValue {

    @Override
    protected String getType(Scope scope) {
    	return "number";
    }

}
