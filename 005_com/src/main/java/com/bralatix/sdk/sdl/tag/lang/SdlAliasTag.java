/*
 * Includes a template whose name is fixed at construction instead of read from the scope, through
 * the DynamicIncludeTag machinery. The include is static unless the configuration sets "static" to
 * false, and the tag appears on the stack under its configuration name.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;

public class SdlAliasTag extends DynamicIncludeTag
{
  private final String sdltemplate;

  public SdlAliasTag(/*nonnull*/CompiledTemplate container, /*nullable*/String sdltemplate)
  {
    super(container, null);
    this.sdltemplate = sdltemplate;
  }

  @Override
  protected String getTarget(Scope current)
  {
    return this.sdltemplate;
  }

  @Override
  protected boolean isStaticInclude()
  {
    return SimpleProperties.loadBoolean(getConfiguration(), "static", true);
  }

  @Override
  public String getTagNameForStack(Scope current)
  {
    return getConfiguration().getName();
  }
}
