package com.bralatix.sdk.sdl.tag.json;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.TractionJsonWriter;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Generates a JSON object.
 * 
 * <pre>
 * {@code <json:object #name("data")>
 *   ...
 * </json:object>}
 * </pre>
 *
 */
public class JsonObject extends JsonTag {

  public JsonObject(Configuration config) {
    super(config);
  }

  @Override
  public void eval(Scope scope, PrintWriter out, TractionJsonWriter json) throws IOException {
    // The key is written first, so a named object sits under its key in the parent object.
    name(scope, json);
    // now convert all of the attributes in the result to JSON
    json.beginObject();
    // Only the first "name", the first "indent" and the first "root" attribute are skipped. Later
    // duplicates, along with every other attribute, are written as string members.
    boolean firstNamePassed = true;
    boolean firstIndentPassed = true;
    boolean firstRootPassed = true;
    for (Attribute attr : this.getAttributes()) {
      String name = attr.getName();
      // attribute name is already handled by 'name(..)' so just skip the first #name attribute
      if (firstNamePassed && "name".equals(name)) {
        firstNamePassed = false;
        continue;
      }
      // attribute indent is already handled by calling json.setIndent so skip it
      if (firstIndentPassed && "indent".equals(name)) {
        firstIndentPassed = false;
        continue;
      }
      // attribute root is already handled by JsonTag.eval so skip it
      if (firstRootPassed && "root".equals(name)) {
        firstRootPassed = false;
        continue;
      }
      // write key
      json.name(name);
      // write the attribute value as a string
      json.value(attr.eval(scope));
    }
    // convert the results
    evalChildren(scope, out);
    json.endObject();
  }

}
