package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The special Tag implementation used for functions.
 */
public class FunctionTag extends NoOp {

  private final String functionName;


  public FunctionTag(String functionName) {
    this.functionName = functionName;
  }

  public String getFunctionName() {
    return functionName;
  }

  /**
   * Overridden in order to provide default attribute values.
   */
  @Override
  public void eval(Scope scope, PrintWriter out) throws IOException {
    // Mark the scope as functional.
    scope.setFunctionName(functionName);

    // Set any defaults for the attributes.
    Attribute[] attributes = getAttributes().toArray(new Attribute[0]);
    // Starts at 1, so the first attribute never gets a default value; the rest are assigned in
    // order.
    for (int i = 1; i < attributes.length; i++) {
      Attribute attr = attributes[i];

      String name = attr.getName();

      // Check if already defined.
      if (scope.getVariable(name) != null) {
        continue;
      }

      // Not defined, set it.
      String value = attr.eval(scope);

      // Defaults are set before the NoOp evaluation so the function body can read them.
      scope.setVariable(name, value);
    }

    // Go to the NoOp implementation.
    super.eval(scope, out);
  }

  @Override
  public Configuration getConfiguration() {
    return getConfigurationOrEmptyConfiguration("[function SDL tag]");
  }
}
