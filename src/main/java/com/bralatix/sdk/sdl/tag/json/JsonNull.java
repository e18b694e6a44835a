package com.bralatix.sdk.sdl.tag.json;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

/**
 * Generates a JSON null value.
 * 
 * <pre>
 * {@code <json:null #name("null")/>}
 * </pre>
 *
 */
public class JsonNull extends JsonValue {

  public JsonNull(Configuration config) {
    super(config);
  }

  /**
   * The type is fixed, so the tag always writes null and ignores any value or children.
   */
  @Override
  protected String getType(Scope scope) {
    return "null";
  }

}
