/*
 * Exposes the entries that a given entry is associated with as this field's values, where
 * subclasses supply the association through getAssociatedEntries. Values, scope variables and the
 * Iterable behind them all draw on fresh iterators over the entry set, capped at one entry unless
 * supports_multiple_values is enabled. Filter search terms resolve to a single entry id when
 * possible, whose display value can include the entry's title, and otherwise fall back to a plain
 * string value.
 */
package com.bralatix.sdk.token;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.iter.CapEntryIterator;
import com.bralatix.sdk.iter.CollectionEntryIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.ForwardingEntryIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Abstract base field class for fields which associate with one or more other entries.
 */
public abstract class AssociatedEntryField extends EntryField {

  public static final String VAR_ASSOCIATED_ENTRIES = "entry.field.associatedentries";
  public static final String VAR_ASSOCIATED_ENTRY = "entry.field.associatedentry"; // Always scoped to the first entry.

  public AssociatedEntryField(Configuration config) {
    super(config);
  }

  @Override
  public boolean supportsMultipleValues() {
    // Reads the flag from configuration on each call, defaulting to single-valued when it is not
    // set.
    return SimpleProperties.loadBoolean(getConfiguration(), "supports_multiple_values", false);
  }

  @Override
  public final ValueSet<Entry> getValues(Entry entry) {
    EntrySet entries = getAssociatedEntriesIfEligible(entry);
    // Null means the entry does not match the required type, which yields the empty value set.
    if (entries == null) {
      return emptyValues();
    } else {
      return new EntrySetValueSet(entries);
    }
  }

  @Override
  protected ValueDifferences<Entry> getSupportedDifferences(Entry current, Entry previous) {
    // Both sides are resolved through getValues, so an entry of the wrong type compares as empty.
    return getDefaultSupportedDifferences(getValues(current), getValues(previous));
  }

  @Override
  public final String getObjectTypeName() {
    return "entry";
  }

  /**
   * Implementation of a ValueSet based on an EntrySet of the associated entries for this configured field.
   */
  private final class EntrySetValueSet extends AbstractValueSet<Entry> {

    private final EntrySet entries;

    private EntrySetValueSet(EntrySet entries) {
      this.entries = entries;
    }

    @Override
    public final Iterable<Value<Entry>> get() {
      // Iterables.transform is lazy, so an EntryValue is built per entry only as the result is
      // iterated.
      return Iterables.transform(getEntriesAsIterable(), entry -> new EntryValue(entry));
    }

    @Override
    public final String getNormalUrl(TractionUrlGenerator urlgen) {
      return entries.getUrl(urlgen);
    }

    @Override
    public final void modifyScope(Scope scope) {
      EntryIterator associatedEntries = createIterator();
      scope.setVariable(VAR_ASSOCIATED_ENTRIES, associatedEntries);
      // Single-valued fields also expose VAR_ASSOCIATED_ENTRY, built as a second, separate
      // iterator rather than reusing the one stored under VAR_ASSOCIATED_ENTRIES.
      if (!supportsMultipleValues()) {
        scope.setVariable(VAR_ASSOCIATED_ENTRY, createIterator());
      }
    }

    private final EntryIterator createIterator() {
      // The method reference is passed rather than called here, so calling getAllEntries is left
      // to the deferred iterator.
      EntryIterator iter = ForwardingEntryIterator.createDeferredInstance(entries::getAllEntries);
      if (!supportsMultipleValues()) {
        // A cap of 1 makes single-valued fields yield at most the first associated entry.
        iter = new CapEntryIterator(iter, 1, entries.getJournalRequest().copy());
      }
      return iter;
    }

    private final Iterable<Entry> getEntriesAsIterable() {
      return new Iterable<Entry>() {
        @Override
        public final String toString() {
          return "EntrySetValueSet Entry Iterable for " + AssociatedEntryField.this;
        }
        @Override
        public final Iterator<Entry> iterator() {
          // Each call builds a new iterator, so the Iterable can be traversed more than once.
          return createIterator();
        }
      };
    }

  }

  protected final EntryIterator createSingletonIterator(Entry singleEntry) {
    return new CollectionEntryIterator(ImmutableList.of(singleEntry), 0);
  }

  // Only attempt to call getAssociatedEntries() when the value type (current/previous) is compatible with the field config:
  private final EntrySet getAssociatedEntriesIfEligible(Entry entry) {
    // Skipping the lookup for an entry whose type does not match keeps getAssociatedEntries from
    // seeing incompatible entries.
    if (!matchesRequiredType(entry)) {
      return null;
    } else {
      return getAssociatedEntries(entry);
    }
  }

  protected abstract EntrySet getAssociatedEntries(Entry entry);

  @Override
  public SearchValue<?> getFilterSearchTermValue(Context context, String filterSearchTermValueText) {
    TractionId singleId = getSingleTractionIdForFilterSearchTermValue(context, filterSearchTermValueText);
    // Zero or several ids both give null here, so the raw text is kept as a plain string search
    // value.
    if (singleId == null) {
      return createSimpleStringSearchValue(filterSearchTermValueText);
    } else {
      return new TractionIdValue(singleId, true) {
        @Override
        public final String getDisplayValue(Context context, GetProperty props) {
          // The title is looked up only for ENTRY ids, and only when include_title is not turned
          // off.
          if (value.getType() == TractionId.ENTRY && props.getBooleanProperty("include_title", true)) {
            try {
              // Try to include the name (title) of the entry:
              JournalRequest jrequest = context.createCleanJournalRequest();
              jrequest.setVolume('t');
              // Produces "name: title"; on an authentication or journal failure the warning is
              // logged and the display falls through to the superclass value.
              return value.getName() + ": " + context.getJournal().getEntry(value, jrequest).getTitleHtmlText();
            } catch (AuthenticationException | JournalException ae) {
              Debug.logWarning("Invalid or invisbile reference target " + value + "?");
            }
          }
          return super.getDisplayValue(context, props);
        }
      };
    }
  }

  private final TractionId getSingleTractionIdForFilterSearchTermValue(Context context, String filterSearchTermValueText) {
    List<Long> fqids = new ArrayList<>();
    // Splits the text on commas into longs: "123" gives one id and so a result, while "123,456"
    // gives two and so null.
    NativeTypeConversion.string2list(filterSearchTermValueText, fqids, false, NativeTypeConversion.STRING2LONG, ",");
    List<TractionId> filterIds = fqids.stream().mapToLong(Long::longValue).mapToObj(context.getSdkFactory()::createTractionId).collect(Collectors.toList());
    if (filterIds.isEmpty()) {
      Debug.logWarning(this + " received filter search term value '" + filterSearchTermValueText + "' which could not be resolved to any entry FQID.");
      return null;
    } else if (filterIds.size() > 1) {
      Debug.logWarning(this + " received filter search term value '" + filterSearchTermValueText + "' which mapped to multiple valid IDs (" + StringUtil.join(filterIds, ", ") + ")");
      return null;
    } else {
      return filterIds.getFirst();
    }
  }

}
