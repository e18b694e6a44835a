/*
 * Chooses one of two HTML-to-text transformers for the inherited TransformerTag flow. The forHtml
 * attribute decides first and withEntities is the fallback. When neither attribute is present, the
 * for-HTML variant is used.
 */
package com.bralatix.sdk.sdl.tag.common.text;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.Transformer;

/**
 * This class transforms HTML to plain text.
 */
public final class TransformHtmlToPlainText
  extends TransformerTag
{
  /**
   * attribute names
   */
  private static final String ATTR_WITH_ENTITIES       = "withEntities";
  private static final String ATTR_FOR_HTML            = "forHtml";

  public TransformHtmlToPlainText(Configuration config) {
    super(config);
  }

  @Override
  protected final Transformer getTransformer(Scope scope) {
    return forHtml(scope) ? Transformer.htmlToTextOnlyForHtml() : Transformer.htmlToTextOnly();
  }

  /**
   * forHtml wins over withEntities even when both are set, and with neither present the result is
   * true.
   */
  private final boolean forHtml(Scope scope) {
    Attribute forHtml = getAttributeByName(ATTR_FOR_HTML);
    if (forHtml != null) {
      return forHtml(scope, forHtml);
    } else {
      Attribute withEntities = getAttributeByName(ATTR_WITH_ENTITIES);
      if (withEntities != null) {
        return forHtml(scope, withEntities);
      } else {
        return true;
      }
    }
  }

  private final boolean forHtml(Scope scope, Attribute attr) {
    // The true fallback means that a present attribute whose value cannot be read as a boolean
    // still selects the for-HTML transformer.
    return NativeTypeConversion.stringToBoolean(attr.eval(scope), true);  // Default is checked.
  }

}
