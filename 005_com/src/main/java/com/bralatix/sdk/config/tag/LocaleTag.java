package com.bralatix.sdk.config.tag;

import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.sdl.Scope;

/**
 * Set the Locale to be in scope for the duration of this tag's child tag contents.
 */
public class LocaleTag extends AbstractLocaleTag
{
  private static final String ATTR_NAME = "name";

  @Override
  protected TractionLocale getLocale(Scope scope)
  {
    // A null result makes isTrue false, so child content is skipped for an unknown locale name.
    return ServerConfiguration.getInstance()
        .getI18nFactory()
        .getLocale(getAttributeValue(ATTR_NAME, scope), false);
  }
}
