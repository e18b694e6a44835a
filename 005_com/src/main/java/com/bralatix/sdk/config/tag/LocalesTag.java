/*
 * Loops over the locales from i18n, making each the current configured element and current
 * TractionLocale; unlike the base default, sorting happens only when the sort attribute requests
 * it.
 */
package com.bralatix.sdk.config.tag;

import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.sdl.Scope;

public class LocalesTag extends ConfiguredElementsTag<TractionLocale>
{
  @Override
  protected Iterable<? extends TractionLocale> getValues(Scope scope, Scope parentScope)
  {
    return getSorted(scope, i18n.getLocales());
  }

  @Override
  protected void modifyScopeForElement(Scope scope, TractionLocale locale)
  {
    scope.setCurrent(TractionLocale.class, locale);
  }

  @Override
  protected boolean getSortByDefault(Scope scope)
  {
    return false;
  }
}
