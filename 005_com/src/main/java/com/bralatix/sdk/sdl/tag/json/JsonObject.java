/*
 * Writes a tag as a JSON object: after name(scope, json), it opens an object and adds one member
 * for each attribute that is not a control attribute, using the attribute evaluated in scope as
 * the value, then runs the child tags and closes the object.
 */
package com.bralatix.sdk.sdl.tag.json;

import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.TractionJsonWriter;

import java.io.IOException;
import java.io.PrintWriter;

public class JsonObject extends JsonTag {
    
    @Override
    public void eval(Scope scope, PrintWriter out, TractionJsonWriter json) throws IOException {
        name(scope, json);
        json.beginObject();
        // Only the first "name", "indent" and "root" attributes are control attributes; a repeat
        // of any of them becomes an ordinary member.
        boolean skipFirstName = true;
        boolean skipFirstIndent = true;
        boolean skipFirstRoot = true;
        for (Attribute attr : getAttributes()) {
            String name = attr.getName();
            if (skipFirstName && "name".equals(name)) {
                skipFirstName = false;
                continue;
            }
            if (skipFirstIndent && "indent".equals(name)) {
                skipFirstIndent = false;
                continue;
            }
            if (skipFirstRoot && "root".equals(name)) {
                skipFirstRoot = false;
                continue;
            }
            json.name(name);
            // Members follow the order that getAttributes returns, and each name is written
            // directly before its value.
            json.value(attr.eval(scope));
        }
        // Children run while the object is still open, after all of the attribute members.
        evalChildren(scope, out);
        json.endObject();
    }

}
