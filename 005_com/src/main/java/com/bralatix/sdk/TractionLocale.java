package com.bralatix.sdk;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.util.ThreadLocalData;

import java.io.PrintWriter;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * A configured element which loads a locale, providing support for
 * international content.
 *
 * @see LocalizedMessages
 * @see LocalizedProperties
 */
@SDL(tag = "locale")
public class TractionLocale extends ConfiguredElement {

    /**
     * Defines the language property which is required for all locales. 
     */
    public static final String KEY_LANGUAGE = "language";

    /**
     * Defines the optional country associated with a locale.
     */
    public static final String KEY_COUNTRY = "country";

    /**
     * Defines the optional variant associated with a locale.
     */
    public static final String KEY_VARIANT = "variant";

    /**
     * Defines the locale that this implementation will return from getLocale().
     */
    private volatile Locale locale;

    /**
     * Loads a Locale which provides support for internationalization (i.e.
     * international character sets and such).
     *
     * @param config contains the KEYs listed above
     * @return a valid locale
     * @throws ConfigurationException when required properties are missing
     */
    public static final Locale loadLocale(
            GetProperty config)
            throws ConfigurationException {
        // first, get the language, which is required
        String language = SimpleProperties.loadString(config, KEY_LANGUAGE);
        // A blank language is rejected, so callers of createLocale through this path always pass a
        // non-blank language.
        if (StringUtils.isBlank(language)) {
            throw new ConfigurationException("The language property is required for TractionLocales.");
        }

        // now get the country and variant
        String country = SimpleProperties.loadString(config, KEY_COUNTRY);
        String variant = SimpleProperties.loadString(config, KEY_VARIANT);

        // create the locale
        return createLocale(language, country, variant);
    }

    /**
     * Creates the appropriate locale based on whether or not a country was
     * specified.
     *
     * @param language if present, a valid ISO language code (eg. en)
     * @param country if present, a valid ISO country code (eg. US)
     * @param variant if present, a variant code (eg. POSIX)
     * @return a valid locale
     */
    public static final Locale createLocale(
            String language,
            String country,
            String variant) {
        // create the locale
        Locale ret;
        // Variant is used only together with a country; a variant given without a country is
        // ignored, e.g. language "en", variant "POSIX" yields just "en".
        if (StringUtils.isNotBlank(country)) {

            if (StringUtils.isNotBlank(variant)) {
                ret = new Locale(language, country, variant);
            }
            else {
                ret = new Locale(language, country);
            }
        }
        else {
            ret = new Locale(language);
        }
        return ret;
    }


    /**
     * Validates that a locale can be loaded from the configuration.
     *
     * @param config the configuration
     * @param errorMsgs where to print error messages
     * @return true if an error has occurred
     */
    @Override
    public boolean validateConfiguration(Configuration config, PrintWriter errorMsgs) {
        // Follows the validateConfiguration contract of returning true on error, so success
        // returns false.
        try {
            loadLocale(config);
            return false;
        }
        catch (ConfigurationException e) {
            errorMsgs.println(e.getMessage());
            return true;
        }
    }

    @Override
    public void setConfiguration(Configuration config) {
        super.setConfiguration(config);
        // loadLocale can throw ConfigurationException here, after the superclass has already taken
        // the configuration.
        this.locale = loadLocale(config);
    }

    /**
     * Returns the configured display name, or the locale's display name if
     * none is configured.
     *
     * @return the display name
     */
    @Override
    public String getDisplayName() {
        String fromProperty = getDisplayNameFromConfiguration();
        if (StringUtils.isBlank(fromProperty)) {
            return getLocale().getDisplayName();
        }
        return fromProperty;
    }

    /**
     * Returns the configured short display name, falling back to the default
     * display name.
     * @return the localized type name of this component.
     */
    @Override
    public String getShortDisplayName() {
        String fromProperty = getShortDisplayNameFromConfiguration();
        if (StringUtils.isBlank(fromProperty)) {
            return getDisplayName();
        }
        return fromProperty;
    }

    /**
     * Return the display name rendered while this locale is the thread's
     * current locale.
     *
     * @return the display name
     */
    public String getNativeDisplayName() {
        // The thread's locale is swapped to this one so the display name renders in its own
        // language, then restored in finally even if rendering throws.
        TractionLocale old = ThreadLocalData.setLocale(this);
        try {
            return this.getDisplayName();
        }
        finally {
            ThreadLocalData.setLocale(old);
        }
    }

    /**
     * Returns the description associated with this language.
     *
     * @return a human readable description
     */
    @Override
    public String getDescription() {
        String desc = super.getDescription();
        if (StringUtils.isBlank(desc)) {
            return "No description available.";
        }
        return desc;
    }
    
    
    /**
     * Returns whether this element is selectable, as determined by the superclass.
     */
    @Override
    public boolean isSelectable() {
        return super.isSelectable();
    }

    public boolean isCurrent() {
        // Compares against the locale currently in effect for i18n.
        return this.equals(i18n.getLocale());
    }

    public Locale getLocale() {
        return locale;
    }
}
