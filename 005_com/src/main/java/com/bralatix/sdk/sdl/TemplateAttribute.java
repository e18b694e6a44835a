/*
 * An attribute whose value is a template; each eval runs that template again in the given scope
 * and returns its output as a string.
 */
package com.bralatix.sdk.sdl;

import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.StringWriteUtil;

import java.io.PrintWriter;

public class TemplateAttribute implements Attribute {
  private String name;
  private Template value;

  public TemplateAttribute(String name_, Template value_) {
    // Interned, so equal names share one String instance.
    name = name_.intern();
    value = value_;
  }

  @Override
  public String getName() {
	return name;
  }

  @Override
  public Template getValue() {
	return value;
  }
  
  @Override
  public String eval(final Scope scope) {
    final Template value = getValue();
    // A missing template gives null, not an empty string.
    if(value == null)
      return null;
    else {
      // IOUtil.runIOOperation wraps the template's checked IOException so it fits the writer
      // callback.
      return StringWriteUtil.getPrintedString(out -> IOUtil.runIOOperation(() -> value.eval(scope, out)));
    }
  }

  @Override
  public boolean isFixedText() {
    return false;
  }
}
