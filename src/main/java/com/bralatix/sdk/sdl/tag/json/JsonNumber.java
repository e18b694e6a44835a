package com.bralatix.sdk.sdl.tag.json;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

/**
 * Generates a JSON number value.
 * 
 * <pre>
 * {@code <json:number #name("points") value("1000")/>}
 * </pre>
 *
 */
public class JsonNumber extends JsonValue {

  public JsonNumber(Configuration config) {
    super(config);
  }

  /**
   * The type is fixed, so the value is parsed as a double, and text that cannot be parsed becomes
   * 0.
   */
  @Override
  protected String getType(Scope scope) {
    return "number";
  }

}
