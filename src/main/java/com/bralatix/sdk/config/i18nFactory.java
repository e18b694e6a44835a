/*
 * Declares locale services: resolving names to locales, checking whether a name is valid, giving a
 * default locale, looking up a bundle by locale string, and keeping separate lists of all,
 * selectable and login locales.
 */
package com.bralatix.sdk.config;

import com.bralatix.sdk.TractionLocale;

import java.util.List;

public interface i18nFactory {

    String getBundle(String locale);

    List<TractionLocale> getAllLocales();

    List<TractionLocale> getSelectableLocales();

    boolean isValidLocale(String name);

    TractionLocale getLocale(String name);

    TractionLocale getLocale(String name, boolean useDefaultOnInvalidLocale);

    TractionLocale getDefaultLocale();

    List<TractionLocale> getLoginLocales();
}
