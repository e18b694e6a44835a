package com.bralatix.sdk.sdl.tag.json;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.TractionJsonWriter;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Base JSON SDL tag.
 * 
 * <p>
 * The tag stores the JSON writer in the scope as current value (see {@link Scope#setCurrent(Class, Object)}
 * and {@link TractionJsonWriter}).<br>
 * When the tag is executing in the root of a JSON SDL node, the tag provides the capability to set the
 * indentation of the generated data (see {@link TractionJsonWriter#setIndent(String)}).
 * </p>
 *
 */
public abstract class JsonTag extends Tag {

  public JsonTag(Configuration config) {
    super(config);
  }

  /**
   * Evaluates the JSON tag.
   * 
   * @param scope current scope
   * @param out the current output
   * @param json the current JSON writer
   * @throws IOException calling {@link TractionJsonWriter} may propagate this kind of exceptions
   */
  public abstract void eval(Scope scope, PrintWriter out, TractionJsonWriter json) throws IOException;

  /**
   * Write the value of the "name" attribute to JSON as the key of the next value.
   */
  public void name(Scope scope, TractionJsonWriter json) throws IOException {
    String name = getAttributeValue("name", scope);
    if (name != null) {
      json.name(name);
    }
  }

  /**
   * A tag starts its own writer when none is in scope or when root="true". Nested tags then reuse
   * the writer from the scope.
   */
  @Override
  public void eval(Scope scope, PrintWriter out) throws IOException {
    TractionJsonWriter json = scope.getCurrent(TractionJsonWriter.class);
    // check if this tag should be the root node of a JSON node
    if ((json == null) || isRoot(scope)) {
      // create writer to root output
      json = new TractionJsonWriter(out);
      // check if we should pretty print and how
      String indent = getAttributeValue("indent", scope, "");
      // The default indent of "" gives compact output. Only a root tag reads this attribute.
      json.setIndent(indent);
      // create new JSON scope and store the JSON writer in it
      scope = scope.create(this);
      // set current object of type 'TractionJsonWriter' to be the just created JSON writer
      scope.setCurrent(TractionJsonWriter.class, json);
    }
    // generate JSON to writer
    try {
      eval(scope, out, json);
    } catch (IllegalArgumentException | IllegalStateException e) {
      Debug.logError(e, "JSON generation failed");
    }
  }

  private boolean isRoot(Scope scope) {
    // A missing or unparseable "root" attribute means false.
    return NativeTypeConversion.string2boolean(getAttributeValue("root", scope), false);
  }

}
