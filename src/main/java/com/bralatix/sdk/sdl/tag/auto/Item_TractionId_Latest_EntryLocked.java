package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * <p>
 * Item-scoped tag that returns true if the item&#x27;s {@link com.bralatix.sdk.TractionId} &#x27;latest published entry is not selected (in other words, if the {@link com.bralatix.sdk.Item} it&#x27;s attached to is not part of the Session&#x27;s configuration). Otherwise it returns false. Instances of this object are immutable and fully thread-safe.
 * </p>
 */
public final class Item_TractionId_Latest_EntryLocked extends BooleanTag {
  public Item_TractionId_Latest_EntryLocked(Configuration configuration) {
      super(configuration);
  }

  
  /**
   * A null anywhere along the chain (no current item, no TractionId, no latest entry) is logged as
   * a missing object, and the tag then evaluates to false rather than throwing.
   */
  public final boolean isTrue ( Scope scope ) {
    try {
      return scope.getCurrentItem ().getTractionId ().getLatest ( scope.getContext () ).isEntryLocked ( scope.getContext () );
    }
    catch ( NullPointerException x ) {
      logMissingObjectWarning ( scope, x );
    }
    catch ( RuntimeException x ) {
      // Any other runtime failure is logged with its scope. Evaluation still falls through to
      // false, so a template condition on this tag never aborts rendering.
      logWarning ( scope, x, "Unexpected SDL tag evaluation error" );
    }
    return ( false );
  }
}
