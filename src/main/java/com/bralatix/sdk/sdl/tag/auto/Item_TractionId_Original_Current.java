package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * <p>
 * Item-scoped tag that returns true if the item&#x27;s {@link com.bralatix.sdk.TractionId} &#x27;original entry is current (in other words, if the {@link com.bralatix.sdk.Item} it&#x27;s attached to is current in the Session&#x27;s configuration). Otherwise it returns false. Instances of this object are immutable and fully thread-safe.
 * </p>
 */
public final class Item_TractionId_Original_Current extends BooleanTag {
  public Item_TractionId_Original_Current(Configuration configuration) {
      super(configuration);
  }

  
  /**
   * Unlike the latest-entry tags, getOriginal takes no context. Only isCurrent is evaluated
   * against the scope's context. Any null along the chain gives false.
   */
  public final boolean isTrue ( Scope scope ) {
    try {
      return scope.getCurrentItem ().getTractionId ().getOriginal ().isCurrent ( scope.getContext () );
    }
    catch ( NullPointerException x ) {
      logMissingObjectWarning ( scope, x );
    }
    catch ( RuntimeException x ) {
      // Other runtime errors are logged and also produce false, so the condition never throws.
      logWarning ( scope, x, "Unexpected SDL tag evaluation error" );
    }
    return ( false );
  }
}
