package com.bralatix.settings.special;

import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.settings.Select;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * A {@link Select} that contains all countries that are known to the system Locale. The country names are displayed
 * in the default Locale, which subclasses of the editor may change. You can also use &lt;forcefirst&gt; to instruct
 * Traction on what countries to force at the front of the list and &lt;omit&gt; to remove a given country name. For
 * example: &lt;forcefirst&gt;United States&lt;/forcefirst&gt; or &lt;omit&gt;United States&lt;/omit&gt;
 */
public class Country extends Select {

    /**
     * @see com.bralatix.sdk.settings.Setting#getEditor(SettingContainer)
     */
    @Override
    public SettingEditor getEditor(final SettingContainer container) {
        Editor e = new Editor(this);
        e.init(this);
        return e;
    }

    /**
     * A {@link Select.SingleSelectEditor} for this {@link Country}.
     */
    public static class Editor extends Select.SingleSelectEditor {
        /**
         * @param setting The parent.
         */
        public Editor(final Setting setting) {
            super();
            // Several locales share a country, and some give an empty display name; alreadySeen
            // keeps each name, including the empty one, only once.
            HashSet<String> alreadySeen = new HashSet<String>();
            ArrayList<String> omit = new ArrayList<String>();
            SimpleProperties.loadList(setting.getConfiguration(), "omit", omit, 1);
            java.util.Locale defLocale = getDefaultLocale();
            for (java.util.Locale l : java.util.Locale.getAvailableLocales()) {
                String country = l.getDisplayCountry(defLocale);
                if (!alreadySeen.contains(country)) {
                    // Omitted names are matched against display names in the default locale, so
                    // omit must be written in that language.
                    if (!omit.contains(country)) {
                        this.addOption(country, country);
                        alreadySeen.add(country);
                    }
                }
            }
            ArrayList<String> forceFirst = new ArrayList<String>();
            SimpleProperties.loadList(setting.getConfiguration(), "forcefirst", forceFirst, 1);
            if (forceFirst.isEmpty()) {
                // With no forcefirst list the options use their natural order, which a sorter
                // falls back to for countries not forced first.
                Collections.sort(this.options_);
            } else {
                Collections.sort(this.options_, new CountryNameSorter(forceFirst));
            }
        }

        /**
         * This method allows subclasses to update the Locale to base the List on.
         *
         * @return The default Locale for this {@link Country}
         */
        public java.util.Locale getDefaultLocale() {
            return i18n.getDefaultLocale().getLocale();
        }

        /**
         * @see com.bralatix.settings.Select.SingleSelectEditor#getHardCodedDefault(GetProperty)
         */
        @Override
        public String getHardCodedDefault(final GetProperty store) {
            java.util.Locale defLocale = getDefaultLocale();
            // The default is the country of the default locale, named in that locale's own
            // language, so it matches an option label.
            return defLocale.getDisplayCountry(defLocale);
        }
    }

    /**
     * Sorts empty labels first, then the forced countries in their configured order, then the rest.
     */
    public static class CountryNameSorter implements Comparator<Select.Option> {
        /**
         * A list of country names that force the countries at the front of the list.
         */
        protected List<String> forceFirst;

        /**
         * @param forceFirst The parent list.
         */
        public CountryNameSorter(final List<String> forceFirst) {
            this.forceFirst = forceFirst;
        }

        /**
         * @see Comparator#compare(Object, Object)
         */
        @Override
        public int compare(final Select.Option a, final Select.Option b) {
            // The empty label, from locales with no country, always sorts first so that the blank
            // choice heads the list.
            if ("".equals(a.label)) {
                return -1;
            } else if ("".equals(b.label)) {
                return 1;
            } else {
                int aIdx = forceFirst.indexOf(a.label);
                if (aIdx != -1) { // forcefirst a
                    int bIdx = forceFirst.indexOf(b.label);
                    if (bIdx != -1) { // forcefirst b
                        // compare relative positions of forcefirst a and b
                        return (aIdx == bIdx) ? 0 : (aIdx < bIdx) ? -1 : 1;
                    } else {
                        // forcefirst a but not b
                        return -1;
                    }
                } else {
                    // not forcefirst a
                    int bIdx = forceFirst.indexOf(b.label);
                    if (bIdx != -1) {
                        // forcefirst b but not a
                        return 1;
                    } else {
                        // neither forcefirst a or b - compare strings
                        return a.compareTo(b);
                    }
                }
            }
        }
    }
}
