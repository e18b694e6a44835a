package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * <p>
 * Item-scoped tag that returns true if the item&#x27;s {@link com.bralatix.sdk.TractionId} &#x27;original published entry is not selected (in other words, if the {@link com.bralatix.sdk.Item} it&#x27;s attached to is not part of the Session&#x27;s configuration). Otherwise it returns false. Instances of this object are immutable and fully thread-safe.
 * </p>
 */
public final class Item_TractionId_Original_EntryLocked extends BooleanTag {
  public Item_TractionId_Original_EntryLocked(Configuration configuration) {
      super(configuration);
  }

  
  /**
   * Evaluated on the original entry with the scope's context. Any failure gives false, so a lookup
   * failure reads as false here and not as the opposite of EntryUnlocked.
   */
  public final boolean isTrue ( Scope scope ) {
    try {
      return scope.getCurrentItem ().getTractionId ().getOriginal ().isEntryLocked ( scope.getContext () );
    }
    catch ( NullPointerException x ) {
      logMissingObjectWarning ( scope, x );
    }
    catch ( RuntimeException x ) {
      // The NullPointerException catch must precede this one. Being a subclass, the reversed order
      // would not compile.
      logWarning ( scope, x, "Unexpected SDL tag evaluation error" );
    }
    return ( false );
  }
}
