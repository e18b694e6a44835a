package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;

/**
 * True only if the template named by the "template" attribute is defined, as seen from the source template.
 */
public final class SdlDefinedTag extends BooleanTag
{
  private CompiledTemplate source;

  public SdlDefinedTag(/*nonnull*/CompiledTemplate source)
  {
    this.source = source;
  }

  @Override
  public final boolean isTrue(Scope current)
  {
    String template = getAttributeValue("template", current);
    if (template != null)
    {
      // The name is resolved from the source template, so the same name can give different results
      // in different templates.
      SdlFactory sdl = current.getContext().getSdlFactory();
      return sdl.isReferenceDefined(source, sdl.createReference(template));
    }
    // A missing "template" attribute gives false.
    return false;
  }
}
