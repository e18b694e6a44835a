/*
 * Loops over the locale labels of the current entry, once per language, exposing each language's
 * translation to the children. It first takes the entry's language from its locale label. It then
 * follows the entry's "translates" references to gather the existing translations and their
 * languages. Each pass puts the locale on a child scope and sets whether a translation exists and
 * whether it is the entry's own language. The pass then sets either the translation's permalink or
 * a new-term URL that carries all existing relationships. Skip, max and the "none" output come
 * from the loop base class.
 */
package com.bralatix.glossary.sdk.sdl.tag;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.config.i18nFactory;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import tsi.config.ConfigurationManager;
import tsi.config.i18nFactory_;

/**
 * Loops over the locale labels of the current glossary entry and sets the
 * translation variables for each language.
 */
public class GlossaryEntryTranslations extends LoopTag {

  public static final String TRANSLATES_REFTYPE_NAME = "translates";

  public static final String ATTR_LOCALE_LABELS = "localelabels";

  /** 
   * Constructor for GlossaryEntryTranslations
   * 
   * @param config
   */
  public GlossaryEntryTranslations(Configuration config) {
    super(config);
  }

  public void eval(Scope scope, PrintWriter out) throws IOException
  {
    final Entry e = scope.getCurrentEntry();
    // Stays null when there is no current entry or no locale label. In that case the loop is
    // skipped and only the "none" output is evaluated.
    String termLanguage = null;
    ArrayList<String> localeLabels = null;
    
    final i18nFactory_ localeFactory = ConfigurationManager.getI18nFactory();
    
    final Context context = scope.getContext();
    Project p = null;
    
    final List<TractionLocale> locales = i18n.getLocales();

    if (e != null) {
      p = e.getTractionId().getProject();
      
      final String specifiedLocaleLabels = getAttributeValue(ATTR_LOCALE_LABELS, scope, null);
      localeLabels = GlossaryEntryLanguage.getLocaleLabels(specifiedLocaleLabels, context, p, locales);
      
      termLanguage = GlossaryEntryLanguage.getTermLanguage(e, localeLabels);
    }
    
    int loopcounter = 0;
    // The child scope is created even when nothing is looped, because the "none" output at the end
    // needs it.
    final Scope s = scope.create(this);
    
    if (termLanguage != null) {
      final CJournalRequest jreq = scope.getCurrentJournalRequest();
      
      final TractionUrl basicNewTermURL = context.getUrl().copy();
      basicNewTermURL.setType("newterm");
      
      // These four values are parallel comma lists kept in the same order. For an entry X in "en"
      // with one translation Y in "de", they become ":translates,:translates", "X,Y", 2 and
      // "en,de".
      String translationVerbs = ":"+TRANSLATES_REFTYPE_NAME;
      String translationTargets = e.getTractionId().toString();
      String translationLanguages = termLanguage;
      int translationCount = 1;
      
      final boolean canAuthor = context.getSecurityManager().checkAuthorQ(p);
      
      final HashMap<String, Entry> existingTranslations = new HashMap<String, Entry>();
      // The entry is stored under its own language, so the loop shows it as existing and current.
      existingTranslations.put(termLanguage, e);
      
      // References are taken in both directions, so a translation counts whether it points to this
      // entry or this entry points to it.
      final ReferenceIterator xrefs = e.getReferences().getAllReferences(Reference.DIRECTION_BOTH);
      while (xrefs.hasNext()) {
        final Reference xref = xrefs.next();
        if (xref.getTypeName().equals(TRANSLATES_REFTYPE_NAME))
        {
          try {
            final TractionId translationId = xref.getTractionId();
            final Entry translationEntry = context.getJournal().getEntry(translationId, jreq);
            final String translationLang = GlossaryEntryLanguage.getTermLanguage(translationEntry, localeLabels);
            if (translationLang != null) {
              // If two translations share a language, the map keeps the last one while the lists
              // keep both.
              existingTranslations.put(translationLang, translationEntry);
              
              translationVerbs += ",:"+TRANSLATES_REFTYPE_NAME;
              translationTargets += ","+translationId;
              ++translationCount;
              translationLanguages += ","+translationLang;
            }
            // translations without one of the locale labels are skipped
          } catch (Exception ex) {
          }
        }
      }
      
      // Users who cannot author see only languages that already have an entry. Authors also get
      // the missing languages, each with a new-term link.
      if (!canAuthor) {
        Iterator<String> allLLS = localeLabels.iterator();
        while (allLLS.hasNext())
        {
          final String langName = allLLS.next();
          if (!existingTranslations.containsKey(langName))
            allLLS.remove();
        }
      }
      
      basicNewTermURL.setParameter("edit_verbs", translationVerbs);
      basicNewTermURL.setParameter("edit_targets", translationTargets);
      basicNewTermURL.setParameter("edit_relationship_count", String.valueOf(translationCount));
      basicNewTermURL.setParameter("existinglanguages", translationLanguages);

      final TractionUrlGenerator urlgen = scope.getCurrentUrlGenerator();
      
      final int max = getMaxAttribute(scope);
      
      final int sz = localeLabels.size();
      // The loop starts at the skip attribute. The counter is incremented on every check, and its
      // final value tells the "none" output whether anything was looped.
      for (int i = getSkipAttribute(scope); i < sz && shouldContinueLoop(loopcounter++, i+1 < sz, s, max); ++i) {
        // The name is lowercased to match the map keys, which come from lowercased label names.
        final String langName = localeLabels.get(i).toLowerCase();
        s.setCurrent(TractionLocale.class, ((i18nFactory) localeFactory).getLocale(langName));
        
        final Entry translationEntry = existingTranslations.get(langName);
        final boolean exists = translationEntry != null;
        // Flags are stored as the strings "true" or "false".
        s.setVariable("glossaryentry.translation", String.valueOf(exists));
        s.setVariable("glossaryentry.translation.current", String.valueOf(termLanguage.equals(langName)));
        if (exists) {
          final String url = translationEntry.getPermalink(urlgen);
          s.setVariable("glossaryentry.translation.url", url);
        } else {
          // One URL object is shared across passes, so 'lang' is overwritten each time. The string
          // is captured right away for this language.
          basicNewTermURL.setParameter("lang", langName);
          s.setVariable("glossaryentry.translation.newentry.url", basicNewTermURL.toString());
        }
        
        evalChildren(s, out);
      }
    }
    
    evalNones(loopcounter, s, out);
  }
}
