package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * <p>
 * Item-scoped tag that returns true if the item&#x27;s {@link com.bralatix.sdk.TractionId} &#x27;latest entry is not visible (in other words, if the {@link com.bralatix.sdk.Item} it&#x27;s attached to is not visible in the Session&#x27;s configuration). Otherwise it returns false. Instances of this object are immutable and fully thread-safe.
 * </p>
 */
public final class Item_TractionId_Latest_Hidden extends BooleanTag {
  public Item_TractionId_Latest_Hidden(Configuration configuration) {
      super(configuration);
  }

  
  /**
   * A null in the item, TractionId or latest-entry chain gives false. False is indistinguishable
   * from "visible", so missing data never marks content as hidden.
   */
  public final boolean isTrue ( Scope scope ) {
    try {
      return scope.getCurrentItem ().getTractionId ().getLatest ( scope.getContext () ).isHidden ( scope.getContext () );
    }
    catch ( NullPointerException x ) {
      logMissingObjectWarning ( scope, x );
    }
    catch ( RuntimeException x ) {
      // Any other runtime error is logged and likewise yields false, keeping this boolean tag
      // total over every scope.
      logWarning ( scope, x, "Unexpected SDL tag evaluation error" );
    }
    return ( false );
  }
}
