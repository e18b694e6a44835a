/*
 * Feeds the ListsTag loop with lists taken from one of two attributes. If "encodings" is present,
 * each listed encoding is turned into a list context by the SDK factory. Otherwise "tractionid" is
 * parsed into entry ids, those entries are loaded, and every list each entry belongs to is
 * yielded. Both Iterable wrappers build a fresh iterator on each call, so the loop can traverse
 * them more than once. ListsFromEntries reloads its entries from the journal on every such call.
 */
package com.bralatix.sdk.list.tag;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.StringUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.SequencedSet;
import java.util.Set;

public final class ListsFromEncodingsTag extends ListsTag {

  private static final class ListsFromEncodings implements Iterable<ListContext> {
    private final Context context;
    private final Collection<String> encodings;

    private ListsFromEncodings(
        final Context context,
        final Collection<String> encodings)
    {
      this.context = context;
      this.encodings = encodings;
    }

    @Override
    public final Iterator<ListContext> iterator() {
      // The stream is lazy, so createListContext runs for each encoding only as the iterator
      // advances.
      return encodings.stream()
          .map(context.getSdkFactory()::createListContext)
          .iterator();
    }
  }

  private static final class ListsFromEntries implements Iterable<ListContext> {
    private final Context context;
    private final SequencedSet<? extends TractionId> entryIds;

    private ListsFromEntries(
        final Context context,
        final SequencedSet<? extends TractionId> entryIds)
    {
      this.context = context;
      this.entryIds = entryIds;
    }

    @Override
    public final Iterator<ListContext> iterator() {
      // Lists are not de-duplicated: a list shared by two entries is yielded twice, once per
      // entry.
      return getEntries().stream()
          .map(Entry::getLists)
          .flatMap(Collection::stream)
          .iterator();
    }

    private final EntryIterator getEntries() {
      // Uses a fresh clean journal request on each call rather than one held from the tag's scope.
      return context.getJournal().getEntries(entryIds, context.createCleanJournalRequest());
    }
  }

  private static final String ATTR_ENCODINGS = "encodings";

  public ListsFromEncodingsTag(final Configuration config) {
    super(config);
  }

  @Override
  protected final Iterable<? extends ListContext> getValues(final Scope scope, final Scope localScope) {
    // The encodings attribute takes precedence. If it is present but holds only blank elements,
    // the result is an empty set, not null, so the loop gets no lists and tractionid is never
    // consulted.
    final Set<String> encodings = getEncodings(scope);
    if (encodings != null) {
      return new ListsFromEncodings(scope.getContext(), encodings);
    }

    final SequencedSet<? extends TractionId> entryIds = getEntryIds(scope);
    if (entryIds != null) {
      return new ListsFromEntries(scope.getContext(), entryIds);
    }

    // Neither attribute is set, so the tag logs a warning and hands the loop null instead of
    // lists.
    logMissingObjectWarning(scope, new MissingObjectException("No encodings or tractionid attributes on this tag to determine the target lists."));
    return null;
  }

  private final Set<String> getEncodings(final Scope scope) {
    final String encodings = getAttributeValue(ATTR_ENCODINGS, scope);
    if (encodings == null) {
      return null;
    }

    // ImmutableSet keeps first-seen order and drops repeats; for example "a, b, a" becomes {a, b}.
    return ImmutableSet.copyOf(StringUtil.getTrimmedNonEmptyListElements(encodings).iterator());
  }

  private final SequencedSet<? extends TractionId> getEntryIds(final Scope scope) {
      final String tractionIdsSpec = getAttributeValueTrimmedOrNull("tractionid", scope);
      if (tractionIdsSpec == null) {
        return null;
      }

      return scope.getContext().getRapidSelector().parseTractionIds(tractionIdsSpec);
  }
}
