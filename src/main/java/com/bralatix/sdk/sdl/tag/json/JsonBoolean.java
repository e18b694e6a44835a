package com.bralatix.sdk.sdl.tag.json;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

/**
 * Generates a JSON boolean value.
 * 
 * <pre>
 * {@code <json:boolean #name("flag") value("true")/>}
 * </pre>
 *
 */
public class JsonBoolean extends JsonValue {

  public JsonBoolean(Configuration config) {
    super(config);
  }

  /**
   * The type is fixed, so any "type" attribute on the tag is ignored and the value is always
   * converted to a boolean.
   */
  @Override
  protected String getType(Scope scope) {
    return "boolean";
  }

}
