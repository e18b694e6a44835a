package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.props.NativeTypeConversion;

/**
 * An abstract superclass for single-valued "quantity" EntryFields.
 * Subclasses only provide a raw count for an Entry.
 */
public abstract class EntryAssociatedQuantityEntryField extends EntryField
{
  private final class ProxyEntriesCounterCallback extends Proxy.CurrentScopedEntryCounterConsumer
  {
    @Override
    protected final int getCount(Entry entry)
    {
      return getCountForEntry(entry);
    }
  }

  public EntryAssociatedQuantityEntryField(Configuration config)
  {
    super(config);
  }
  
  /**
   * Defaults to summing over proxied entries; subclasses return false to count the proxy entry
   * itself.
   */
  protected boolean requiresSpecialHandlingForProxyEntries(Entry entry)
  {
    return true;
  }
  
  @Override
  public final boolean supportsMultipleValues()
  {
    return false;
  }

  @Override
  public final ValueSet<Integer> getValues(Entry entry)
  {
    return createDefaultValueSetForInteger(getCount(entry));
  }
  
  @Override
  protected ValueDifferences<Integer> getSupportedDifferences(Entry newer, Entry older)
  {
    return getDefaultSupportedDifferences(getValues(newer), getValues(older));
  }
  
  //*****
  // Returns the count for the entry, summed over the proxied entries where needed, or null
  // if the entry doesn't match the required type.
  //***** 
  private final Integer getCount(Entry entry)
  {
    // Null here becomes the value set for "no value", distinct from a count of 0.
    if(!matchesRequiredType(entry)) return null;
    
    // else...
    if(entry.isProxy() &&requiresSpecialHandlingForProxyEntries(entry))
    {
      return getCountForProxyEntries(entry);
    }
    else
    {
      return getCountForEntry(entry);
    }
  }
  
  /**
   * Returns the count for a single entry.
   */
  protected abstract int getCountForEntry(Entry entry);

  /**
   * Sums the counts over all entries of the proxy.
   */
  private final int getCountForProxyEntries(Entry entry)
  {
    Context context = entry.getContext();
    JournalRequest jrequest = context.getDefaultJournalRequest().copy();
    jrequest.setSortOrder(0);
    // The count must not shrink because of a search active on the current page.
    jrequest.setSearchActive(false); // bypass any current search on the page
    ProxyEntriesCounterCallback counter = new ProxyEntriesCounterCallback();
    Proxy.forEachProxyEntry(entry, jrequest, counter);
    return counter.getCount();
  }

  /**
   * Non-negative integers are searched as integer values, anything else as text.
   */
  @Override
  public final SearchValue<?> getFilterSearchTermValue(Context context, String filterSearchTermValueText)
  {
    // Unparseable text maps to Integer.MIN_VALUE, which with any negative number falls back to a
    // text search; e.g. "5" searches as 5, "-3" or "abc" as text.
    int filterValue = NativeTypeConversion.stringToInt(filterSearchTermValueText, Integer.MIN_VALUE);
    
    return filterValue < 0 ? createSimpleStringSearchValue(filterSearchTermValueText) : new IntegerValue(filterValue);
  }
}
