/*
 * Writes a JSON array: the optional name key, then brackets around whatever child tags write into
 * the JSON writer held in scope.
 */
package com.bralatix.sdk.sdl.tag.json;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.TractionJsonWriter;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * An array of JSON values
 *
 */
public class JsonArray extends JsonTag {

  public JsonArray(Configuration config) {
    super(config);
  }

  @Override
  public void eval(Scope scope, PrintWriter out, TractionJsonWriter json) throws IOException {
    // The key must come before beginArray, so the array becomes that member's value.
    name(scope, json);
    json.beginArray();
    // convert the results
    evalChildren(scope, out);
    json.endArray();
  }

}
