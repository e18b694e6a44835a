package tsi.config;

import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.config.i18nFactory;

import core.traction.Engine;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;

public class i18nFactory_ extends AbstractConfiguredElementFactory implements i18nFactory {
	// Directory Constants
	private static final String I18N_DIR = "i18n";
	private static final String LOCALES_DIR = "locales";
	private static final String BUNDLES_DIR = "bundles";

    private static final char BUNDLE_PREFIX = '@';
    private static final String BUNDLE_SPEC_CORE = "i18n.resources.Core";

	public static final i18nFactory_ createInstance(String configDirectoryPath) {
		return new i18nFactory_(configDirectoryPath);
	}

	private static final String getLocalesDir(String configdir) {
		return configdir + File.separator + I18N_DIR + File.separator + LOCALES_DIR;
	}

	private static final String getBundlesDir(String configdir) {
		return configdir + File.separator + I18N_DIR + File.separator + BUNDLES_DIR;
	}

	// Data - Those that we create in our constructor (taken as a
	// list, these are invariant)
	private final Map<String, TractionLocale> locales = new TreeMap<>();
	private final Map<String, String> bundles = new HashMap<>();

	private i18nFactory_(String configDirectoryPath) {
		super(configDirectoryPath);

		String localesdir = getLocalesDir(configDirectoryPath);
		initLoader().createConfiguredObjects(localesdir, TractionLocale.class, null, this.locales);

        // Bundles are registered under '@' plus the properties name, e.g. file "forms" with
        // class=x.Y gives "@forms" -> "x.Y". Files with no class property are skipped.
        Map<String, LoadedProperties> name2bundleProps = Engine.config.loadPropertiesFiles(getBundlesDir(configDirectoryPath));
        for( LoadedProperties props : name2bundleProps.values() ) {
            String className = props.getProperties().getProperty("class");
            if( className != null ) {
                this.bundles.put(BUNDLE_PREFIX + props.getName(), className);
            }
        }
	}

	// ===========================================
	//      Bundles
	// ===========================================

	@Override
	public final String getBundle(String bundle) {
	    // A null or blank bundle name falls back to "@core", which goes through the same lookup as
	    // any other '@' name.
	    if( StringUtils.isBlank(bundle) ) {
	        bundle = BUNDLE_PREFIX + "core";
	    }
	    // '@' names are aliases resolved through the bundle map, and an unknown alias resolves to
	    // the core resources spec. Any other name is returned as is, taken to be a bundle spec
	    // already.
	    if( bundle.charAt(0) == BUNDLE_PREFIX ) {
	        return Objects.toString(this.bundles.get(bundle), BUNDLE_SPEC_CORE);
	    }
	    return bundle;
	}

	// ===========================================
	//      Locales
	// ===========================================

	@Override
	public final List<TractionLocale> getAllLocales() { return new ArrayList<>(this.locales.values()); }
	@Override
	public final List<TractionLocale> getSelectableLocales() { return ConfigurationUtils.getSelectable(this.locales.values()); }
	@Override
	public final boolean isValidLocale(String name) { return getLocale(name, false) != null; }
	@Override
	public final TractionLocale getLocale(String name) { return getLocale(name, true); }
	@Override
	public final TractionLocale getLocale(String name, boolean useDefault) {
		TractionLocale ret = null;
		if( name != null ) ret = this.locales.get(name);
		// A null name or unknown locale gives the default only when useDefault is set; otherwise
		// null.
		return ((ret == null && useDefault) ? getDefaultLocale() : ret);
	}
	@Override
	public final TractionLocale getDefaultLocale() { return getLocale("en", false); }
	@Override
	public final List<TractionLocale> getLoginLocales() { return new ArrayList<>(ServerAdmin.getServerDataInterpreter().getLoginLocales()); }

	/**
	 * @return the traction locale that matches the given locale
	 */
	public final TractionLocale getLocale(Locale locale) {
		// A linear scan is used because locales are keyed by name, not by java.util.Locale; the
		// first match in name order wins.
		if( locale == null ) return null;
	    for( TractionLocale tractionLocale : this.locales.values() ) {
	        if( tractionLocale.getLocale().equals(locale) ) {
	        	return tractionLocale;
	        }
	    }
	    return null;
	}

	/**
	 * Loads the given list of locales. If optOutMode is true, then all selectable
	 * locales except the ones in the given list are loaded. Otherwise, the locales
	 * in the list are loaded.
	 *
	 * @param locales the collection of locales to fill (can't be NULL)
	 * @param localenames the list of locale names. Cannot be NULL.
	 * @param optOutMode true if this list represents all locales except the ones in the list. False if it represents only the locales in the list.
	 */
	public final void loadLocales(Collection<TractionLocale> locales, List<String> localenames, boolean optOutMode) {
		// In opt-out mode the result starts from the selectable locales only, while opt-in mode
		// can add any configured locale, selectable or not.
		if( optOutMode ) {
			for( TractionLocale tractionlocale : getSelectableLocales() ) {
				if( !localenames.contains(tractionlocale.getName()) ) {
					locales.add(tractionlocale);
				}
			}
		}
		else {
			for( String localename : localenames ) {
				// Null and unknown names are skipped silently rather than failing.
				if( localename == null ) continue;
				TractionLocale tractionlocale = this.locales.get(localename);
				if( tractionlocale == null ) continue;
				locales.add(tractionlocale);
			}
		}
	}
}
