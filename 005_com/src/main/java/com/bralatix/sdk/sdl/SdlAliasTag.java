package com.bralatix.sdk.sdl;

import com.bralatix.sdk.props.SimpleProperties;

/**
 * This extends DynamicIncludeTag to let templates create tags by wrapping
 * another SDL template.
 */
public class SdlAliasTag extends DynamicIncludeTag {

  private final String sdltemplate;

  public SdlAliasTag(CompiledTemplate container, String sdltemplate) {
    // No fixed target is passed; getTarget supplies the wrapped template instead.
    super(container, null);
    this.sdltemplate = sdltemplate;
  }

  @Override
  protected String getTarget(Scope scope) {
    return sdltemplate;
  }

  /**
   * Defaults to true unless the "static" configuration property says otherwise.
   */
  @Override
  protected boolean isStaticInclude() {
    // Reads "static" from the tag configuration, defaulting to true when it is absent.
    final boolean ret = SimpleProperties.loadBoolean(getConfiguration(), "static", true);
    return ret;
  }

  @Override
  public String getTagNameForStack(Scope scope) {
    // Stack traces show the alias name from the configuration, not the wrapped template.
    return getConfiguration().getName();
  }

}
