package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.sdl.Scope;

/**
 * <p>
 * This tag makes repeated evaluations for each <code>TractionLocale</code> supported while logging <i>in</i> to the system.
 * </p>
 */
public class LoginLocales extends LocalesTag {

  public LoginLocales(Configuration config) {
    super(config);
  }

  @Override
  public TractionLocale[] getLocales(Scope scope) {
    return i18n.getLoginLocales();
  }
}
