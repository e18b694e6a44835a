package com.bralatix.sdk;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.util.ThreadLocalData;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * A configured Locale that is available to users.
 */
@SDL(tag = "locale")
public class TractionLocale extends ConfiguredElement {

  /**
   * Configuration property key to look up the Locale language for this Traction locale set.
   *
   * @see #loadLocale(GetProperty)
   * @see Locale#getDisplayLanguage()
   */
  public static final String KEY_LANGUAGE = "language";
  /**
   * Configuration property key to look up the Locale country for this Traction locale set.
   *
   * @see #loadLocale(GetProperty)
   * @see Locale#getDisplayCountry()
   */
  public static final String KEY_COUNTRY = "country";
  /**
   * Configuration property key to look up the Locale variant for this Traction locale set.
   *
   * @see #loadLocale(GetProperty)
   * @see Locale#getDisplayVariant()
   */
  public static final String KEY_VARIANT = "variant";

  /**
   * Create a new {@link Locale} from the configuration properties, looking for language, country,
   * and variant.
   *
   * @param config The configuration properties in the configuration XML for a TractionLocale.
   * @return A Locale created based on those configuration properties.
   * @throws ConfigurationException If no language is configured.
   * @see #KEY_LANGUAGE
   * @see #KEY_COUNTRY
   * @see #KEY_VARIANT
   * @see Locale#Locale(String)
   * @see Locale#Locale(String, String)
   * @see Locale#Locale(String, String, String)
   */
  public static final Locale loadLocale(GetProperty config) throws ConfigurationException {
    // Language is mandatory and is checked before country and variant are read, so a configuration
    // that lacks it fails fast.
    String language = SimpleProperties.loadString(config, KEY_LANGUAGE);
    if (StringUtils.isBlank(language)) {
      throw new ConfigurationException("The language property is required for TractionLocales.");
    }
    String country = SimpleProperties.loadString(config, KEY_COUNTRY);
    String variant = SimpleProperties.loadString(config, KEY_VARIANT);
    return createLocale(language, country, variant);
  }

  /**
   * Create a Locale; the variant is only used together with a non-blank country.
   */
  public static final Locale createLocale(String language, String country, String variant) {
    // A variant given without a country is ignored. For example, language "en", blank country and
    // variant "X" gives the same Locale as language "en" alone.
    if (StringUtils.isNotBlank(country)) {
      if (StringUtils.isNotBlank(variant)) {
        return new Locale(language, country, variant);
      } else {
        return new Locale(language, country);
      }
    } else {
      return new Locale(language);
    }
  }

  /**
   * The locale for this set.
   */
  private final Locale locale;

  /**
   * Creates the locale from the configuration.
   *
   * @param config The configuration for this locale.
   */
  public TractionLocale(Configuration config) {
    super(config);
    this.locale = loadLocale(config);
  }

  /**
   * Get the display name from the configuration, or else the Locale's display name.
   */
  @Override
  public String getDisplayName() {
    String fromProperty = getDisplayNameFromConfiguration();
    if (StringUtils.isBlank(fromProperty)) {
      return getLocale().getDisplayName();
    } else {
      return fromProperty;
    }
  }

  /**
   * Get the short display name from the configuration, or else {@link #getDisplayName()}.
   */
  @Override
  public String getShortDisplayName() {
    String fromProperty = getShortDisplayNameFromConfiguration();
    if (StringUtils.isBlank(fromProperty)) {
      return getDisplayName();
    } else {
      return fromProperty;
    }
  }

  /**
   * The display name, rendered with this locale set as the current one.
   */
  public String getNativeDisplayName() {
    // Swaps in this locale set for the current thread while the name is rendered, and restores the
    // previous one in finally even if rendering throws.
    TractionLocale old = ThreadLocalData.setLocale(this);
    try {
      String text = getDisplayNameFromConfiguration();
      if (StringUtils.isBlank(text)) {
        text = getLocale().getDisplayName(getLocale());
      }
      return text;
    } finally {
      ThreadLocalData.setLocale(old);
    }
  }

  @Override
  public String getDescription() {
    String desc = super.getDescription();
    if (StringUtils.isBlank(desc)) {
      // A blank or missing description is always replaced by this fixed text, so callers never
      // receive an empty description.
      return "No description available.";
    } else {
      return desc;
    }
  }

  @Override
  public boolean isSelectable() {
    return super.isSelectable();
  }

  /**
   * Return {@code true} if this locale set is the current locale.
   *
   * @return Whether this locale set is the current locale.
   */
  public boolean isCurrent() {
    // Compares this locale set with the one i18n reports as current, using equals.
    return this.equals(i18n.getLocale());
  }

  /**
   * Retrieve the Locale for this set.
   *
   * @return The Locale created from the configuration supplied to this object.
   */
  public Locale getLocale() {
    return locale;
  }
}
