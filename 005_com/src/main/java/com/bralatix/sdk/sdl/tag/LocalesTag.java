/*
 * Repeats its children once per locale from getLocales and exposes each one as current.Locale in a
 * single child scope. It honors the loop's skip and max attributes, and LoginLocales overrides
 * getLocales to supply another list.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <p>
 * This tag makes repeated evaluations for each <code>TractionLocale</code>. The <code>current.Locale</code> temporary variable will
 * contain the current locale.
 * </p>
 */
public class LocalesTag extends LoopTag {

  public LocalesTag(Configuration config) {
    super(config);
  }

  @Override
  public void eval(Scope scope, PrintWriter out) throws IOException {
    int loopcounter = 0;
    Scope s = scope.create(this);

    TractionLocale[] locales = getLocales(scope);

    int max = getMaxAttribute(scope);
    // Iteration starts at the skip index. For example, with three locales and skip 1, indices 1
    // and 2 are visited, and hasNext is false only at index 2.
    int i = getSkipAttribute(scope);
    while (i < locales.length) {
      TractionLocale cur = locales[i];
      boolean hasNext = (i + 1 < locales.length);

      if (!shouldContinueLoop(loopcounter++, hasNext, s, max)) {
        break;
      }

      s.setVariable("current.Locale", cur);
      evalChildren(s, out);
      ++i;
    }

    evalNones(loopcounter, s, out);
  }

  public TractionLocale[] getLocales(Scope scope) {
    return i18n.getLocales();
  }
}
