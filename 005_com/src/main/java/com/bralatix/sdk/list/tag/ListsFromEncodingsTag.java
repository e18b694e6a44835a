/*
 * Loop tag that picks which lists to iterate, either from the list names in the encodings
 * attribute or from the lists that the entries named by the tractionid attribute belong to.
 * getValues chooses the source, and the two nested Iterable classes defer all lookups until
 * iteration starts. ListsTag then makes each yielded list current in the scope.
 */
package com.bralatix.sdk.list.tag;

import com.google.common.collect.ImmutableSet;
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
import java.util.Set;

/**
 * Iterate over the lists named in the comma separated encodings attribute, or
 * over the lists of the entries given by the tractionid attribute
 * 
 */
public final class ListsFromEncodingsTag extends ListsTag {

  private static final String ATTR_ENCODINGS = "encodings";

  /**
   * Each call to iterator() builds new list contexts from the stored names, so two passes create
   * two sets of contexts.
   */
  private static final class ListsFromEncodings implements
      Iterable<ListContext> {

    private final Context context;
    private final Collection<String> encodings;

    private ListsFromEncodings(Context context, Collection<String> encodings) {
      this.context = context;
      this.encodings = encodings;
    }

    @Override
    public final Iterator<ListContext> iterator() {
      return encodings.stream().map(context.getSdkFactory()::createListContext)
          .iterator();
    }
  }

  private static final class ListsFromEntries implements
      Iterable<ListContext> {

    private final Context context;
    private final TractionId[] entryIds;

    private ListsFromEntries(Context context, TractionId[] entryIds) {
      this.context = context;
      this.entryIds = entryIds;
    }

    /**
     * Entries are fetched again on every iteration; the lists of all entries are flattened in
     * entry order, and a list shared by two entries appears twice.
     */
    @Override
    public final Iterator<ListContext> iterator() {
      return getEntries().stream()
          .map(Entry::getLists)
          .flatMap(Collection::stream)
          .iterator();
    }

    private final EntryIterator getEntries() {
      return context.getJournal().getEntries(entryIds,
          context.createCleanJournalRequest());
    }
  }

  @Override
  protected final Iterable<? extends ListContext> getValues(Scope scope,
      Scope localScope) {
    // The encodings attribute takes precedence; tractionid is consulted only when encodings is
    // absent, and with neither a warning is logged and null is returned.
    Set<String> encodings = getEncodings(scope);
    if (encodings != null) {
      return new ListsFromEncodings(scope.getContext(), encodings);
    }

    TractionId[] entryIds = getEntryIds(scope);
    if (entryIds != null) {
      return new ListsFromEntries(scope.getContext(), entryIds);
    }

    logMissingObjectWarning(
        scope,
        new MissingObjectException(
            "No encodings or tractionid attributes on this tag to determine the target lists."));
    return null;
  }

  private final Set<String> getEncodings(Scope scope) {
    String encodings = getAttributeValue(ATTR_ENCODINGS, scope);
    if (encodings == null) {
      return null;
    }

    // Copying into an ImmutableSet drops repeated names but keeps first-seen order, so "a, b, a"
    // yields the two names a and b.
    return ImmutableSet.copyOf(StringUtil.getTrimmedNonEmptyListElements(
        encodings).iterator());
  }

  private final TractionId[] getEntryIds(Scope scope) {
    // A blank or missing attribute gives null here, which sends getValues to its warning path.
    String tractionIdsSpec = getAttributeValueTrimmedOrNull(
        "tractionid", scope);
    if (tractionIdsSpec == null) {
      return null;
    }

    return scope.getContext().getRapidSelector()
        .parseTractionIds(tractionIdsSpec);
  }
}
