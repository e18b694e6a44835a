package com.bralatix.sdk.sdl.tag.json;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.TractionJsonWriter;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Generates a JSON value.
 * 
 * <pre>
 * {@code <json:value #name("fn") value("js")/>
 * <json:value>js</json:value>} --> {@code "fn":"js"}
 * </pre>
 *
 */
public class JsonValue extends JsonTag {

  public JsonValue(Configuration config) {
    super(config);
  }

  @Override
  public void eval(Scope scope, PrintWriter out, TractionJsonWriter json) throws IOException {
    name(scope, json);
    // fetch value and check for attribute 'value'
    String result = getAttributeValue("value", scope);
    // if no 'value' exists use the evaluated children
    if (result == null) {
      result = getEvalChildrenResult(scope);
    }
    // fetch type or use string if type is unknown
    String type = getType(scope);
    if (type != null) {
      switch (type) {
        case "string":
          // output regardless of what kind of string value we have
          // try to write as string
          json.value(result);
          break;
        // "float" and "double" are aliases for number. Unparseable text is written as 0.0 rather
        // than failing.
        case "number":
        case "float":
        case "double":
          // convert to double
          double d = NativeTypeConversion.string2double(result, 0);
          json.value(d);
          break;
        // Values are parsed to a long, and unparseable text becomes 0.
        case "long":
        case "int":
          // convert to long
          long l = NativeTypeConversion.string2long(result, 0);
          json.value(l);
          break;
        // Text that cannot be parsed as a boolean is written as false.
        case "boolean":
          // convert to boolean
          boolean bool = NativeTypeConversion.string2boolean(result, false);
          json.value(bool);
          break;
        case "null":
          // not carrying if there was a value or not we just write null
          json.nullValue();
          break;
        // Unknown type names fall back to string output, so a misspelled type still writes text.
        default:
          json.value(result);
          break;
      }
    } else {
      // output if we have no type
      json.value(result);
    }
  }

  /**
   * Subclasses override this to fix the type. In the base class the "type" attribute is used, and
   * null means string.
   */
  protected String getType(Scope scope) {
    return getAttributeValue("type", scope);
  }

}
