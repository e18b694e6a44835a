package com.bralatix.sdk.sdl.tag.json;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

/**
 * Generates a JSON string value.
 * 
 * <pre>
 * {@code <json:string #name("text") value("Some text")/>}
 * </pre>
 *
 */
public final class JsonString extends JsonValue {

  public JsonString(Configuration config) {
    super(config);
  }

  /**
   * Being final, this keeps string output fixed even when subclasses change the rest of the tag.
   */
  @Override
  protected final String getType(Scope scope) {
    return "string";
  }

}
