/*
 * Writes one JSON scalar, optionally named. The text comes from the value attribute or else from
 * the evaluated children. getType, which subclasses override, picks how that text is converted;
 * the base reads it from the type attribute.
 */
package com.bralatix.sdk.sdl.tag.json;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.TractionJsonWriter;

import java.io.IOException;
import java.io.PrintWriter;

public class JsonValue extends JsonTag {
    
    @Override
    public void eval(Scope scope, PrintWriter out, TractionJsonWriter json) throws IOException {
        name(scope, json);
        String value = getAttributeValue("value", scope);
        if (value == null) {
            // no value specified, use the tag contents
            value = getEvalChildrenResult(scope);
        }
        String type = getType(scope);
        if (type != null) {
            // Every conversion passes its own default (false, 0 or 0.0) to the converter. int and
            // long share the long conversion, and float and double share the double one.
            switch (type) {
            case "null":
                json.nullValue();
                break;
            case "boolean":
                json.value(NativeTypeConversion.string2boolean(value, false));
                break;
            case "int":
            case "long":
                json.value(NativeTypeConversion.string2long(value, 0L));
                break;
            case "float":
            case "double":
                json.value(NativeTypeConversion.string2double(value, 0.0));
                break;
            // number uses the same double conversion as float and double.
            case "number":
                json.value(NativeTypeConversion.string2double(value, 0.0));
                break;
            // string and any unrecognised type both write the text unchanged.
            case "string":
            default:
                json.value(value);
                break;
            }
        } else {
            // With no type at all, the text is written as a string.
            json.value(value);
        }
    }

    protected String getType(Scope scope) {
    	return getAttributeValue("type", scope);
    }

}
