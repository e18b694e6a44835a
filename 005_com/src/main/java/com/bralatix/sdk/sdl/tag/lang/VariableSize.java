package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.IndexableObjectUtil;

import java.io.IOException;
import java.io.PrintWriter;

/** &lt;variable.size&gt; get the size of a Vector, array, Collection, Map, String */
public final class VariableSize extends Tag {

  @Override
  public final void eval(final Scope scope, final PrintWriter out) throws IOException {
    final int size = getSize(scope);
    // A negative size, such as the -1 default when nothing is known, prints nothing.
    if (size >= 0) {
      out.print(size);
    }
  }

  private final int getSize(Scope scope) {
    String name = getAttributeValue("name", scope);
    if (name == null) {
      return getDefaultSize(scope);
    }

    Object value = getValueFromVariable(scope, name);
    if (value == null) {
      return getDefaultSize(scope);
    }
    return IndexableObjectUtil.getSize(value);
  }

  /** Returns the default attribute, or -1 if it's not set. */
  protected int getDefaultSize(Scope scope) {
    // Without a default attribute, -1 suppresses output.
    return getIntAttributeValue("default", scope, -1);
  }

}
