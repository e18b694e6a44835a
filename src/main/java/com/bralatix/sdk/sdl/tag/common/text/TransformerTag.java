/*
 * Tag that runs the body text through a Transformer found by the name attribute and prints the
 * result to the output writer. Subclasses override getTransformer to choose their own. A null
 * transformer makes applyTransformation print the input unchanged.
 */
package com.bralatix.sdk.sdl.tag.common.text;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.TransformingTag;
import com.bralatix.sdk.util.Transformer;

import java.io.PrintWriter;

/**
 * This class transforms text using a text-based Transformer.
 */
public class TransformerTag
  extends TransformingTag {

  public static final String ATTR_NAME = "name";

  public TransformerTag(Configuration config) {
    super(config);
  }

  @Override
  protected final void applyTransformation(Scope scope, PrintWriter out, String input) {
    Transformer transformer = getTransformer(scope);
    if (transformer == null) {
      out.print(input);
    } else {
      transformer.transform(input, out);
    }
  }

  protected Transformer getTransformer(Scope scope) {
    String name = getAttributeValue(ATTR_NAME, scope);
    if (name != null) {
      return Transformer.getTransformer(name);
    } else {
      // A missing name logs a warning, with a new NullPointerException passed along for context,
      // and returns null, so the body passes through unchanged.
      logWarning(scope, new NullPointerException(),
          "No name attribute was specified to indicate a Transformer");
      return null;
    }
  }
}
