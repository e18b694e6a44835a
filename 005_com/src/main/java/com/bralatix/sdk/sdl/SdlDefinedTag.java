/*
 * Evaluates to true when the "template" attribute names an SDL reference that the context's SDL
 * factory reports as defined relative to the template this tag was built from.
 */
package com.bralatix.sdk.sdl;

import java.io.IOException;

public class SdlDefinedTag extends BooleanTag {
  private CompiledTemplate source;

  public SdlDefinedTag(CompiledTemplate source) {
    this.source = source;
  }

  @Override
  public boolean isTrue(Scope scope) throws IOException {
    //We only work on the template name.
    final String template = getAttributeValue("template", scope);
    // Without a template attribute the tag is false, and the factory is never consulted.
    if (template != null) {
      final SdlFactory sdl = scope.getContext().getSdlFactory();
      final SdlReference ref = sdl.createReference(template);
      return sdl.isReferenceDefined(source, ref);
    }
    return false;
  }

}
