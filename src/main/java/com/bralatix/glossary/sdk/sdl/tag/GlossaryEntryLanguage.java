package com.bralatix.glossary.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.config.i18nFactory;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tsi.config.ConfigurationManager;
import tsi.config.i18nFactory_;

/**
 * Given the current entry in the scope, prints the language of the entry:
 * the first normal label of its title item that is one of the locale labels
 * (those given in the 'localelabels' attribute, or the defaults). Prints
 * nothing if there is none.
 * 
 */
public class GlossaryEntryLanguage extends Tag {

  private static final String ATTR_LOCALE_LABELS = "localelabels";

  /**
   * Constructor for GlossaryEntryLanguage
   * 
   * @param config
   */
  public GlossaryEntryLanguage(Configuration config) {
    super(config);
  }

  public void eval(Scope scope, PrintWriter out) throws IOException {
    final Entry e = scope.getCurrentEntry();
    if (e != null) {
      final List<TractionLocale> locales = i18n.getLocales();

      final String specifiedLocaleLabels = getAttributeValue(ATTR_LOCALE_LABELS, scope, null);
      final ArrayList<String> localeLabels = getLocaleLabels(specifiedLocaleLabels, scope.getContext(), e.getTractionId().getProject(), locales);

      final String termLanguage = getTermLanguage(e, localeLabels);
      if (termLanguage != null)
        out.print(termLanguage);
    }
  }

  /** Get the first normal label of the entry's title item that is one of the locale labels, or null. */
  public final static String getTermLanguage(Entry e, ArrayList<String> localeLabels) {
    String termLanguage = null;
    LabelIterator eLabels = e.getTitleItem().getLabels().getNormal();
    while (eLabels.hasNext()) {
      // Comparison is on the lower-cased short name, matching the lower-cased lists built below.
      final String ln = eLabels.next().getLabelName().getShortName().toLowerCase();
      if (localeLabels.contains(ln)) {
        termLanguage = ln;
        break;
      }
    }
    return termLanguage;
  }

  /**
   * Get the locale labels specified in the attribute (or just the defaults). The "specifiedLocaleLabels"
   * take precedence over "locales": each of them is kept if it is a valid label name in the project
   * and a valid locale. Otherwise the names of the locales that are valid label names are used.
   * 
   * @param specifiedLocaleLabels may be null
   * @param context sdk context
   * @param p project of the glossary entry
   * @param locales list of locales (specifically {@link i18n#getLocales()}).
   * @return a list of locale labels, in the order specified by specifiedLocaleLabels or in the order
   *   specified by locales, if no locale labels are specified.
   */
  public static final ArrayList<String> getLocaleLabels(String specifiedLocaleLabels, Context context, Project p, List<TractionLocale> locales) {
    final i18nFactory_ localeFactory = ConfigurationManager.getI18nFactory();
    
    final ArrayList<String> localeLabels = new ArrayList<String>();
    
    final SdkFactory sdk = context.getSdkFactory();

    if (specifiedLocaleLabels != null) {
      // Names are separated by spaces and kept in the given order.
      NativeTypeConversion.string2list(specifiedLocaleLabels.toLowerCase(), localeLabels, false, " ");
      Iterator<String> allLLS = localeLabels.iterator();
      while (allLLS.hasNext())
      {
        // Each name is checked and kept in the list in lower case.
        final String lStr = allLLS.next().toLowerCase();
        final LabelName ln = sdk.createLabelName(p, lStr);
        // A name is dropped unless it is a valid label in the project and also a valid locale.
        if (ln == null || !ln.isValid() || !((i18nFactory) localeFactory).isValidLocale(lStr))
          allLLS.remove();
      }
    } else {
      for (final TractionLocale locale : locales)
      {
        final String lStr = locale.getName();
        
        final LabelName ln = sdk.createLabelName(p, lStr);
        if (ln != null && ln.isValid())
          localeLabels.add(lStr);
      }
    }
    
    return localeLabels;
  }
}
