/*
 * Iterates over the locales from i18n, making each the current TractionLocale in scope for the
 * body. Sorting is off by default so the defined order is kept; sort="true" turns it on.
 */
package com.bralatix.sdk.config.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.sdl.Scope;

public class LocalesTag extends ConfiguredElementsTag<TractionLocale> {

    public LocalesTag(Configuration config) {
        super(config);
    }
    
    @Override
    protected Iterable<? extends TractionLocale> getValues(Scope scope, Scope underlyingScope) {
        return getSorted(scope, i18n.getLocales());
    }

    @Override
    protected void modifyScopeForElement(Scope underlyingScope, TractionLocale configuredElement) {
        // The locale is set only in the scope here; unlike the single-locale tag, the thread
        // locale is left unchanged.
        underlyingScope.setCurrent(TractionLocale.class, configuredElement);
    }

    @Override
    protected boolean getSortByDefault(Scope scope) {
    	// Default to keeping the order of definition.
        return false;
    }
}
