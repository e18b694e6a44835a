/*
 * A select of configured elements that offers every locale i18n.getLocales returns.
 */
package com.bralatix.settings.special;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.i18n;

import java.util.Collection;

public class LocaleSelect
  extends ConfiguredElementSelect<TractionLocale>
{
  // ---------------------------------------------------------------------------
  // CONFIGURATION
  // ---------------------------------------------------------------------------
  public LocaleSelect(Configuration config) {
    super(config);
  }

  // ---------------------------------------------------------------------------
  // BEHAVIOUR
  // ---------------------------------------------------------------------------
  @Override
  protected final Collection<? extends TractionLocale> getElements(Context context) {
    // The context is not used, so every caller gets the same list of locales.
    return i18n.getLocales();
  }
}
