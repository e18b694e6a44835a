/*
 * Fixed-transformer variant of TransformerTag that ignores the name attribute and always converts
 * the body text with Transformer.textOnlyToHtml.
 */
package com.bralatix.sdk.sdl.tag.common.text;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.Transformer;

/**
 * This class transforms plain text to HTML.
 */
@Beta
public final class TransformPlainTextToHtml
extends TransformerTag {

  public TransformPlainTextToHtml(Configuration config) {
    super(config);
  }

  @Override
  protected final Transformer getTransformer(Scope scope) {
    return Transformer.textOnlyToHtml();
  }
}
