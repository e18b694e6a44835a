package com.bralatix.sdk.sdl.tag;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.CommentThread;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.ConcatenatedEntryIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * Loops over all related entries of this entry or of this entry's comment thread.
 * <p>
 * If the entry is a member of a comment thread, this Foreach iterates over all entries
 * that are related to the entry or to any of the comments in the thread.
 * If the entry is not a member of a comment thread, this Foreach iterates over all related
 * entries of the queried entry.
 * <p>
 * Use the attribute "verbs" to filter entries to those related by verbs that you specify.
 * If you don't specify verbs, all significantly related entries are iterated.
 */
@Beta
public final class EntryCommentThreadRelatedEntries extends SimpleCustomEntryRelatedEntries
{
   public static final String ATTR_VERBS = "verbs";
   
   /**
    * Returns a function that gets an iterator of related entries from an
    * entry in the thread.
    */
   public static final Function<Entry, EntryIterator> getRelatedEntryIteratorProvider(final Scope scope, final CJournalRequest localJreq,
   final Set<String> verbs)
   {
      // The number of verbs picks the provider: none means all significant references, one avoids
      // concatenation, and several concatenate one iterator per verb.
      switch (verbs.size())
      {
         case 0:
            return getSignificantRelatedEntriesProvider(localJreq);
         case 1:
            return getRelatedEntriesProvider(localJreq, verbs.iterator().next());
         default:
            return getRelatedEntriesProvider(localJreq, verbs);
      }
   }
   
   public static final Function<Entry, EntryIterator> getSignificantRelatedEntriesProvider(final CJournalRequest localJreq)
   {
      // The argument 1 is passed as given to the reference lookup for every entry in the thread.
      return (c) ->
         c.getReferences().getAllSignificantReferences(1).toEntryIterator(localJreq);
   }
   
   public static final Function<Entry, EntryIterator> getRelatedEntriesProvider(final CJournalRequest localJreq, final String verb)
   {
      return (c) -> getReferencedEntries(localJreq, verb, c);
   }
   
   public static final Function<Entry, EntryIterator> getRelatedEntriesProvider(final CJournalRequest localJreq, final Set<String> verbs)
   {
      // Iterators are built per verb and joined; an entry related by two verbs may appear in both.
      return (c) -> ConcatenatedEntryIterator.getSimplifiedEntryIterator(getEntryIteratorsFromIncomingReferences(localJreq, verbs, c));
   }
   
   public static final Iterable<EntryIterator> getEntryIteratorsFromIncomingReferences(final CJournalRequest localJreq,
   final Set<String> verbs, final Entry entry)
   {
      // Iterator order follows the set's iteration order.
      final List<EntryIterator> iters = new ArrayList<>();
      for (final String verb : verbs)
      {
         iters.add(getReferencedEntries(localJreq, verb, entry));
      }
      return iters;
   }
   
   public static final EntryIterator getReferencedEntries(final CJournalRequest localJreq, final String verb, final Entry entry)
   {
      return entry.getReferences().getReferences(verb, 1).toEntryIterator(localJreq);
   }
   
   /**
    * A "verbs" setting in the tag configuration overrides the tag attribute; if neither is
    * present, the loaded set is what drives the size switch.
    */
   public static final Set<String> getVerbsDefault(final Tag tag, final Scope scope)
   {
      if (tag.getConfiguration().hasProperty(ATTR_VERBS))
      {
         return SimpleProperties.loadSet(tag.getConfiguration(), ATTR_VERBS);
      }
      return SimpleProperties.loadSet(getAttributesAsGetProperty(tag, scope), ATTR_VERBS);
   }
   
   @Override
   protected final EntryIterator getRelatedEntryIterator(final Scope scope, final Entry currentEntry, final CJournalRequest localJreq)
   {
      // An empty thread means the entry is not in a comment thread, so only its own related
      // entries are used.
      final CommentThread thread = CommentThreadTag.getCommentThread(this, scope, currentEntry);
      if (thread.isEmpty())
      {
         return getRelatedEntryIteratorProvider(scope, localJreq).apply(currentEntry);
      }
      else
      {
         // One iterator for the current entry plus one per comment are joined; an entry related to
         // several of them may appear more than once.
         return ConcatenatedEntryIterator.getSimplifiedEntryIterator(getEntryIteratorsFromIncomingReferencesToThread(scope, currentEntry, localJreq, thread));
      }
   }
   
   private final Iterable<EntryIterator> getEntryIteratorsFromIncomingReferencesToThread(final Scope scope, final Entry currentEntry, final CJournalRequest localJreq,
   final CommentThread thread)
   {
      final List<EntryIterator> iters = new ArrayList<>();
      // The provider is built once so verbs are loaded a single time for the whole thread.
      final Function<Entry, EntryIterator> entry2related = getRelatedEntryIteratorProvider(scope, localJreq);
      // The current entry is added first, before the thread's comments.
      iters.add(entry2related.apply(currentEntry));
      for (final EntryIterator comments = thread.getComments(); comments.hasNext(); )
      {
         final Entry comment = comments.next();
         iters.add(entry2related.apply(comment));
      }
      return iters;
   }
   
   private final Function<Entry, EntryIterator> getRelatedEntryIteratorProvider(final Scope scope, final CJournalRequest localJreq)
   {
      return getRelatedEntryIteratorProvider(scope, localJreq, getVerbs(scope));
   }
   
   private final Set<String> getVerbs(final Scope scope)
   {
      return getVerbsDefault(this, scope);
   }
}
