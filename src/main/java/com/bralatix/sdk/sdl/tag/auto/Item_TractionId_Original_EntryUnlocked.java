package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * <p>
 * Item-scoped tag that returns true if the item&#x27;s {@link com.bralatix.sdk.TractionId} &#x27;original published entry is selected (in other words, if the {@link com.bralatix.sdk.Item} it&#x27;s attached to is part of the Session&#x27;s configuration). Otherwise it returns false. Instances of this object are immutable and fully thread-safe.
 * </p>
 */
public final class Item_TractionId_Original_EntryUnlocked extends BooleanTag {
  public Item_TractionId_Original_EntryUnlocked(Configuration configuration) {
      super(configuration);
  }

  
  /**
   * Any null in the item, TractionId or original chain yields false, the same result as a locked
   * entry, after logging a missing-object warning.
   */
  public final boolean isTrue ( Scope scope ) {
    try {
      return scope.getCurrentItem ().getTractionId ().getOriginal ().isEntryUnlocked ( scope.getContext () );
    }
    catch ( NullPointerException x ) {
      logMissingObjectWarning ( scope, x );
    }
    catch ( RuntimeException x ) {
      // Other runtime errors are logged and likewise return false.
      logWarning ( scope, x, "Unexpected SDL tag evaluation error" );
    }
    return ( false );
  }
}
