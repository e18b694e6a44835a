package tsi.config;

import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.config.i18nFactory;

import core.traction.Engine;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;

/**
 * Factory for locales and bundle names, filled from the i18n directories under the config
 * directory by init.
 */
public class i18nFactory_ extends AbstractConfiguredElementFactory implements i18nFactory {
   
   private static final String I18N_DIR = "i18n";
   private static final String LOCALES_DIR = "locales";
   private static final String BUNDLES_DIR = "bundles";
   
   /**
    * Marks a bundle reference by key, as opposed to a literal bundle name.
    */
   private static final char BUNDLE_PREFIX = '@';
   
   //this is the bundle used when a bundle reference has no entry in 'bundles'
   private static final String BUNDLE_SPEC_CORE = "i18n.resources.Core";
   
   private static final String getLocalesDir(String configdir) {
      return configdir + File.separator + I18N_DIR + File.separator + LOCALES_DIR;
   }
   
   private static final String getBundlesDir(String configdir) {
      return configdir + File.separator + I18N_DIR + File.separator + BUNDLES_DIR;
   }
   
   /**
    * A TreeMap, so getAllLocales and getSelectableLocales see locales in name order.
    */
   private final Map<String,TractionLocale> locales = new TreeMap<>();
   private final Map<String,String> bundles = new HashMap<>();
   
   public final void init(String configdir) {
      String localesdir = getLocalesDir(configdir);
      
      //load the locales
      loader().createConfiguredElements(localesdir, TractionLocale.class, null, locales);
      
      //load the dynamic bundles
      Map<String, LoadedProperties> name2bundleProps = Engine.config.loadPropertiesFiles(getBundlesDir(configdir));
      // A bundle properties file without a "class" entry gets no key, so references to it fall
      // back to the core bundle.
      for (LoadedProperties props : name2bundleProps.values()) {
         //get the class name and then put the @key => class
         String className = props.getProperties().getProperty("class");
         if (className != null) {
            // The key is '@' plus the file name, matching the references getBundle looks up.
            bundles.put(BUNDLE_PREFIX + props.getName(), className);
         }
      }
   }
   
   //a bundle reference starts with @ followed by a key into 'bundles'
   //a blank bundle means the core bundle
   //a reference not found in 'bundles' falls back to BUNDLE_SPEC_CORE
   
   @Override
   public final String getBundle(String bundle) {
      // Null, empty or whitespace-only input is read as the core reference, which is then looked
      // up in 'bundles' like any other.
      if (StringUtils.isBlank(bundle)) {
         bundle = BUNDLE_PREFIX + "core";
      }
      // A non-blank name not starting with '@' is returned unchanged as a bundle name.
      if (bundle.charAt(0) == BUNDLE_PREFIX) {
         return Objects.toString(bundles.get(bundle), BUNDLE_SPEC_CORE);
      }
      return bundle;
   }
   
   @Override
   public final List<TractionLocale> getAllLocales() {
      return new ArrayList<>(locales.values());
   }
   
   @Override
   public final List<TractionLocale> getSelectableLocales() {
      return ConfigurationUtils.getSelectable(locales.values());
   }
   
   @Override
   public final boolean isValidLocale(String name) {
      return getLocale(name, false) != null;
   }
   
   @Override
   public final TractionLocale getLocale(String name) {
      return getLocale(name, true);
   }
   
   @Override
   public final TractionLocale getLocale(String name, boolean useDefault) {
      TractionLocale ret = null;
      if (name != null) {
         ret = locales.get(name);
      }
      // With useDefault, a null or unknown name yields the "en" locale, which may itself be null
      // if it was not loaded.
      return ret == null && useDefault ? getDefaultLocale() : ret;
   }
   
   @Override
   public final TractionLocale getDefaultLocale() {
      // The default is looked up without a fallback to avoid recursing into itself.
      return getLocale("en", false);
   }
   
   
   @Override
   public final List<TractionLocale> getLoginLocales() {
      return new ArrayList<>(ServerAdmin.getServerDataInterpreter().getLoginLocales());
   }
   
   /**
    * In opt-out mode localeNames lists locales to leave out of the selectable set; otherwise it
    * lists unknown-tolerant names to include, in list order.
    */
   public final void loadLocales(Collection<TractionLocale> loadedLocales, List<String> localeNames, final boolean optOutMode) {
      if (optOutMode) {
         //all available locales that are not on the list are added to the loadedLocales
         for (TractionLocale available : getSelectableLocales()) {
            if (!localeNames.contains(available.getName())) {
               loadedLocales.add(available);
            }
         }
      } else {
         //the process is simply the locales name appears on the list
         for (String name : localeNames) {
            if (name == null) {
               continue; 
            }
            TractionLocale locale = locales.get(name);
            if (locale == null) {
               //the locale does not exist. ignore it
               continue;
            }
            loadedLocales.add(locale);
         }
      }
   }
}
