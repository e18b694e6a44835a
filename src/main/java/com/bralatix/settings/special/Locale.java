package com.bralatix.settings.special;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.i18n;

import java.util.List;

/**
 * A {@link ConfiguredElementSelect} that returns the selectable list of {@link TractionLocale}s.
 */
public class Locale extends ConfiguredElementSelect<TractionLocale> {
    public Locale(Configuration config) {
        super(config);
    }

    /**
     * @see ConfiguredElementSelect#getElements(Context)
     */
    @Override
    protected final List<? extends TractionLocale> getElements(final Context context) {
        // Lists the locales that i18n makes available for selection.
        return i18n.getLocales();
    }
}
