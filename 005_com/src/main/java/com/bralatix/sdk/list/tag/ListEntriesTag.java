package com.bralatix.sdk.list.tag;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.list.ListType;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;

/**
 * This tag iterates over the entries that are members of the current
 * <code>ListContext</code>.
 * 
 */
public class ListEntriesTag extends Entries {

  /**
   * returns the members of the current list, or the members of the invalid
   * list type if there is no current list.
   */
  @Override
  protected final EntrySet getEntrySet(Scope scope, CJournalRequest stickyJreq,
      CJournalRequest localJreq) {
    // load up the context
    ListContext theList = getList(scope);
    // With no current list this still returns a set, the members of the invalid list type, not
    // null. A warning is logged.
    if (null == theList) {
      // we either didn't find it or it wasn't accessible in this context
      logMissingObjectWarning(scope, ListContext.class);
      return ListType.INVALID.getMembers(null, localJreq);
    }

    return theList.getMembers(localJreq);
  }

  @Override
  protected ListContext getList(Scope scope) {
    // This reads the list set by an enclosing list tag or loop. Subclasses may override it to look
    // elsewhere.
    return scope.getCurrent(ListContext.class);
  }

  @Override
  public String getTypeForEntriesTypeVariable(Scope scope) {
    // The "entries_type" setting falls back to "list" when it is not configured.
    return SimpleProperties.loadString(getConfiguration(), "entries_type",
        "list");
  }

}
