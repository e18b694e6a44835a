package core.traction.sdk;

import com.google.common.annotations.Beta;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.iter.ConcatenatedEntryIterator;
import com.bralatix.sdk.iter.DuplicateSuppressingEntryIterator;
import com.bralatix.sdk.iter.EntryIterator;

import core.traction.Engine;

import java.util.Collections;
import java.util.function.Predicate;

import tsi.sdk.JournalRequest_;
import tsi.sdk.SearchExpression_;

/**
 * Finds the template entries (classic and general) that are usable for a particular journal request.
 */
@Beta
public final class  TemplateEntriesRequest
{
   /**
    * The originating {@link JournalRequest_} that needs templates.
    * <br/>Child requests for the classic and general lookups are created from it.
    */
   private final JournalRequest_ jreq;

   /**
    * The class of the entry to be created; {@code null} accepts every template.
    */
   private final EntryClass entryClassOfEntryToBeCreated;

   /**
    * <b>#classic</b>
    * <br/>The {@link CIdCollection} 'shared' resource.
    */
   private final CIdCollection collectionShared;

   /**
    * <b>#classic</b>
    * <br/>The {@link CIdCollection} 'personal' resource.
    */
   private final CIdCollection collectionPersonal;

   /**
    * A lazily created journal request for the classic template collections.
    */
   private JournalRequest_ classicJreq;

   /**
    * A lazily created journal request for the general template entries.
    */
   private JournalRequest_ generalJreq;

   /**
    * Uses the journal's and the user's email template collections as the classic template sources.
    * <br/>+ journal email templates -> #collectionShared
    * <br/>+ user email templates -> #collectionPersonal
    *
    * @param suppliedJreq the supplied 'original' journal request; must not be null.
    */
   public static final TemplateEntriesRequest createInstance(final JournalRequest_ suppliedJreq,
      final EntryClass entryClassOfEntryToBeCreated)
   {
      // The shared collection comes from the journal-wide email templates and the personal one
      // from the supplied request's user. The supplied request must not be null, because its
      // context is read here.
      return new TemplateEntriesRequest(
         suppliedJreq,
         entryClassOfEntryToBeCreated,
         Engine.journal.getJournalDataInterpreter().getEmailTemplates().getCollection(),
         suppliedJreq.ctx.user().getUserDataInterpreter().getEmailTemplates().getCollection()
         );
   }

   /**
    * A {@link Predicate} that decides whether an {@link Entry} is compatible with {@link #entryClassOfEntryToBeCreated}.
    */
   private final Predicate<Entry> entryClassCreationFilter = (entry) -> { return checkEntryClass(entry); };

   private TemplateEntriesRequest(final JournalRequest_ jreq,
      final EntryClass entryClassOfEntryToBeCreated,
      final CIdCollection collectionShared,
      final CIdCollection collectionPersonal)
   {
      this.jreq = jreq;
      this.entryClassOfEntryToBeCreated = entryClassOfEntryToBeCreated;
      this.collectionShared = collectionShared;
      this.collectionPersonal = collectionPersonal;
   }

   @Override
   public final String toString()
   {
      final StringBuilder ret = new StringBuilder();
      ret.append("TemplateEntriesRequest:{");
      ret.append(this.jreq);

      if (this.entryClassOfEntryToBeCreated != null)
      {
         ret.append("; compatible with ").append(this.entryClassOfEntryToBeCreated);
      }

      if (this.collectionShared != null            ) { ret.append("; shared: ").append(this.collectionShared.getTitle()); }
      if (this.collectionPersonal != null) { ret.append("; personal: ").append(this.collectionPersonal.getTitle()); }
      ret.append("}");
      return ret.toString();
   }

   public final EntryClass getCreatesEntryClass()
   {
      return this.entryClassOfEntryToBeCreated;
   }

   /**
    * Generate an iterator with an assembly of classic and general template entries.
    */
   public final EntryIterator getEntries()
   {
      final EntryIterator classic = this.getClassic();
      // If there is no classic source, the general lookup is returned by itself, without the
      // duplicate-suppressing wrapper.
      if (classic == null)
         { return this.getGeneral(); }

      // The classic sources are merged with the general lookup, and duplicates are dropped, so a
      // template found in both is returned once. The classic entries come first in the
      // concatenation.
      return new DuplicateSuppressingEntryIterator(
         new ConcatenatedEntryIterator(
            ImmutableList.of(classic, this.getGeneral()), 0
         )
      );
   }

   /**
    * Returns null when both collections are absent or empty, and getEntries relies on that null to
    * skip the merge.
    */
   private final EntryIterator getClassic()
   {
      /**
       * An {@link EntryIterator} for the 'shared' collection; null when the collection is absent or empty.
       */
      final EntryIterator sharedEntries;
      if ((this.collectionShared != null) && !this.collectionShared.isEmpty())
         { sharedEntries = this.collectionShared.getEntries(this.getJournalRequestClassic()); }
      else
         { sharedEntries = null; }

      /**
       * An {@link EntryIterator} for the 'personal' collection; null when the collection is absent or empty.
       */
      final EntryIterator personalEntries;
      if ((this.collectionPersonal != null) && !this.collectionPersonal.isEmpty())
         { personalEntries = this.collectionPersonal.getEntries(this.getJournalRequestClassic()); }
      else
         { personalEntries = null; }

      /*
       * Build the 'classic' journal-request iterator.
       * Handle the 'absent' iterators, or 'concatenate' the 'shared' and 'personal' iterators.
       */
      if (sharedEntries == null)
         { return personalEntries; }
      // When both iterators exist, shared entries are listed before personal ones.
      if (personalEntries == null)
         { return sharedEntries; }
      return new ConcatenatedEntryIterator(
         ImmutableList.of(sharedEntries, personalEntries));
   }

   private final EntryIterator getGeneral()
   {
      return (this.jreq.getContext().getJournal().getEntries(this.getJournalRequestGeneral()));
   }

   /**
    * Both classic collections are queried with this one child request, which is created on first
    * use and reused after that.
    */
   private final JournalRequest_ getJournalRequestClassic()
   {
      if (this.classicJreq == null)
         { this.classicJreq = this.createJournalRequestClassic(); }
      return this.classicJreq;
   }

   private final JournalRequest_ getJournalRequestGeneral()
   {
      if (this.generalJreq == null)
         { this.generalJreq = this.createJournalRequestGeneral(); }
      return this.generalJreq;
   }

   private final JournalRequest_ createJournalRequestClassic()
   {
      //basic rules
      final JournalRequest_ classic = this.jreq.createChildRequest();
      // Clearing the index entry type names keeps the classic lookup from being narrowed the way
      // the general lookup is narrowed to "template".
      classic.setRequestedIndexEntryTypeNames(null);

      final SearchExpression_ basicSearch = SearchExpression_.createInstanceForBasicRequestParameters(classic);
      // A null basic search means there are no basic parameters, and the search is then left
      // inactive.
      if (basicSearch != null)
      {
         classic.addConjunctionOrSetSearch(basicSearch);
         classic.setSearchActive(true);
      }

      //custom rules
      classic.addDisjunctionOrSetCustomFilter(Predicates.not(Entry::wasErased));

      if (this.entryClassOfEntryToBeCreated != null)
         { classic.addConjunctionOrSetCustomFilter(this.entryClassCreationFilter); }

      return classic;
   }

   private final JournalRequest_ createJournalRequestGeneral()
   {
      //find template entries anywhere, by the 'template' index entry type
      final JournalRequest_ general = this.jreq.createChildRequest();
      // General templates are found anywhere in the journal, but only through the "template" index
      // entry type.
      general.setRequestedIndexEntryTypeNames(Collections.singleton("template"));

      //add custom rules
      if (this.entryClassOfEntryToBeCreated != null)
         { general.addConjunctionOrSetCustomFilter(this.entryClassCreationFilter); }

      return general;
   }

   /**
    * A null target class accepts every entry. Otherwise the entry's own class decides whether it
    * can serve as a template.
    */
   private final boolean checkEntryClass(final Entry entry)
   {
      //handle 'special' cases
      if (this.entryClassOfEntryToBeCreated == null)
         { return true; }
      if (entry.getEntryClass().canBeUsedAsTemplateFor(this.entryClassOfEntryToBeCreated))
         { return true; }
      return false;
   }

} // end-of-class
