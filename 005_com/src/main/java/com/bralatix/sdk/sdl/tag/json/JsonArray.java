/*
 * Writes a JSON array: it emits the optional member name, opens the array, evaluates the child
 * tags between the brackets through the shared writer, then closes it.
 */
package com.bralatix.sdk.sdl.tag.json;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.TractionJsonWriter;

import java.io.IOException;
import java.io.PrintWriter;

public class JsonArray extends JsonTag {
    
    @Override
    public void eval(Scope scope, PrintWriter out, TractionJsonWriter json) throws IOException {
        name(scope, json);
        json.beginArray();
        evalChildren(scope, out);
        json.endArray();
    }

}
