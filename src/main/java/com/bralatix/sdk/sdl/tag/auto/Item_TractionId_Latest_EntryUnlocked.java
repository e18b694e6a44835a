package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * <p>
 * Item-scoped tag that returns true if the item&#x27;s {@link com.bralatix.sdk.TractionId} &#x27;latest published entry is selected (in other words, if the {@link com.bralatix.sdk.Item} it&#x27;s attached to is part of the Session&#x27;s configuration). Otherwise it returns false. Instances of this object are immutable and fully thread-safe.
 * </p>
 */
public final class Item_TractionId_Latest_EntryUnlocked extends BooleanTag {
  public Item_TractionId_Latest_EntryUnlocked(Configuration configuration) {
      super(configuration);
  }

  
  /**
   * Mirrors the EntryLocked tag. Any exception, including a null along the chain, yields false, so
   * a failed lookup reads as false here and not as the opposite of EntryLocked.
   */
  public final boolean isTrue ( Scope scope ) {
    try {
      return scope.getCurrentItem ().getTractionId ().getLatest ( scope.getContext () ).isEntryUnlocked ( scope.getContext () );
    }
    catch ( NullPointerException x ) {
      // The NullPointerException handler must stay before the RuntimeException one. Since it is a
      // subclass, the reversed order would not compile.
      logMissingObjectWarning ( scope, x );
    }
    catch ( RuntimeException x ) {
      logWarning ( scope, x, "Unexpected SDL tag evaluation error" );
    }
    return ( false );
  }
}
