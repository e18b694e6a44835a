/*
 * Counts the comments in an entry's comment thread; for proxy entries the inherited handling sums
 * this count over the proxied entries.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;

public final class EntryCommentCountEntryField extends EntryAssociatedQuantityEntryField
{
  public EntryCommentCountEntryField(Configuration config)
  {
    super(config);
  }
  
  @Override
  protected final int getCountForEntry(Entry entryTarg)
  {
    return entryTarg.getCommentThread().getCount();
  }
}
