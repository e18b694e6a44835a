package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * <p>
 * Item-scoped tag that returns true if the item&#x27;s {@link com.bralatix.sdk.TractionId} &#x27;original entry is a Draft. Otherwise it returns false. Instances of this object are immutable and fully thread-safe.
 * </p>
 */
public final class Item_TractionId_Original_Draft extends BooleanTag {
  public Item_TractionId_Original_Draft(Configuration configuration) {
      super(configuration);
  }

  
  /**
   * Draft status is evaluated against the scope's context. A missing item, TractionId or original
   * entry is logged, and the tag evaluates to false, meaning not a draft.
   */
  public final boolean isTrue ( Scope scope ) {
    try {
      return scope.getCurrentItem ().getTractionId ().getOriginal ().isDraft ( scope.getContext () );
    }
    catch ( NullPointerException x ) {
      logMissingObjectWarning ( scope, x );
    }
    catch ( RuntimeException x ) {
      // Any other runtime failure also yields false after being logged.
      logWarning ( scope, x, "Unexpected SDL tag evaluation error" );
    }
    return ( false );
  }
}
