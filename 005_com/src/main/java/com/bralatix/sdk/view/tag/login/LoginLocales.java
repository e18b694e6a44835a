/*
 * Supplies the locales offered on the login page: the login locale list from i18n, passed through
 * the inherited getSorted before the locales tag iterates it.
 */
package com.bralatix.sdk.view.tag.login;

import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.config.tag.LocalesTag;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.sdl.Scope;

public final class LoginLocales extends LocalesTag {
  @Override
  protected Iterable<? extends TractionLocale> getValues(Scope scope,
                                                         Scope options) {
    return getSorted(scope, i18n.getLoginLocales());
  }
}
