/*
 * A select setting that lists the country name of each locale the JVM offers, shown in the default
 * locale's language; the displayed name is also the stored value. The editor drops repeats and any
 * names in the configured "omit" list. It then sorts the options alphabetically, or with the
 * configured "forcefirst" names ahead in the order they are listed. The hard-coded default is the
 * default locale's country name in its own language.
 */
package com.bralatix.settings.special;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.html.SimplestSelectOption;
import com.bralatix.settings.Select;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * A select dropdown with all the country names of all languages
 * supported by the JVM.
 *
 * Everything is saved as the string which is displayed.
 */
public class Country
  extends Select
{
  // ===========================================================================
  // STATIC
  // ===========================================================================
  public static class CountryNameSorter implements Comparator<SimplestSelectOption> {
    /**
     * The labels to place first, in this order. The sorter finds them with indexOf, so the list
     * position sets their rank.
     */
    protected List<String> forceFirst;

    public CountryNameSorter(List<String> forceFirst) {
      this.forceFirst = forceFirst;
    }

    @Override
    public int compare(SimplestSelectOption a, SimplestSelectOption b) {
      // An empty label, as getDisplayCountry gives for a locale with no country, sorts ahead of
      // every other option.
      if ("".equals(a.label)) { return -1; }
      if ("".equals(b.label)) { return 1; }

      // compare using String.equals because one or both might not be in the list
      int aIdx = forceFirst.indexOf(a.label);
      // With forceFirst ["Canada", "United States"]: Canada against United States compares indexes
      // 0 and 1, so Canada comes first. Canada against France gives -1. France against Germany
      // falls through to the options' natural compareTo.
      if (aIdx != -1) {
        int bIdx = forceFirst.indexOf(b.label);
        if (bIdx != -1) {
          return Integer.compare(aIdx, bIdx);
        } else {
          return -1;
        }
      } else {
        int bIdx = forceFirst.indexOf(b.label);
        if (bIdx != -1) {
          return 1;
        } else {
          return a.compareTo(b);
        }
      }
    }
  }

  // ===========================================================================
  // EDITOR
  // ===========================================================================
  public static class Editor
    extends SingleSelectEditor
  {
    // -------------------------------------------------------------------------
    // CONSTRUCTION
    // -------------------------------------------------------------------------
    public Editor(SettingContainer container, Setting setting) {
      super(container, setting);

      // use HashSet to remove duplicates
      HashSet<String> alreadySeen = new HashSet<String>();

      // The "omit" names are matched against the display names, so they must be written in the
      // default locale's language.
      List<String> omit = SimpleProperties.loadListSingleProperty(setting.getConfiguration(), "omit");
      
      Locale defLocale = getDefaultLocale();
      for (Locale l : Locale.getAvailableLocales()) {
        String country = l.getDisplayCountry(defLocale);
        // Many locales share one country, for example several languages of the same country, so
        // alreadySeen keeps only the first occurrence of each name.
        if (!alreadySeen.contains(country) && !omit.contains(country)) {
          addOption(country, country);
          alreadySeen.add(country);
        }
      }
      
      List<String> forceFirst = SimpleProperties.loadListSingleProperty(setting.getConfiguration(), "forcefirst");
      
      // With no "forcefirst" list, the options use their natural order.
      if(forceFirst.isEmpty()) {
        Collections.sort(options_);
      } else {
        options_.sort(new CountryNameSorter(forceFirst));
      }
    }

    // -------------------------------------------------------------------------
    // BEHAVIOUR
    // -------------------------------------------------------------------------
    public Locale getDefaultLocale() {
      return i18n.getDefaultLocale().getLocale();
    }

    // -------------------------------------------------------------------------
    // IMPLEMENT: SingleSelectEditor
    // -------------------------------------------------------------------------
    @Override
    public String getHardCodedDefault(GetProperty store) {
      Locale defLocale = getDefaultLocale();
      // This is the default locale's country in its own language; it is empty if that locale has
      // no country.
      return defLocale.getDisplayCountry(defLocale);
    }
  }

  // ===========================================================================
  // CONFIGURATION
  // ===========================================================================
  public Country(Configuration config) {
    super(config);
  }
  
  // ===========================================================================
  // IMPLEMENT: SettingType
  // ===========================================================================
  @Override
  public SettingEditor getEditor(SettingContainer container) {
    return new Editor(container, this);
  }
}
